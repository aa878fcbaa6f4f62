package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.BSPTeleport;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraftforge.fml.loading.mixin.TransformingClassLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * The mod's own game tests (gametest/), run on the stand-in server by the stand-in runner: one test each. The runner,
 * the server and the mod are loaded in the transforming loader, where Mixin applies the mod's mixins: a copy of their
 * own, beside the one that the other tests load (see TestServer).
 */
class ModGameTests {
    private static Object runner;

    @TestFactory
    @SuppressWarnings("unchecked")
    Stream<DynamicTest> gameTests() throws Exception {
        Class<?> type = Class.forName(GameTestRunner.class.getName(), true,
                TransformingClassLoader.get(MixinEnvironment.Side.SERVER));
        runner = type.getMethod("start", Path.class, String.class).invoke(null, Path.of("target", "gametest"),
                BSPTeleport.MODID);
        Method run = type.getMethod("run", String.class);
        return ((List<String>) type.getMethod("tests").invoke(runner)).stream().map(name -> DynamicTest.dynamicTest(name,
                () -> {
                    Throwable failure = (Throwable) run.invoke(runner, name);
                    if (failure != null) throw new AssertionError(name + ": " + failure, failure);
                }));
    }

    @AfterAll
    static void stop() throws Exception {
        if (runner != null) runner.getClass().getMethod("stop").invoke(runner);
    }
}
