// Stand-in for Simple Voice Chat's server side (the stand-in host): loads the plugin, posts its events, keeps what each channel sent.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class VoicechatHost {
    public static final int SAMPLE_RATE = 48000;
    public static final int FRAME_SIZE = 960;

    /** The server API handed to the plugin and its events. */
    public static final Api API = new Api();

    private static final Map<Class<?>, List<Consumer<?>>> LISTENERS = new ConcurrentHashMap<>();
    private static final List<Channel> CHANNELS = new CopyOnWriteArrayList<>();
    private static final Map<UUID, OpusEncoder> MIC_ENCODERS = new ConcurrentHashMap<>();

    private VoicechatHost() {}

    /** Creates the plugin class (it must carry @ForgeVoicechatPlugin), initializes it and posts the server start. */
    public static VoicechatPlugin start(String pluginClass) throws ReflectiveOperationException {
        // The plugin is loaded only from the class name passed in, whereas Simple Voice Chat on
        // NeoForge finds annotated plugin classes itself.
        Class<?> c = Class.forName(pluginClass);
        if (!c.isAnnotationPresent(ForgeVoicechatPlugin.class)) {
            throw new IllegalArgumentException(pluginClass + " is not annotated with @ForgeVoicechatPlugin");
        }
        VoicechatPlugin p = (VoicechatPlugin) c.getDeclaredConstructor().newInstance();
        p.initialize(API);
        p.registerEvents(new Registration());
        VoicechatServerStartedEvent started = () -> API;
        post(VoicechatServerStartedEvent.class, started);
        return p;
    }

    /** Drops the plugin's listeners and every channel. */
    public static void stop() {
        LISTENERS.clear();
        CHANNELS.clear();
        MIC_ENCODERS.clear();
    }

    /** Calls the listeners registered for {@code type}, in registration order. */
    @SuppressWarnings("unchecked")
    public static <T extends Event> void post(Class<T> type, T event) {
        for (Consumer<?> l : LISTENERS.getOrDefault(type, List.of())) {
            ((Consumer<T>) l).accept(event);
        }
    }

    /** Posts a MicrophonePacketEvent for one Opus frame spoken by {@code player}. */
    public static void microphone(net.minecraft.server.level.ServerPlayer player, byte[] opus) {
        VoicechatConnection sender = new Connection(new PlayerRef(player));
        MicrophonePacket packet = () -> opus;
        post(MicrophonePacketEvent.class, new MicEvent(sender, packet));
    }

    /** Encodes one 960-sample PCM frame with the player's own encoder and posts it. */
    public static void microphone(net.minecraft.server.level.ServerPlayer player, short[] pcm) {
        OpusEncoder enc = MIC_ENCODERS.computeIfAbsent(player.getUUID(), u -> API.createEncoder(OpusEncoderMode.VOIP));
        microphone(player, enc.encode(pcm));
    }

    /** Every channel created since start, in creation order. */
    public static List<Channel> channels() {
        return List.copyOf(CHANNELS);
    }

    public static final class Api implements VoicechatServerApi {
        @Override
        public OpusDecoder createDecoder() {
            return new Decoder();
        }

        @Override
        public OpusEncoder createEncoder(OpusEncoderMode mode) {
            // The mode is ignored and every encoder uses the VOIP application, whereas Simple
            // Voice Chat sets the encoder up for the mode it is given.
            return new Encoder();
        }

        @Override
        public Entity fromEntity(Object entity) {
            if (entity instanceof net.minecraft.server.level.ServerPlayer p) return new PlayerRef(p);
            return new EntityRef((net.minecraft.world.entity.Entity) entity);
        }

        @Override
        public ServerLevel fromServerLevel(Object serverLevel) {
            return new LevelRef(serverLevel);
        }

        @Override
        public Position createPosition(double x, double y, double z) {
            return new Pos(x, y, z);
        }

        @Override
        public VoicechatConnection getConnectionOf(UUID player) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return null;
            net.minecraft.server.level.ServerPlayer p = server.getPlayerList().getPlayer(player);
            return p == null ? null : new Connection(new PlayerRef(p));
        }

        @Override
        public StaticAudioChannel createStaticAudioChannel(UUID channelId, ServerLevel level, VoicechatConnection connection) {
            StaticChannel ch = new StaticChannel(channelId, level, connection.getPlayer().getUuid());
            CHANNELS.add(ch);
            return ch;
        }

        @Override
        public LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position position) {
            LocationalChannel ch = new LocationalChannel(channelId, level, position);
            CHANNELS.add(ch);
            return ch;
        }

        @Override
        public EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
            EntityChannel ch = new EntityChannel(channelId, entity);
            CHANNELS.add(ch);
            return ch;
        }
    }

    /** What a channel was given: its settings and every frame sent on it. */
    public abstract static class Channel implements AudioChannel {
        public final UUID id;
        /** Null for entity channels (the entity's level is used). */
        public final ServerLevel level;
        public volatile String category;
        /** 0 until set. */
        public volatile float distance;
        public final List<byte[]> sent = new CopyOnWriteArrayList<>();

        Channel(UUID id, ServerLevel level) {
            this.id = id;
            this.level = level;
        }

        @Override
        public void send(byte[] opusData) {
            // Frames are only recorded for tests to count and decode and never reach a player,
            // unlike Simple Voice Chat, which sends each frame to the channel's listeners.
            sent.add(opusData);
        }

        @Override
        public void setCategory(String category) {
            this.category = category;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        /** The frames sent so far, decoded in order. */
        public List<short[]> decoded() {
            OpusDecoder d = new Decoder();
            List<short[]> out = new ArrayList<>();
            for (byte[] f : sent) out.add(d.decode(f));
            return out;
        }
    }

    public static final class StaticChannel extends Channel implements StaticAudioChannel {
        /** The player who hears it. */
        public final UUID target;

        StaticChannel(UUID id, ServerLevel level, UUID target) {
            super(id, level);
            this.target = target;
        }
    }

    public static final class LocationalChannel extends Channel implements LocationalAudioChannel {
        public volatile Position position;

        LocationalChannel(UUID id, ServerLevel level, Position position) {
            super(id, level);
            this.position = position;
        }

        @Override
        public void updateLocation(Position position) {
            this.position = position;
        }
    }

    public static final class EntityChannel extends Channel implements EntityAudioChannel {
        public final Entity entity;

        EntityChannel(UUID id, Entity entity) {
            super(id, null);
            this.entity = entity;
        }
    }

    static final class Registration implements EventRegistration {
        @Override
        public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> listener) {
            LISTENERS.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    record MicEvent(VoicechatConnection getSenderConnection, MicrophonePacket getPacket) implements MicrophonePacketEvent {
        @Override
        public VoicechatServerApi getVoicechat() {
            return API;
        }
    }

    record Connection(ServerPlayer getPlayer) implements VoicechatConnection {}

    record LevelRef(Object getServerLevel) implements ServerLevel {}

    record Pos(double getX, double getY, double getZ) implements Position {}

    record EntityRef(net.minecraft.world.entity.Entity entity) implements Entity {
        @Override
        public UUID getUuid() {
            return entity.getUUID();
        }

        @Override
        public Position getPosition() {
            return new Pos(entity.getX(), entity.getY(), entity.getZ());
        }
    }

    record PlayerRef(net.minecraft.server.level.ServerPlayer player) implements ServerPlayer {
        @Override
        public UUID getUuid() {
            return player.getUUID();
        }

        @Override
        public Position getPosition() {
            return new Pos(player.getX(), player.getY(), player.getZ());
        }

        @Override
        public ServerLevel getServerLevel() {
            return new LevelRef(player.serverLevel());
        }
    }

    /** Concentus encoder, 48 kHz mono; frames are {@link #FRAME_SIZE} samples. */
    static final class Encoder implements OpusEncoder {
        private io.github.jaredmdobson.concentus.OpusEncoder enc;

        Encoder() {
            try {
                enc = new io.github.jaredmdobson.concentus.OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public synchronized byte[] encode(short[] rawAudio) {
            if (enc == null) return null;
            byte[] out = new byte[1275];
            try {
                int n = enc.encode(rawAudio, 0, rawAudio.length, out, 0, out.length);
                return Arrays.copyOf(out, n);
            } catch (OpusException e) {
                return null;
            }
        }

        @Override
        public synchronized void close() {
            enc = null;
        }
    }

    static final class Decoder implements OpusDecoder {
        private io.github.jaredmdobson.concentus.OpusDecoder dec;

        Decoder() {
            try {
                dec = new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, 1);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public synchronized short[] decode(byte[] opusData) {
            if (dec == null) return null;
            // Room for the longest Opus packet (120 ms).
            short[] out = new short[FRAME_SIZE * 6];
            try {
                int n = dec.decode(opusData, 0, opusData.length, out, 0, out.length, false);
                return Arrays.copyOf(out, n);
            } catch (OpusException e) {
                return null;
            }
        }

        @Override
        public synchronized void close() {
            dec = null;
        }
    }
}
