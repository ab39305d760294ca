package tornezo.audio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages local audio files shared via tornezo_local: URLs.
 *
 * Flow:
 *   Upload: client reads file → sends chunks → server assembles + saves to world/tornezo_audio/
 *   Play:   client requests file from server → server sends file back → client caches + plays
 */
public class AudioFileStorage {

    private static final Logger LOG = LogManager.getLogger("TorneZo");

    public static final String PREFIX = "tornezo_local:";
    public static final int CHUNK_SIZE = 24000; // ~24KB
    public static final long MAX_FILE_SIZE = 50 * 1024 * 1024; // 50MB
    private static final int MAX_CHUNKS = (int) ((MAX_FILE_SIZE + CHUNK_SIZE - 1) / CHUNK_SIZE);

    // ── Shared: chunk assembly ──

    public static class UploadSession {
        public final String fileId;
        public final String fileName;
        public final int totalChunks;
        public final byte[][] chunks;
        public int receivedCount = 0;

        public UploadSession(String fileId, String fileName, int totalChunks) {
            this.fileId = fileId;
            this.fileName = fileName;
            this.totalChunks = totalChunks;
            this.chunks = new byte[totalChunks][];
        }

        public synchronized boolean addChunk(int index, byte[] data) {
            if (index < 0 || index >= totalChunks || chunks[index] != null) return false;
            if (data == null || data.length > CHUNK_SIZE) return false;
            chunks[index] = data;
            receivedCount++;
            return receivedCount >= totalChunks;
        }

        public byte[] assemble() {
            int totalSize = 0;
            for (byte[] c : chunks) totalSize += c.length;
            byte[] result = new byte[totalSize];
            int offset = 0;
            for (byte[] c : chunks) {
                System.arraycopy(c, 0, result, offset, c.length);
                offset += c.length;
            }
            return result;
        }
    }

    // ── Server: save uploaded files to world/tornezo_audio/ ──

    private static final Map<String, UploadSession> uploadSessions = new ConcurrentHashMap<>();

    public static void startUpload(String fileId, String fileName, int totalChunks) {
        if (totalChunks <= 0 || totalChunks > MAX_CHUNKS) {
            LOG.warn("[TorneZo] Upload rejected: {} ({} chunks)", fileName, totalChunks);
            return;
        }
        uploadSessions.put(fileId, new UploadSession(fileId, fileName, totalChunks));
        LOG.info("[TorneZo] Upload started: {} ({} chunks)", fileName, totalChunks);
    }

    /** @return true when all chunks have been received */
    public static boolean receiveChunk(String fileId, String fileName, int chunkIndex, int totalChunks, byte[] data) {
        if (totalChunks <= 0 || totalChunks > MAX_CHUNKS) return false;
        UploadSession session = uploadSessions.computeIfAbsent(fileId, k -> {
            LOG.info("[TorneZo] Upload started: {} ({} chunks)", fileName, totalChunks);
            return new UploadSession(fileId, fileName, totalChunks);
        });

        return session.addChunk(chunkIndex, data);
    }

    public static void abortUpload(String fileId) {
        uploadSessions.remove(fileId);
    }

    public static String finalizeUpload(String fileId, Path worldDir) {
        UploadSession session = uploadSessions.remove(fileId);
        if (session == null) return null;
        try {
            Path audioDir = worldDir.resolve("tornezo_audio");
            Files.createDirectories(audioDir);
            String storedName = fileId + "_" + sanitizeFileName(session.fileName);
            Path target = audioDir.resolve(storedName).normalize();
            // Only files inside the audio directory may be written
            if (!target.startsWith(audioDir.normalize())) {
                LOG.warn("[TorneZo] Upload rejected outside the audio directory: {}", storedName);
                return null;
            }
            Files.write(target, session.assemble());
            LOG.info("[TorneZo] File saved: {} ({})", storedName, target);
            return PREFIX + storedName;
        } catch (IOException e) {
            LOG.error("[TorneZo] Failed to save uploaded file", e);
            return null;
        }
    }

    // ── Server: read a stored file ──

    public static byte[] readServerFile(String storedName, Path worldDir) {
        try {
            Path audioDir = worldDir.resolve("tornezo_audio").normalize();
            Path file = audioDir.resolve(storedName).normalize();
            // Only files inside the audio directory may be read
            if (!file.startsWith(audioDir) || !Files.exists(file)) return null;
            return Files.readAllBytes(file);
        } catch (IOException e) {
            LOG.error("[TorneZo] Failed to read server file: {}", storedName, e);
            return null;
        }
    }

    // ── Client: download and cache files ──

    @OnlyIn(Dist.CLIENT)
    private static final Map<String, Consumer<String>> pendingRequests = new ConcurrentHashMap<>();
    @OnlyIn(Dist.CLIENT)
    private static final Map<String, Runnable> requestFailures = new ConcurrentHashMap<>();
    /** fileId → callback(success, message). */
    @OnlyIn(Dist.CLIENT)
    private static final Map<String, BiConsumer<Boolean, String>> pendingUploads = new ConcurrentHashMap<>();

    /** Client: register a callback for upload completion (success → storedName, failure → message). */
    @OnlyIn(Dist.CLIENT)
    public static void awaitUpload(String fileId, BiConsumer<Boolean, String> cb) {
        pendingUploads.put(fileId, cb);
    }

    /** Client: hands an upload result to the callback registered for the file. */
    @OnlyIn(Dist.CLIENT)
    public static void onUploadResult(String fileId, boolean ok, String storedRef) {
        BiConsumer<Boolean, String> cb = pendingUploads.remove(fileId);
        if (cb != null) cb.accept(ok, storedRef);
    }

    public static String generateFileId() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    public static byte[] readLocalFile(File file) throws IOException {
        if (file.length() > MAX_FILE_SIZE) {
            throw new IOException("File too large: " + file.length() + " bytes (max " + MAX_FILE_SIZE + ")");
        }
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Client: given a tornezo_local: URL, resolve to a local file path.
     * Checks the cache directory and, in singleplayer, the world's audio directory.
     */
    @OnlyIn(Dist.CLIENT)
    public static String resolveLocalUrl(String url) {
        if (!url.startsWith(PREFIX)) return url;
        String storedName = url.substring(PREFIX.length());
        Path cached = getClientCacheDir().resolve(storedName);
        if (Files.exists(cached)) return cached.toAbsolutePath().toString();

        // In singleplayer, server may be running locally — check server world dir
        Minecraft mc = Minecraft.getInstance();
        if (mc.getSingleplayerServer() != null) {
            Path serverFile = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT)
                    .resolve("tornezo_audio").resolve(storedName);
            if (Files.exists(serverFile)) return serverFile.toAbsolutePath().toString();
        }
        return null; // not found locally
    }

    /** Client: register a callback for when the requested file arrives. */
    @OnlyIn(Dist.CLIENT)
    public static void requestFile(String storedName, Consumer<String> onReady) {
        pendingRequests.put(storedName, onReady);
    }

    @OnlyIn(Dist.CLIENT)
    public static void requestFile(String storedName, Consumer<String> onReady, Runnable onMissing) {
        pendingRequests.put(storedName, onReady);
        if (onMissing != null) requestFailures.put(storedName, onMissing);
    }

    /** Client: called when the server has no such file — drops the request and fires the failure callback. */
    @OnlyIn(Dist.CLIENT)
    public static void onFileMissing(String storedName) {
        LOG.warn("[TorneZo] Server has no stored audio file: {}", storedName);
        pendingRequests.remove(storedName);
        Runnable onMissing = requestFailures.remove(storedName);
        if (onMissing != null) onMissing.run();
    }

    /** Client: called when a file download completes — writes bytes to cache and fires callback (the failure one if that fails). */
    @OnlyIn(Dist.CLIENT)
    public static void onFileReceived(String storedName, byte[] data) {
        try {
            Path cacheDir = getClientCacheDir();
            Files.createDirectories(cacheDir);
            Path target = cacheDir.resolve(storedName).normalize();
            // Only files inside the cache directory may be written
            if (!target.startsWith(cacheDir.normalize())) {
                throw new IOException("Rejected file outside cache: " + storedName);
            }
            Files.write(target, data);
            LOG.info("[TorneZo] Cached file: {}", target);
            requestFailures.remove(storedName);
            Consumer<String> callback = pendingRequests.remove(storedName);
            if (callback != null) callback.accept(target.toAbsolutePath().toString());
        } catch (IOException e) {
            LOG.error("[TorneZo] Failed to cache file: {}", storedName, e);
            pendingRequests.remove(storedName);
            Runnable onFailure = requestFailures.remove(storedName);
            if (onFailure != null) onFailure.run();
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static Path getClientCacheDir() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("tornezo_cache");
    }

    private static String sanitizeFileName(String name) {
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
