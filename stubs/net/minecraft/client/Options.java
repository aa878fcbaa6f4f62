// Stand-in for Minecraft's Options: the client's settings the mod reads and the list of key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

public class Options {
    /** The HUD is hidden (F1). */
    public boolean f_92062_;
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, 69, "key.categories.inventory");
    /** Every key mapping of the game, the ones mods register included. */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(f_92092_));
}
