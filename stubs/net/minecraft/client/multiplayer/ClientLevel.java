// Stand-in for Minecraft's ClientLevel: the client's view of a level. Client and server share this process, so it
// reads the blocks, block entities and time of the server's level it shows, with no packets to keep a copy in step.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final Level shown;

    public ClientLevel(Level shown) {
        super(shown.m_46472_(), shown.m_6042_(), true);
        this.shown = shown;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return shown.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return shown.m_7702_(pos);
    }

    @Override
    public long m_46467_() {
        return shown.m_46467_();
    }
}
