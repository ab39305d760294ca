// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: the one registry access of a level or server.
package net.minecraft.core;

public class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess INSTANCE = new RegistryAccess();
}
