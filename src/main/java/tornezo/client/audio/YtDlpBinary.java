package tornezo.client.audio;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;

/**
 * StreamCore (yt-dlp): downloads the standalone yt-dlp executable into
 * {@code .minecraft/glaidens_radio_mod/yt-dlp/} and runs it to turn a page URL
 * into a direct audio stream URL and a title.
 *
 * <p>Everything that needs the internet fails quietly: the download logs and gives up,
 * {@link #resolve} returns null.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class YtDlpBinary {

    private static final Logger LOG = LogUtils.getLogger();

    private static final String RELEASE_URL = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/";
    /** Checksum list published with every release; the binary must match its line. */
    private static final String SUMS_FILE = "SHA2-256SUMS";

    /** Direct stream URLs expire, so a resolution is reused for this long at most. */
    private static final long CACHE_TTL_MS = 30 * 60_000L;
    private static final long RESOLVE_TIMEOUT_S = 30;

    public record Resolved(String directUrl, String title) {}

    private record Cached(Resolved r, long at) {}

    private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();

    private static volatile boolean installing = false;

    private YtDlpBinary() {}

    private static Path cacheDir() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("glaidens_radio_mod").resolve("yt-dlp");
    }

    private static Path markerFile() { return cacheDir().resolve(".installed"); }

    /** The release asset for this machine, or null if yt-dlp ships no standalone build for it. */
    private static String assetName() {
        String folder = NativeAudioLibs.platformFolder();
        if (folder == null) return null;
        return switch (folder) {
            case "win-x86-64"    -> "yt-dlp.exe";
            case "win-x86"       -> "yt-dlp_x86.exe";
            case "darwin"        -> "yt-dlp_macos";
            case "linux-x86-64"  -> "yt-dlp_linux";
            case "linux-aarch64" -> "yt-dlp_linux_aarch64";
            case "linux-armhf"   -> "yt-dlp_linux_armv7l";
            default              -> null;
        };
    }

    public static boolean isInstalled() {
        // Written only after the checksum matched and the binary was moved into place.
        return Files.isRegularFile(markerFile());
    }

    /** Identifiers this source claims: the YouTube ones. */
    public static boolean canHandle(String url) {
        return YoutubeAudioLibs.isYoutubeUrl(url);
    }

    /** Drops a cached resolution, e.g. before a retry after its stream URL failed. */
    public static void invalidate(String url) {
        if (url != null) CACHE.remove(url);
    }

    /** Starts the download on a background thread if needed and returns at once. */
    public static void ensureInstalled() {
        if (installing || isInstalled()) return;
        String asset = assetName();
        if (asset == null) return;
        installing = true;
        Thread t = new Thread(() -> {
            try {
                doInstall(asset);
                LOG.info("[TorneZo] StreamCore (yt-dlp) installed: {}", asset);
            } catch (Throwable e) {
                LOG.warn("[TorneZo] StreamCore (yt-dlp) download failed: {}", String.valueOf(e));
            } finally {
                installing = false;
            }
        }, "TorneZo-YtDlpDownloader");
        t.setDaemon(true);
        t.start();
    }

    private static void doInstall(String asset) throws Exception {
        Path dir = cacheDir();
        Files.createDirectories(dir);

        String want = null;
        try (InputStream in = open(RELEASE_URL + SUMS_FILE).getInputStream()) {
            // Lines are "<sha256>  <file name>".
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] p = line.trim().split("\\s+");
                if (p.length == 2 && p[1].equals(asset)) want = p[0];
            }
        }
        if (want == null) throw new IllegalStateException("no checksum for " + asset);

        Path tmp = dir.resolve(asset + ".part");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = open(RELEASE_URL + asset).getInputStream();
             OutputStream out = Files.newOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                md.update(buf, 0, n);
            }
        }
        String got = java.util.HexFormat.of().formatHex(md.digest());
        if (!got.equalsIgnoreCase(want)) {
            Files.deleteIfExists(tmp);
            throw new SecurityException("checksum mismatch (got " + got + ")");
        }
        Path bin = dir.resolve(asset);
        Files.move(tmp, bin, StandardCopyOption.REPLACE_EXISTING);
        bin.toFile().setExecutable(true);
        // Written last; its content names the binary that resolve runs.
        Files.writeString(markerFile(), asset + "\n");
    }

    private static URLConnection open(String url) throws Exception {
        URLConnection con = new URL(url).openConnection();
        con.setConnectTimeout(15_000);
        con.setReadTimeout(30_000);
        con.setRequestProperty("User-Agent", "glaidens_radio_mod");
        return con;
    }

    /**
     * Runs yt-dlp for the best audio-only format of {@code url}. Blocks up to
     * {@link #RESOLVE_TIMEOUT_S} seconds, so call it off the render thread. Null on any failure.
     */
    public static Resolved resolve(String url) {
        if (url == null || !isInstalled()) return null;
        Cached c = CACHE.get(url);
        if (c != null && System.currentTimeMillis() - c.at < CACHE_TTL_MS) return c.r;

        Process p = null;
        try {
            Path bin = cacheDir().resolve(Files.readString(markerFile()).trim());
            // One line: direct URL, a tab, then the title (the URL never holds a tab).
            p = new ProcessBuilder(bin.toString(), "-f", "bestaudio/best", "--no-playlist",
                    "--no-warnings", "--print", "%(url)s\t%(title)s", url)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // The single short line fits the pipe buffer, so waiting before reading cannot stall.
            if (!p.waitFor(RESOLVE_TIMEOUT_S, TimeUnit.SECONDS) || p.exitValue() != 0) {
                LOG.warn("[TorneZo] StreamCore (yt-dlp) could not resolve {}", url);
                return null;
            }
            String line;
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                line = r.readLine();
            }
            if (line == null) return null;
            int tab = line.indexOf('\t');
            String direct = tab >= 0 ? line.substring(0, tab) : line;
            String title = tab >= 0 ? line.substring(tab + 1) : url;
            if (!direct.startsWith("http")) return null;
            Resolved res = new Resolved(direct, title);
            CACHE.put(url, new Cached(res, System.currentTimeMillis()));
            return res;
        } catch (Exception e) {
            LOG.warn("[TorneZo] StreamCore (yt-dlp) failed for {}: {}", url, String.valueOf(e));
            return null;
        } finally {
            if (p != null) p.destroy();
        }
    }
}
