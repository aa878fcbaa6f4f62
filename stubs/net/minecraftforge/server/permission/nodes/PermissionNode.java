// Stand-in for Forge's PermissionNode: a named permission with its type and default answer.
package net.minecraftforge.server.permission.nodes;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

public final class PermissionNode<T> {
    /** No permission handler runs here, so nothing asks the name, the type or the default resolver. */
    public PermissionNode(String modId, String nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolver) {
    }

    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(@Nullable ServerPlayer player, UUID playerId, Object... context);
    }
}
