package tornezo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import tornezo.client.audio.NativeAudioLibs;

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
    /** The client's own player keeps its UUID from world to world, as in the game. */
    private final UUID me = UUID.randomUUID();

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
        GameProfile profile = new GameProfile(me, "Player");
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

    /**
     * Uses the held item on the top face of the block below pos, sneaking so that block is not used, as a player
     * places a block, and lets a tick pass so the block entity loads. The world is empty: air below gets stone to
     * stand on.
     */
    protected void place(ItemLike item, BlockPos pos) {
        place(new ItemStack(item), pos);
    }

    protected void place(ItemStack item, BlockPos pos) {
        if (player.level().getBlockState(pos.below()).isAir()) {
            player.level().setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
            mc.level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        }
        hold(item);
        sneak(true);
        useOn(pos.below(), Direction.UP);
        sneak(false);
        tick(1);
    }

    protected void sneak(boolean on) {
        player.setShiftKeyDown(on);
        mc.player.setShiftKeyDown(on);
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
        if (mc.screen != null) mc.screen.mouseReleased(w.getX() + 1, w.getY() + 1, 0);
    }

    /** The strings that the open screen draws. */
    protected List<String> screenText() {
        GuiGraphics g = new GuiGraphics(mc.screen.width);
        mc.screen.render(g, 0, 0, 0);
        return g.strings();
    }

    /** Lavaplayer's natives from Maven Central's jar, put where NativeAudioLibs.install would extract them. */
    protected static synchronized void seedNatives() throws Exception {
        if (NativeAudioLibs.isInstalled()) return;
        Method folder = NativeAudioLibs.class.getDeclaredMethod("platformFolder");
        folder.setAccessible(true);
        String prefix = "natives/" + folder.invoke(null) + "/";
        Path dir = Files.createDirectories(NativeAudioLibs.cacheDir());
        URL jar = GameTest.class.getClassLoader().getResource(prefix);
        try (ZipFile zip = new ZipFile(jar != null && jar.getProtocol().equals("jar")
                ? new File(((JarURLConnection) jar.openConnection()).getJarFileURL().toURI())
                : Path.of(System.getProperty("user.home"),
                        ".m2/repository/dev/arbjerg/lavaplayer-natives/2.2.6/lavaplayer-natives-2.2.6.jar").toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory() || !e.getName().startsWith(prefix)) continue;
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, dir.resolve(e.getName().substring(prefix.length())), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.writeString(dir.resolve(".installed"), folder.invoke(null) + "\n");
        NativeAudioLibs.applyIfInstalled();
    }

    /** A 16-bit stereo WAV of a 440 Hz tone at half scale. */
    protected static byte[] sineWav(int seconds, int rate) {
        int frames = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4).putShort((short) 4)
                .putShort((short) 16).put("data".getBytes()).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            short v = (short) (16384 * Math.sin(2 * Math.PI * 440 * i / rate));
            b.putShort(v).putShort(v);
        }
        return b.array();
    }

    protected static <T> List<T> sent(ServerPlayer to, Class<T> type) {
        return PacketDistributor.sentTo(to.getUUID()).stream().filter(type::isInstance).map(type::cast).toList();
    }
}
