// Stand-in for Minecraft's game-test runner (the host's part): loads the mods and starts the start's dedicated server
// on a fresh game folder, finds the @GameTest methods of the mod's @GameTestHolder classes and runs them batch by
// batch on the server thread, each on an air box of its own in the overworld (the tests' template, "empty"). A test
// passes when it calls succeed, or when its succeedWhen check passes on a later tick; it fails when it throws, or when
// its timeout runs out first. It is loaded in the transforming loader, where the mod's mixins apply.
package net.minecraft.gametest.framework;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.ModLoader;
import net.minecraftforge.gametest.GameTestHolder;

public final class GameTestRunner {
    /** Each test has a box of its own in a row of boxes 10 blocks apart, all air in the fresh world. */
    private static final int SPACING = 10, FLOOR = -60;

    private record TestFunction(String name, String batch, int timeoutTicks, Method method) {
    }

    /** A test that has begun: its helper and the ticks it has run. */
    private record Running(TestFunction test, GameTestHelper helper, int[] ticks) {
    }

    private final DedicatedServer server;
    private final List<TestFunction> tests = new ArrayList<>();
    private final Map<String, Throwable> failures = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Void>> batches = new ConcurrentHashMap<>();
    private final List<Running> running = new ArrayList<>();
    private CompletableFuture<Void> batchDone = CompletableFuture.completedFuture(null);
    private int placed;

    private GameTestRunner(DedicatedServer server, List<Class<?>> holders, String namespace) {
        this.server = server;
        for (Class<?> holder : holders) {
            if (!holder.getAnnotation(GameTestHolder.class).value().equals(namespace)) continue;
            for (Method method : holder.getDeclaredMethods()) {
                GameTest test = method.getAnnotation(GameTest.class);
                if (test == null) continue;
                tests.add(new TestFunction(holder.getSimpleName().toLowerCase(Locale.ROOT) + "."
                        + method.getName().toLowerCase(Locale.ROOT), test.m_177043_(), test.m_177042_(), method));
            }
        }
        tests.sort(Comparator.comparing(TestFunction::name));
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            if (e.phase == TickEvent.Phase.END) tick();
        });
    }

    /**
     * Loads the mods for a dedicated server with {@code gameDir} as the game folder (emptied first: its config/ and
     * world/ are made afresh) and starts the server; the tests are those of the holders of {@code namespace}.
     */
    public static GameTestRunner start(Path gameDir, String namespace) throws IOException {
        if (Files.exists(gameDir)) {
            try (Stream<Path> files = Files.walk(gameDir)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
        ModLoader loader = ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        DedicatedServer server = DedicatedServer.launch(gameDir.resolve("world"), loader);
        return new GameTestRunner(server, loader.annotated(GameTestHolder.class), namespace);
    }

    /** The names of the tests (class.method, in lower case), batch by batch. */
    public List<String> tests() {
        Map<String, List<String>> byBatch = new LinkedHashMap<>();
        for (TestFunction test : tests) byBatch.computeIfAbsent(test.batch(), b -> new ArrayList<>()).add(test.name());
        return byBatch.values().stream().flatMap(List::stream).toList();
    }

    /** Runs the test's batch, unless it ran already, and gives what made the test fail, or null when it passed. */
    @Nullable
    public Throwable run(String name) {
        TestFunction test = tests.stream().filter(t -> t.name().equals(name)).findFirst().orElseThrow();
        batches.computeIfAbsent(test.batch(), batch -> {
            CompletableFuture<Void> done = new CompletableFuture<>();
            server.execute(() -> begin(batch, done));
            return done;
        }).join();
        return failures.get(name);
    }

    /** Stops the server. */
    public void stop() {
        server.halt();
    }

    /** On the server thread: each test of the batch gets its box and runs; the ones not yet done tick on. */
    private void begin(String batch, CompletableFuture<Void> done) {
        batchDone = done;
        ServerLevel level = server.m_129783_();
        for (TestFunction test : tests) {
            if (!test.batch().equals(batch)) continue;
            GameTestHelper helper = new GameTestHelper(level, new BlockPos(placed++ * SPACING, FLOOR, 0));
            try {
                Method method = test.method();
                method.invoke(Modifier.isStatic(method.getModifiers()) ? null
                        : method.getDeclaringClass().getDeclaredConstructor().newInstance(), helper);
                if (!helper.succeeded) running.add(new Running(test, helper, new int[1]));
            } catch (InvocationTargetException e) {
                failures.put(test.name(), e.getCause());
            } catch (ReflectiveOperationException e) {
                failures.put(test.name(), e);
            }
        }
        if (running.isEmpty()) done.complete(null);
    }

    /** At the end of each tick: a succeedWhen check is tried again; a test not done when its time is up fails. */
    private void tick() {
        for (Running run : List.copyOf(running)) {
            GameTestHelper helper = run.helper();
            Throwable last = null;
            try {
                if (helper.until != null) {
                    helper.until.run();
                    helper.succeeded = true;
                }
            } catch (GameTestAssertException e) {
                last = e;
            } catch (Throwable e) {
                failures.put(run.test().name(), e);
                running.remove(run);
                continue;
            }
            if (helper.succeeded) {
                running.remove(run);
            } else if (++run.ticks()[0] >= run.test().timeoutTicks()) {
                failures.put(run.test().name(), last != null ? last : new GameTestAssertException(
                        "Didn't succeed or fail within " + run.test().timeoutTicks() + " ticks"));
                running.remove(run);
            }
        }
        if (running.isEmpty()) batchDone.complete(null);
    }
}
