// Stand-in for Minecraft's GameTestHelper: what a game test sees of its run. The test's level, positions relative
// to its box, succeed and fail, the asserts, and succeedWhen, a check that GameTestRunner re-runs every tick until
// it passes or the test times out.
package net.minecraft.gametest.framework;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    boolean succeeded;
    @Nullable
    Runnable until;

    GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    /** getLevel */
    public ServerLevel m_177100_() {
        return level;
    }

    /** absolutePos */
    public BlockPos m_177449_(BlockPos relative) {
        return new BlockPos(origin.m_123341_() + relative.m_123341_(), origin.m_123342_() + relative.m_123342_(),
                origin.m_123343_() + relative.m_123343_());
    }

    /** absoluteVec */
    public Vec3 m_177227_(Vec3 relative) {
        return relative.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    /** succeed */
    public void m_177412_() {
        succeeded = true;
    }

    /** fail */
    public void m_177284_(String message) {
        throw new GameTestAssertException(message);
    }

    /** assertTrue */
    public void m_246336_(boolean condition, String message) {
        if (!condition) m_177284_(message);
    }

    /** assertFalse */
    public void m_277053_(boolean condition, String message) {
        if (condition) m_177284_(message);
    }

    /** succeedWhen */
    public void m_177361_(Runnable check) {
        until = check;
    }
}
