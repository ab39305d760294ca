// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: a FriendlyByteBuf that knows the registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    /**
     * Minecraft's class has no such constructor; this one binds an unpooled buffer to
     * RegistryAccess.INSTANCE.
     */
    public RegistryFriendlyByteBuf() {
        this(Unpooled.buffer(), RegistryAccess.INSTANCE);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
