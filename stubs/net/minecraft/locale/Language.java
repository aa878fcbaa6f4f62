// Stand-in for Minecraft's Language: the English text of translation keys, from the mod's en_us.json and the vanilla keys the mod reads.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, String> text = new HashMap<>();

    /**
     * Holds just these four vanilla keys, so other vanilla keys give back the key or the fallback,
     * whereas Minecraft has the full English table.
     */
    private Language() {
        text.put("multiplayer.player.joined", "%s joined the game");
        text.put("multiplayer.player.joined.renamed", "%s (formerly known as %s) joined the game");
        text.put("multiplayer.player.left", "%s left the game");
        text.put("item.minecraft.ender_pearl", "Ender Pearl");
        try (InputStream in = Language.class.getResourceAsStream("/assets/bsp_teleport/lang/en_us.json")) {
            if (in != null) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                    text.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read en_us.json", e);
        }
    }

    public static Language m_128107_() {
        return INSTANCE;
    }

    public String m_6834_(String key) {
        return m_118919_(key, key);
    }

    public String m_118919_(String key, String fallback) {
        return text.getOrDefault(key, fallback);
    }
}
