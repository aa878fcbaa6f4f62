// Stand-in for Minecraft's ServerOpList: the server's operators, by player id.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public class ServerOpList {
    private final Map<UUID, ServerOpListEntry> entries = new HashMap<>();

    /**
     * Operators are held only in memory here, unlike Minecraft, which saves them to ops.json.
     */
    public void m_11381_(ServerOpListEntry entry) {
        entries.put(entry.getUser().getId(), entry);
    }

    public void m_11393_(GameProfile profile) {
        entries.remove(profile.getId());
    }

    @Nullable
    public ServerOpListEntry get(GameProfile profile) {
        return entries.get(profile.getId());
    }
}
