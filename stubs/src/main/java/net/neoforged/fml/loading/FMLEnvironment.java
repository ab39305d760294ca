// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment: which dist this process runs (the host sets it).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
