package tornezo;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * The stand-in host as example.Start joins it: the mod loaded once on the client dist, then for each test an
 * integrated server with a fresh world, the client's own player logged in at (0.5, 64, 0.5), and the player's
 * actions done the way the game does them (the client's half, then the server's).
 */
public abstract class GameTest {
    static {
        try {
            ModLoader.load("tornezo.TorneZo");
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected final Minecraft mc = Minecraft.getInstance();
    protected MinecraftServer server;
    protected ServerPlayer player;

    @BeforeEach
    void startGame() {
        startServer(null);
    }

    @AfterEach
    void stopGame() {
        stopServer();
        PacketDistributor.clearSent();
    }

    /** Starts the integrated server on a world folder (a new one when null) and logs the client's player in. */
    protected void startServer(Path world) {
        server = new MinecraftServer(world, false);
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Player");
        mc.setScreen(null);
        mc.level = new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD);
        mc.player = new LocalPlayer(mc.level, profile);
        mc.level.addFreshEntity(mc.player);
        server.start();
        player = server.getPlayerList().placeNewPlayer(profile, 0.5, 64, 0.5);
    }

    protected void stopServer() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
        mc.setScreen(null);
        server.stopServer();
    }

    /** Another player on the server, with no client of its own here: what it is sent is kept. */
    protected ServerPlayer join(String name, double x, double y, double z) {
        return server.getPlayerList().placeNewPlayer(new GameProfile(UUID.randomUUID(), name), x, y, z);
    }

    protected void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            mc.tick();
        }
    }

    protected void hold(ItemLike item) {
        hold(new ItemStack(item));
    }

    protected void hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
    }

    /** Uses the held item on the top face of the block below pos, as a player placing a block does. */
    protected void place(ItemLike item, BlockPos pos) {
        hold(item);
        useOn(pos.below(), Direction.UP);
    }

    /** Right-clicks the block at pos with whatever the player holds. */
    protected void use(BlockPos pos) {
        useOn(pos, Direction.UP);
    }

    private void useOn(BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
        ItemStack clientStack = mc.player.getItemInHand(InteractionHand.MAIN_HAND);
        mc.level.getBlockState(pos).useItemOn(clientStack, mc.level, mc.player, InteractionHand.MAIN_HAND, hit);
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    /** Uses the held item in the air. */
    protected void useItem() {
        mc.player.getMainHandItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /** Clicks the widget of the open screen whose label is text. */
    protected void click(String text) {
        AbstractWidget w = mc.screen.children().stream()
                .filter(c -> c instanceof AbstractWidget a && a.getMessage().getString().equals(text))
                .map(c -> (AbstractWidget) c).findFirst().orElseThrow(() -> new AssertionError("no button " + text));
        mc.screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0);
        mc.screen.mouseReleased(w.getX() + 1, w.getY() + 1, 0);
    }

    /** The strings that the open screen draws. */
    protected List<String> screenText() {
        GuiGraphics g = new GuiGraphics(mc.screen.width);
        mc.screen.render(g, 0, 0, 0);
        return g.strings();
    }

    protected static <T> List<T> sent(ServerPlayer to, Class<T> type) {
        return PacketDistributor.sentTo(to.getUUID()).stream().filter(type::isInstance).map(type::cast).toList();
    }
}
