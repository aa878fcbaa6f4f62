// Stand-in for Forge's PermissionGatherEvent: collects the mods' permission nodes as the server starts.
package net.minecraftforge.server.permission.events;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final Set<PermissionNode<?>> nodes = new LinkedHashSet<>();

        public void addNodes(PermissionNode<?>... toAdd) {
            nodes.addAll(List.of(toAdd));
        }
    }
}
