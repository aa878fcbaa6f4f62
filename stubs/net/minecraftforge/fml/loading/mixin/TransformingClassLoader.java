// Stand-in for the transforming class loader of Forge's launcher (ModLauncher) (the host's part): it defines the game's
// and the mods' classes from the class path after passing their bytes through the real Mixin's transformer, so that
// the mod's mixins (bsp_teleport.mixins.json, with its refmap) apply to the stand-in's classes. The JDK, Mixin, ASM,
// the libraries and this package come from the parent loader, one copy each.
package net.minecraftforge.fml.loading.mixin;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class TransformingClassLoader extends ClassLoader {
    private static final List<String> GAME =
            List.of("net.minecraft.", "net.minecraftforge.", "com.mojang.", "com.tortavik.");
    private static final String OWN = TransformingClassLoader.class.getPackageName() + ".";

    static {
        registerAsParallelCapable();
    }

    /** The one loader of this JVM, as Mixin is booted once. */
    static volatile TransformingClassLoader instance;

    private final IMixinTransformer transformer;

    private TransformingClassLoader(IMixinTransformer transformer) {
        super("transforming", TransformingClassLoader.class.getClassLoader());
        this.transformer = transformer;
    }

    /** The loader, made on first use with Mixin booted for {@code side} (the one of the first use). */
    public static synchronized ClassLoader get(MixinEnvironment.Side side) {
        if (instance == null) instance = new TransformingClassLoader(StandInMixinService.boot(side));
        return instance;
    }

    /**
     * Runs the main method of {@code mainClass} inside the loader, unless that class is already loaded there: true when
     * it ran it, false when the caller is the copy inside and goes on.
     */
    public static boolean launch(MixinEnvironment.Side side, Class<?> mainClass, String[] args) throws Exception {
        if (mainClass.getClassLoader() instanceof TransformingClassLoader) return false;
        ClassLoader loader = get(side);
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(mainClass.getName(), true, loader).getMethod("main", String[].class)
                    .invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
        return true;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith(OWN) || GAME.stream().noneMatch(name::startsWith)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = transformer.transformClassBytes(name, name, StandInMixinService.bytes(name));
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }
}
