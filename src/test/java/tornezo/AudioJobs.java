package tornezo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import tornezo.init.ModItems;
import tornezo.item.CassetteItem;

/** What the radio, boombox, recorder, redstone and upload tests share: a file the client can play, and a hand on the screen. */
abstract class AudioJobs extends GameTest {
    private static String tone;

    protected final BlockPos pos = new BlockPos(2, 64, 0);

    /** A 4 s 440 Hz stereo WAV at 48 kHz, with lavaplayer's natives where the mod's installer puts them. */
    static synchronized String tone() throws Exception {
        if (tone != null) return tone;
        seedNatives();
        Path f = Files.createTempFile("tone", ".wav");
        Files.write(f, sineWav(4, 48000));
        return tone = f.toString();
    }

    static ItemStack cassette(String url) {
        ItemStack c = new ItemStack(ModItems.CASSETTE.get());
        CassetteItem.setUrl(c, url);
        return c;
    }

    protected ServerLevel level() {
        return player.serverLevel();
    }

    protected int comparator(BlockPos at) {
        return level().getBlockState(at).getAnalogOutputSignal(level(), at);
    }

    protected EditBox box(String label) {
        return mc.screen.children().stream().filter(c -> c instanceof EditBox e && e.getMessage().getString().equals(label))
                .map(EditBox.class::cast).findFirst().orElseThrow();
    }

    /** Clicks the screen's text box with that label and types into it. */
    protected void type(String label, String text) {
        click(label);
        for (char c : text.toCharArray()) mc.screen.charTyped(c, 0);
    }

    /** Presses and releases the mouse at (x, y) of the open container screen's panel, as on its bars. */
    protected void clickPanel(int x, int y) throws ReflectiveOperationException {
        Field left = AbstractContainerScreen.class.getDeclaredField("leftPos"), top = AbstractContainerScreen.class.getDeclaredField("topPos");
        left.setAccessible(true);
        top.setAccessible(true);
        double mx = left.getInt(mc.screen) + x, my = top.getInt(mc.screen) + y;
        mc.screen.mouseClicked(mx, my, 0);
        mc.screen.mouseReleased(mx, my, 0);
    }

    /** The server's half of a shift-click on a slot of the open menu; the client's menu follows on the tick. */
    protected void shiftClick(int slot) {
        player.containerMenu.quickMoveStack(player, slot);
        tick(1);
    }

    /** Ticks in game time until the client hears it (lavaplayer loads on its own threads), then plays on 0.3 s. */
    protected void awaitHeard(BooleanSupplier heard) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !heard.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < end, "the client heard nothing");
            play(1);
        }
        play(6);
    }

    protected void play(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            tick(1);
            Thread.sleep(50);
        }
    }

    protected static <T> T last(ServerPlayer to, Class<T> type) {
        List<T> got = sent(to, type);
        assertFalse(got.isEmpty(), to.getGameProfile().getName() + " got no " + type.getSimpleName());
        return got.get(got.size() - 1);
    }
}
