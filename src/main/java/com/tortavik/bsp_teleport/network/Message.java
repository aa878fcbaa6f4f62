package com.tortavik.bsp_teleport.network;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * One message over Redis.
 *
 * <p>The entire wire format is this, gson-encoded:</p>
 *
 * <pre>{
 *   "type": "TP_REQUEST",
 *   "to": "PLAYER",
 *   "target": "Steve",
 *   "source": "lobby",
 *   "data": { "kind": "tpa", "out": "true", "requestId": "..." }
 * }</pre>
 *
 * <p>{@code data} is just a map of strings: adding a piece of information is one
 * {@code put()}, not a protocol change.</p>
 */
public final class Message
{
    /** Who should see this. */
    public enum To
    {
        PLAYER,
        SERVER,
        ALL
    }

    /**
     * Every kind of message. Adding a feature means adding one of these and one case in the
     * receiving switch.
     */
    public enum Type
    {
        PLAYER_LIST,
        /** Ask every server to re-publish its players. */
        PLAYER_LIST_REQUEST,
        TP_REQUEST,
        TP_RESPONSE,
        TP_FORCE,
        TP_ALL,
        SEND_ALL,
        POSITION_REQUEST,
        POSITION_RESULT,
        HOMES_CHANGED,
        HOMES_WIPED,
        WARPS_CHANGED,
        PORTALS_CHANGED,
        PORTAL_DO,
        ACCESS_CHANGED,
        /** Ask a server for a random spot in its arrival world. */
        RTP_REQUEST,
        RTP_RESULT,
        TELL,
        CUSTOM
    }

    /** Sentinel target for ALL. */
    public static final String ALL = "*";

    private static final Gson GSON = new Gson();

    public Type type;
    public String source = "";
    public To to = To.ALL;
    public String target = ALL;
    public Map<String, String> data = new HashMap<>();

    public Message()
    {
    }

    public Message(Type type, To to, String target)
    {
        this.type = type;
        this.to = to;
        this.target = target;
    }

    public Message put(String key, String value)
    {
        // A null value is stored as "", so the wire never carries null and get() and flag() need
        // no null checks.
        data.put(key, value == null ? "" : value);
        return this;
    }

    public String get(String key)
    {
        var v = data.get(key);
        // An absent key reads as "", so callers test isEmpty() rather than null.
        return v == null ? "" : v;
    }

    public boolean flag(String key)
    {
        // Only the exact string "true" counts. "TRUE", "1" or an absent key all read as false.
        return "true".equals(data.get(key));
    }

    public String toJson()
    {
        return GSON.toJson(this);
    }

    public static Message fromJson(String json)
    {
        var m = GSON.fromJson(json, Message.class);
        // type has no default, so a message without it is rejected. Gson also reads an unknown
        // enum name as null, so an unrecognised type or recipient kind is rejected here too.
        if (m == null || m.type == null || m.to == null || m.target == null)
            throw new IllegalArgumentException("Incomplete message: " + json);
        // Explicit nulls for data and source are normalised, so handlers can dereference both.
        if (m.data == null) m.data = new HashMap<>();
        if (m.source == null) m.source = "";
        return m;
    }
}
