// Stand-in for the Mixin service that Forge's launcher (ModLauncher) gives the real Mixin (the host's part): it hands
// Mixin the classes' bytes from the class path, its global properties and the side, sends Mixin's log to slf4j beside
// the mod's, and brings Mixin's environment to its DEFAULT phase with the mod's config added. Registered under
// META-INF/services (stubs/), as are its global properties.
package net.minecraftforge.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public class StandInMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    /** The configs that the mod's jar names in its manifest (MixinConfigs). */
    private static final String CONFIG = "bsp_teleport.mixins.json";

    private IConsumer<MixinEnvironment.Phase> phases;

    /** Boots Mixin for {@code side}, adds the mod's config, goes to the DEFAULT phase and gives Mixin's transformer. */
    static IMixinTransformer boot(MixinEnvironment.Side side) {
        MixinBootstrap.init();
        Mixins.addConfiguration(CONFIG);
        MixinEnvironment.getDefaultEnvironment().setSide(side);
        StandInMixinService service = (StandInMixinService) MixinService.getService();
        service.phases.accept(MixinEnvironment.Phase.DEFAULT);
        return service.getInternal(IMixinTransformerFactory.class).createTransformer();
    }

    /** The class file of {@code name} (dotted or internal form) as the class path holds it. */
    static byte[] bytes(String name) throws ClassNotFoundException {
        try (InputStream in = StandInMixinService.class.getClassLoader()
                .getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** Mixin hands the service the way to change phase when its environment starts. */
    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        phases = phaseConsumer;
    }

    @Override
    public String getName() {
        return "BSP stand-in launcher";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    @Override
    protected ILogger createLogger(String name) {
        return new Slf4jLogger(name);
    }

    @Override
    public URL[] getClassPath() {
        return new URL[0];
    }

    /** The game's and the mods' classes come from the transforming loader once it is there. */
    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        ClassLoader loader = TransformingClassLoader.instance;
        return Class.forName(name, initialize, loader != null ? loader : getClass().getClassLoader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, getClass().getClassLoader());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException {
        ClassNode node = new ClassNode();
        new ClassReader(bytes(name)).accept(node, readerFlags);
        return node;
    }

    /** Mixin's global properties, kept in memory. */
    public static final class Properties implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey {
        }

        private final Map<IPropertyKey, Object> values = Collections.synchronizedMap(new HashMap<>());

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) values.get(key);
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            values.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(key, defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(key);
            return value != null ? value.toString() : defaultValue;
        }
    }

    /** Mixin's log, to slf4j under the logger's name; FATAL is slf4j's ERROR. */
    private static final class Slf4jLogger extends LoggerAdapterAbstract {
        private final org.slf4j.Logger logger;

        Slf4jLogger(String name) {
            super(name);
            logger = LoggerFactory.getLogger(name);
        }

        @Override
        public String getType() {
            return "slf4j";
        }

        @Override
        public void catching(Level level, Throwable t) {
            log(level, "Catching", t);
        }

        @Override
        public void log(Level level, String message, Object... params) {
            logger.atLevel(level(level)).log(message, params);
        }

        @Override
        public void log(Level level, String message, Throwable t) {
            logger.atLevel(level(level)).setCause(t).log(message);
        }

        @Override
        public <T extends Throwable> T throwing(T t) {
            log(Level.ERROR, "Throwing", t);
            return t;
        }

        private static org.slf4j.event.Level level(Level level) {
            return level == Level.FATAL ? org.slf4j.event.Level.ERROR : org.slf4j.event.Level.valueOf(level.name());
        }
    }
}
