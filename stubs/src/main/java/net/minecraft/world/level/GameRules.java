// Stand-in for Minecraft's net.minecraft.world.level.GameRules: registered rules with defaults, and one server's values.
package net.minecraft.world.level;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    /**
     * Kept in registration order; the game's map sorts rules by id.
     */
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();
    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        TYPES.forEach((k, t) -> rules.put(k, t.createRule()));
    }

    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (TYPES.containsKey(key)) throw new IllegalStateException("Duplicate game rule registration for " + name);
        TYPES.put(key, type);
        return key;
    }

    public static Map<Key<?>, Type<?>> registered() {
        return TYPES;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // A rule registered after this server was made starts at its default.
        return (T) rules.computeIfAbsent(key, k -> TYPES.get(k).createRule());
    }

    // Kept with the world, as the game keeps them in level.dat: here one "id=value" line per rule.
    public void save(Path file) throws IOException {
        Properties p = new Properties();
        rules.forEach((k, v) -> p.setProperty(k.id(), v.serialize()));
        try (Writer w = Files.newBufferedWriter(file)) {
            p.store(w, null);
        }
    }

    public void load(Path file, MinecraftServer server) throws IOException {
        if (!Files.exists(file)) return;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file)) {
            p.load(r);
        }
        TYPES.forEach((k, t) -> {
            String v = p.getProperty(k.id());
            if (v != null) rules.computeIfAbsent(k, x -> t.createRule()).setFromString(v, server);
        });
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public enum Category {
        PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC
    }

    public record Key<T extends Value<T>>(String id, Category category) {
        public String getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key<?> k && k.id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> factory;

        Type(Function<Type<T>, T> factory) {
            this.factory = factory;
        }

        public T createRule() {
            return factory.apply(this);
        }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;

        protected Value(Type<T> type) {
            this.type = type;
        }

        public abstract String serialize();

        // Sets the rule from command text; false when the text does not parse.
        public abstract boolean setFromString(String text, MinecraftServer server);
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        private IntegerValue(Type<IntegerValue> type, int value) {
            super(type);
            this.value = value;
        }

        public static Type<IntegerValue> create(int def) {
            return new Type<>(t -> new IntegerValue(t, def));
        }

        public int get() {
            return value;
        }

        /**
         * The server is ignored and nothing is notified; the game's rule runs the change callback
         * its type was made with.
         */
        public void set(int v, MinecraftServer server) {
            value = v;
        }

        @Override
        public String serialize() {
            return Integer.toString(value);
        }

        @Override
        public boolean setFromString(String text, MinecraftServer server) {
            try {
                set(Integer.parseInt(text), server);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        private BooleanValue(Type<BooleanValue> type, boolean value) {
            super(type);
            this.value = value;
        }

        public static Type<BooleanValue> create(boolean def) {
            return new Type<>(t -> new BooleanValue(t, def));
        }

        public boolean get() {
            return value;
        }

        /**
         * As with integers, the server is ignored and no change callback runs.
         */
        public void set(boolean v, MinecraftServer server) {
            value = v;
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }

        @Override
        public boolean setFromString(String text, MinecraftServer server) {
            if (!text.equals("true") && !text.equals("false")) return false;
            set(Boolean.parseBoolean(text), server);
            return true;
        }
    }
}
