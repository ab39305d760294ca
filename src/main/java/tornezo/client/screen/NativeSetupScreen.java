/*
 * Shows whether the lavaplayer natives and the YouTube libraries are installed, and lets the
 * player start either download. A Download button calls start, which resets that library's static
 * Download record and hands the installer callbacks that write progress and error into it. tick
 * and render never get a completion callback; they poll the installers' isInstalled and
 * isInstalling flags instead. render turns those flags, plus the recorded error, into a coloured
 * status line per library, and adds a progress bar while an install runs.
 */
package tornezo.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import tornezo.client.audio.NativeAudioLibs;
import tornezo.client.audio.YoutubeAudioLibs;

/**
 * Audio library setup: a status line and a Download button for the lavaplayer natives and for
 * the YouTube libraries, with progress and the last error, and Done back to the parent screen.
 */
@OnlyIn(Dist.CLIENT)
public class NativeSetupScreen extends Screen {

    /**
     * The row block is ROW_W wide and centred on screen, with the button flush at its right end;
     * the status text gets ROW_W - BTN_W - 8 = 192 px.
     */
    private static final int ROW_W = 280;
    private static final int BTN_W = 80;
    private static final String KEY = "gui.glaidens_radio_mod.native_setup.";

    /**
     * Download state per library, kept across screen instances so that reopening the screen
     * mid-download still shows the progress. Progress is written from the download thread.
     */
    private static final class Download {
        /**
         * Declared volatile so the render thread sees each value the download thread writes,
         * without locking.
         */
        volatile double progress;
        String error = "";
    }
    private static final Download NATIVES = new Download();
    private static final Download YOUTUBE = new Download();

    private final Screen parent;
    private Button nativesBtn;
    private Button youtubeBtn;

    public NativeSetupScreen(Screen parent) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // render recomputes x and y with the same formula, so the buttons and their rows line up;
        // change both together.
        int x = width / 2 - ROW_W / 2, y = height / 4;
        nativesBtn = addRenderableWidget(Button.builder(Component.translatable(KEY + "download"),
                b -> start(NATIVES, true)).bounds(x + ROW_W - BTN_W, y, BTN_W, 20).build());
        youtubeBtn = addRenderableWidget(Button.builder(Component.translatable(KEY + "download"),
                b -> start(YOUTUBE, false)).bounds(x + ROW_W - BTN_W, y + 50, BTN_W, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 100, y + 110, 200, 20).build());
        updateButtons();
    }

    /**
     * Clearing error and progress first means a retry starts at 0% instead of showing the previous
     * failure.
     */
    private void start(Download d, boolean natives) {
        d.error = "";
        d.progress = 0;
        // onDone needs nothing: tick() reads the installed state. onError runs on the client thread.
        if (natives) NativeAudioLibs.install(p -> d.progress = p, () -> {}, msg -> d.error = msg);
        else YoutubeAudioLibs.install(p -> d.progress = p, () -> {}, msg -> d.error = msg);
        // Called at once so the button greys out in the same frame if the installer already
        // reports installing.
        updateButtons();
    }

    /**
     * The natives button also requires a supported platform; the YouTube button has no platform
     * check.
     */
    private void updateButtons() {
        nativesBtn.active = NativeAudioLibs.isSupportedPlatform()
                && !NativeAudioLibs.isInstalled() && !NativeAudioLibs.isInstalling();
        youtubeBtn.active = !YoutubeAudioLibs.isInstalled() && !YoutubeAudioLibs.isInstalling();
    }

    /**
     * Polled every tick, so a failed install re-enables its button and a finished one leaves it
     * off, with no callback needed.
     */
    @Override
    public void tick() {
        updateButtons();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        int x = width / 2 - ROW_W / 2, y = height / 4;
        g.drawCenteredString(font, title, width / 2, y - 24, 0xFFFFFF);

        Component nativeStatus;
        int nativeColor;
        // Order matters: unsupported wins over all, and the stored error only shows when the
        // library is neither installed nor installing, so a stale error disappears once an install
        // succeeds.
        if (!NativeAudioLibs.isSupportedPlatform()) {
            nativeStatus = Component.translatable(KEY + "unsupported"); nativeColor = 0xFF5555;
        } else if (NativeAudioLibs.isInstalled()) {
            nativeStatus = Component.translatable(KEY + "installed"); nativeColor = 0x55FF55;
        } else if (NativeAudioLibs.isInstalling()) {
            nativeStatus = downloading(NATIVES); nativeColor = 0xFFFF55;
        } else if (!NATIVES.error.isEmpty()) {
            nativeStatus = Component.translatable(KEY + "failed", NATIVES.error); nativeColor = 0xFF5555;
        } else {
            nativeStatus = Component.translatable(KEY + "not_installed"); nativeColor = 0xAAAAAA;
        }
        drawRow(g, x, y, Component.translatable(KEY + "natives"), nativeStatus, nativeColor,
                NativeAudioLibs.isInstalling() ? NATIVES : null);

        Component ytStatus;
        int ytColor;
        // Checked before plain installed, so an installed library with a broken signature shows
        // the orange warning rather than green.
        if (YoutubeAudioLibs.isInstalled() && YoutubeAudioLibs.isSignatureBroken()) {
            ytStatus = Component.translatable(KEY + "signature_broken"); ytColor = 0xFFAA00;
        } else if (YoutubeAudioLibs.isInstalled()) {
            ytStatus = Component.translatable(KEY + "installed"); ytColor = 0x55FF55;
        } else if (YoutubeAudioLibs.isInstalling()) {
            ytStatus = downloading(YOUTUBE); ytColor = 0xFFFF55;
        } else if (!YOUTUBE.error.isEmpty()) {
            ytStatus = Component.translatable(KEY + "failed", YOUTUBE.error); ytColor = 0xFF5555;
        } else {
            ytStatus = Component.translatable(KEY + "not_installed"); ytColor = 0xAAAAAA;
        }
        drawRow(g, x, y + 50, Component.translatable(KEY + "youtube"), ytStatus, ytColor,
                YoutubeAudioLibs.isInstalling() ? YOUTUBE : null);
    }

    /**
     * Progress runs 0..1 and is shown as a rounded percent, e.g. 0.456 gives 46.
     */
    private static Component downloading(Download d) {
        return Component.translatable(KEY + "downloading", (int) Math.round(d.progress * 100));
    }

    /** Name, status line cut to the space left of the button, and a progress bar while downloading. */
    private void drawRow(GuiGraphics g, int x, int y, Component name, Component status, int color, Download d) {
        int textW = ROW_W - BTN_W - 8;
        g.drawString(font, name, x, y + 1, 0xFFFFFF);
        g.drawString(font, font.plainSubstrByWidth(status.getString(), textW), x, y + 12, color);
        if (d != null) {
            // Clamped to 0..1 so the green fill never passes the dark track, e.g. progress 0.5
            // over 192 px gives 96 px.
            int fill = (int) (textW * Math.max(0, Math.min(1, d.progress)));
            g.fill(x, y + 24, x + textW, y + 28, 0xFF333333);
            g.fill(x, y + 24, x + fill, y + 28, 0xFF44AA44);
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from, not to the title screen.
        minecraft.setScreen(parent);
    }
}
