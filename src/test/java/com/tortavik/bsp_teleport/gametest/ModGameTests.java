package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.BSPTeleport;

import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTestRunner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestFactory;

/**
 * The mod's own game tests (gametest/), run on the stand-in server by the stand-in runner: one test each. First, as
 * they load the mod into the JVM, which is done once (see TestServer).
 */
@Order(0)
class ModGameTests {
    /** These need an @Inject mixin, which the stand-in does not apply (see the README). */
    private static final Map<String, String> SKIPPED = Map.of(
            "joinleavegametests.switch_on_hides_join_and_leave_lines_only",
            "needs PlayerListMixin (placeNewPlayer, broadcastSystemMessage), ServerGamePacketListenerMixin",
            "joinleavegametests.switch_on_passes_other_lines_during_login",
            "needs PlayerListMixin (broadcastSystemMessage)");

    private static GameTestRunner runner;

    @TestFactory
    Stream<DynamicTest> gameTests() throws Exception {
        runner = GameTestRunner.start(Path.of("target", "gametest"), BSPTeleport.MODID, SKIPPED::containsKey);
        return runner.tests().stream().map(name -> DynamicTest.dynamicTest(name, () -> {
            Assumptions.assumeFalse(SKIPPED.containsKey(name), SKIPPED.get(name));
            Throwable failure = runner.run(name);
            if (failure != null) throw new AssertionError(name + ": " + failure, failure);
        }));
    }

    @AfterAll
    static void stop() {
        if (runner != null) runner.stop();
    }
}
