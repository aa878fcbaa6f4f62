// Stand-in for Forge's PermissionType: the value type of a permission node.
package net.minecraftforge.server.permission.nodes;

public record PermissionType<T>(Class<T> typeToken) {
}
