package com.tortavik.bsp_teleport.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavik.bsp_teleport.BSPTeleport;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

/**
 * Console-safe chat messages.
 *
 * {@link #msg} builds a translatable component whose fallback is the <em>English</em> text from
 * the mod's own {@code en_us.json}, with the arguments interpolated now. A client that knows the
 * key still shows it in its own language; where the key does not resolve, such as the server
 * console, the English fallback is shown instead of the raw key.
 */
public final class ServerText {

    /** English strings keyed by {@code message.bsp_teleport.*}, read out of {@code en_us.json}. */
    private static final Map<String, String> ENGLISH = new ConcurrentHashMap<>();

    private static volatile boolean loaded = false;

    private ServerText() {}

    /**
     * A chat message for whoever it is shown to.
     *
     * <p>The arguments travel twice: once folded into the fallback right here, once as real
     * translation arguments for a client that does resolve the key.
     */
    public static Component msg(String key, Object... args) {
        String fullKey = "message.bsp_teleport." + key;

        String english = english(fullKey);
        String fallback;
        try {
            // Component arguments render as their own plain text, not as Java's toString().
            Object[] plain = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                plain[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
            }
            // With no English entry the full key is the fallback, and the arguments are not folded
            // in.
            fallback = english == null ? fullKey : String.format(english, plain);
        } catch (IllegalFormatException e) {
            // A malformed format in the English text falls back to the text as written.
            fallback = english;
        }

        return Component.m_264642_(fullKey, fallback, args);
    }

    /** The English text for {@code key}, or {@code null} if the file has no such entry. */
    static String english(String key) {
        // Unlocked fast path: once the volatile flag is true, lookups skip the lock entirely.
        if (!loaded) {
            load();
        }
        return ENGLISH.get(key);
    }

    private static synchronized void load() {
        // A second check under the lock stops a thread that waited on another thread's load from
        // reading the file again.
        if (loaded) {
            return;
        }
        try (InputStream in = ServerText.class.getResourceAsStream("/assets/bsp_teleport/lang/en_us.json")) {
            // A missing file leaves the map empty without logging a warning.
            if (in != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    // A value that is not a plain string throws and ends the loop, but entries
                    // stored before it are kept.
                    ENGLISH.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            // Whatever could not be read is simply missing; msg then falls back to the key.
            BSPTeleport.LOGGER.warn("Could not read the English messages for the console: {}", e.toString());
        }
        // Set even after a failed or partial read, so the file is read at most once and never
        // retried.
        loaded = true;
    }
}
