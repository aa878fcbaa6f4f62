// Stand-in for Minecraft's ServerOpListEntry: an operator and its permission level.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

public class ServerOpListEntry {
    private final GameProfile profile;
    private final int level;

    public ServerOpListEntry(GameProfile profile, int level, boolean bypassesPlayerLimit) {
        this.profile = profile;
        this.level = level;
    }

    public GameProfile getUser() {
        return profile;
    }

    public int getLevel() {
        return level;
    }
}
