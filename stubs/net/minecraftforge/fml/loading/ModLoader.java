// Stand-in for Forge's mod loader (the host's part): finds the mods on the classpath by their META-INF/mods.toml, scans
// their compiled classes for @Mod and @Mod.EventBusSubscriber, constructs each mod with its FMLJavaModLoadingContext,
// registers the subscribers of this side on their bus, and reads the mods' config files, posting ModConfigEvent.Loading.
package net.minecraftforge.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ModLoader {
    /** The mods installed beside the ones found: BSP-Core is; Region Guard, LuckPerms, inventory sync and server utilities are not. */
    private static final List<String> INSTALLED = List.of("minecraft", "forge", "bsp_core");

    private final List<Class<?>> classes;
    private final Map<String, FMLJavaModLoadingContext> mods = new LinkedHashMap<>();

    private ModLoader(List<Class<?>> classes) {
        this.classes = classes;
    }

    /**
     * Loads the mods for {@code dist}: constructs them, registers their subscribers and reads their common (and, on a
     * client, client) configs from {@code <gameDir>/config}.
     */
    public static ModLoader load(Dist dist, Path gameDir) throws IOException {
        FMLEnvironment.dist = dist;
        List<String> declared = new ArrayList<>();
        List<Class<?>> found = new ArrayList<>();
        for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("META-INF/mods.toml"))) {
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                for (Config mod : new TomlParser().parse(in).<List<Config>>get("mods")) declared.add(mod.get("modId"));
            }
            found.addAll(scan(root(url)));
        }
        ModLoader loader = new ModLoader(found);
        List<Class<?>> modClasses = loader.annotated(Mod.class);
        List<String> ids = new ArrayList<>(INSTALLED);
        for (Class<?> type : modClasses) ids.add(type.getAnnotation(Mod.class).value());
        ModList.of(ids);
        for (Class<?> type : modClasses) {
            String id = type.getAnnotation(Mod.class).value();
            if (!declared.contains(id)) throw new IllegalStateException("@Mod(\"" + id + "\") has no entry in mods.toml");
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(id);
            try {
                type.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to construct mod " + id, e.getCause() != null ? e.getCause() : e);
            }
            loader.mods.put(id, context);
        }
        for (Class<?> type : loader.annotated(Mod.EventBusSubscriber.class)) {
            Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
            FMLJavaModLoadingContext context = sub.modid().isEmpty() && loader.mods.size() == 1
                    ? loader.mods.values().iterator().next() : loader.mods.get(sub.modid());
            if (!Arrays.asList(sub.value()).contains(dist) || context == null) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? context.getModEventBus() : MinecraftForge.EVENT_BUS).register(type);
        }
        loader.loadConfigs(ModConfig.Type.COMMON, gameDir.resolve("config"));
        if (dist.isClient()) loader.loadConfigs(ModConfig.Type.CLIENT, gameDir.resolve("config"));
        return loader;
    }

    /** The folder or jar that holds a mods.toml. */
    private static Path root(URL modsToml) throws IOException {
        try {
            URI uri = modsToml.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                }
            }
            return Path.of(uri).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** The compiled classes under {@code root} that carry an annotation of Forge's, loaded but not initialised. */
    private static List<Class<?>> scan(Path root) throws IOException {
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                if (!bytes.contains("Lnet/minecraftforge/")) continue;
                String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                try {
                    found.add(Class.forName(name.substring(0, name.length() - 6), false, ModLoader.class.getClassLoader()));
                } catch (ClassNotFoundException | LinkageError e) {
                    // a class of another side or version that can't be loaded here carries nothing for this one
                }
            }
        }
        return found;
    }

    /** The mods' classes annotated with {@code annotation} (the game-test runner asks for @GameTestHolder). */
    public List<Class<?>> annotated(Class<? extends Annotation> annotation) {
        return classes.stream().filter(type -> type.isAnnotationPresent(annotation)).toList();
    }

    /** Posts {@code event} on every mod's bus. */
    public void postModBus(Event event) {
        mods.values().forEach(context -> context.getModEventBus().post(event));
    }

    /** Reads or creates each config of {@code type} in {@code folder}, and tells its mod. */
    public void loadConfigs(ModConfig.Type type, Path folder) throws IOException {
        Files.createDirectories(folder);
        for (FMLJavaModLoadingContext context : mods.values()) {
            for (ModConfig config : context.getConfigs()) {
                if (config.getType() != type) continue;
                config.load(folder);
                context.getModEventBus().post(new ModConfigEvent.Loading(config));
            }
        }
    }

    /** Tells each mod that its configs of {@code type} are let go (the server configs, once the server stopped). */
    public void unloadConfigs(ModConfig.Type type) {
        for (FMLJavaModLoadingContext context : mods.values()) {
            for (ModConfig config : context.getConfigs()) {
                if (config.getType() == type) context.getModEventBus().post(new ModConfigEvent.Unloading(config));
            }
        }
    }
}
