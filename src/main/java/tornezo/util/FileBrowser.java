package tornezo.util;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** Native open-file dialog for picking a local audio file to upload. */
@OnlyIn(Dist.CLIENT)
public final class FileBrowser {

    private static final String[] PATTERNS = {"*.mp3", "*.ogg", "*.wav", "*.flac", "*.m4a", "*.opus", "*.webm"};

    private FileBrowser() {}

    /**
     * Opens the dialog on its own thread so the game keeps rendering. The callback runs on the
     * client thread with the chosen file, and not at all when the dialog is cancelled.
     */
    public static void open(Consumer<File> onSelected) {
        Thread t = new Thread(() -> {
            String path;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(PATTERNS.length);
                for (String p : PATTERNS) filters.put(stack.UTF8(p));
                filters.flip();
                path = TinyFileDialogs.tinyfd_openFileDialog("Select audio file", null, filters, "Audio files", false);
            }
            if (path == null) return;
            File file = new File(path);
            Minecraft.getInstance().execute(() -> onSelected.accept(file));
        }, "TorneZo-FileBrowser");
        t.setDaemon(true);
        t.start();
    }
}
