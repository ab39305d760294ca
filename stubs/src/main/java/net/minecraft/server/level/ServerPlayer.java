// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a logged-in player on the server; opens menus on its client.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    // The client's own player, when this server player is it.
    public LocalPlayer localPlayer() {
        LocalPlayer lp = Minecraft.getInstance().player;
        return lp != null && lp.getUUID().equals(getUUID()) ? lp : null;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        super.displayClientMessage(message, actionBar);
        LocalPlayer lp = localPlayer();
        if (lp != null) lp.displayClientMessage(message, actionBar);
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    // Makes the server menu, then on this player's client the menu from its type with the extra data, and its screen.
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        if (extraData != null) extraData.accept(buf);
        // No PlayerContainerEvent.Open is posted and no menu listener is set up, unlike
        // Minecraft's openMenu.
        containerMenu = menu;
        LocalPlayer lp = localPlayer();
        if (lp != null) {
            AbstractContainerMenu clientMenu = menu.getType().create(menu.containerId, lp.getInventory(), buf);
            lp.containerMenu = clientMenu;
            Screen screen = MenuScreens.create(clientMenu, lp.getInventory(), provider.getDisplayName());
            if (screen != null) Minecraft.getInstance().setScreen(screen);
        }
        syncMenu();
        return OptionalInt.of(menu.containerId);
    }

    // The open menu's slots copied to this player's client menu, as the game's container sync does on open and each tick.
    private void syncMenu() {
        LocalPlayer lp = localPlayer();
        if (lp == null || containerMenu == null || lp.containerMenu == null || lp.containerMenu.containerId != containerMenu.containerId) return;
        for (int i = 0; i < Math.min(containerMenu.slots.size(), lp.containerMenu.slots.size()); i++) {
            net.minecraft.world.item.ItemStack s = containerMenu.getSlot(i).getItem();
            if (!net.minecraft.world.item.ItemStack.matches(s, lp.containerMenu.getSlot(i).getItem())) lp.containerMenu.getSlot(i).set(s.copy());
        }
    }

    @Override
    public void tick() {
        super.tick();
        syncMenu();
    }

    private net.minecraft.core.RegistryAccess registryAccess() {
        return level().registryAccess();
    }

    // Closed by the server: the client's screen closes too.
    @Override
    public void closeContainer() {
        LocalPlayer lp = localPlayer();
        if (lp != null && lp.containerMenu != null) lp.clientSideCloseContainer();
        doCloseContainer();
    }

    // Closed by the client.
    public void doCloseContainer() {
        super.closeContainer();
    }

    public CommandSourceStack createCommandSourceStack() {
        // Operators get level 4 and all others 0, whereas Minecraft takes the profile's configured
        // permission level.
        return new CommandSourceStack(server, serverLevel(), position(), this, server.getPlayerList().isOp(getGameProfile()) ? 4 : 0,
            getGameProfile().getName());
    }

    // Moves the player, to another level too (posting the dimension change).
    public void teleportTo(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        // No cancellable travel-to-dimension event is posted before a change of level, unlike
        // Minecraft.
        if (from == to) return;
        from.removePlayer(this);
        to.addPlayer(this);
        ResourceKey<Level> fromKey = from.dimension();
        LocalPlayer lp = localPlayer();
        if (lp != null) {
            Minecraft mc = Minecraft.getInstance();
            mc.level = new net.minecraft.client.multiplayer.ClientLevel(to.dimension(), to.dimensionType());
            mc.level.addFreshEntity(lp);
            lp.setPos(x, y, z);
            to.sendLevelToClient();
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey, to.dimension()));
    }
}
