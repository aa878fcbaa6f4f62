// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, read from and written to <name>.dat in its data folder.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File file(String name) {
        return dataFolder.resolve(name + ".dat").toFile();
    }

    /** The data under {@code name}: kept from before, else read from its file, else made new. */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = get(load, name);
        if (data == null) {
            data = create.get();
            cache.put(name, data);
        }
        return data;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(Function<CompoundTag, T> load, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        File file = file(name);
        if (!file.exists()) return null;
        try {
            T data = load.apply(NbtIo.m_128937_(file).m_128469_("data"));
            cache.put(name, data);
            return data;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read saved data " + file, e);
        }
    }

    /** Writes every dirty entry to its file. */
    public void save() {
        cache.forEach((name, data) -> data.save(file(name)));
    }
}
