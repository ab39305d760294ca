// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: SavedData by name, read from and written to <name>.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    private Path file(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null && Files.isRegularFile(file(name))) {
            try {
                CompoundTag root = NbtIo.readCompressed(file(name));
                // Reads the tag as stored, unlike Minecraft, which first upgrades old files by
                // their DataVersion.
                d = factory.deserializer().apply(root.getCompound("data"), RegistryAccess.INSTANCE);
                cache.put(name, d);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read saved data " + name, e);
            }
        }
        return (T) d;
    }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T d = get(factory, name);
        if (d == null) {
            d = factory.constructor().get();
            set(name, d);
        }
        return d;
    }

    public synchronized void set(String name, SavedData data) {
        cache.put(name, data);
    }

    // Writes every dirty entry as {data: ...}.
    public synchronized void save() {
        cache.forEach((name, d) -> {
            if (!d.isDirty()) return;
            CompoundTag root = new CompoundTag();
            // Minecraft also adds a DataVersion tag to the root; this stub writes only the data.
            root.put("data", d.save(new CompoundTag(), RegistryAccess.INSTANCE));
            try {
                NbtIo.writeCompressed(root, file(name));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save data " + name, e);
            }
            d.setDirty(false);
        });
    }
}
