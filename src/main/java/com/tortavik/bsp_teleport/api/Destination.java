package com.tortavik.bsp_teleport.api;

/**
 * Where a teleport sends the player.
 *
 * @param server    target server name, or "" for this server
 * @param world     dimension id at the destination
 * @param x         destination coordinates
 * @param y         destination coordinates
 * @param z         destination coordinates
 * @param yaw       facing on arrival in degrees, or NaN for none
 * @param pitch     facing on arrival in degrees, or NaN for none
 * @param message   message for the player
 * @param protect   seconds of protection, or -1 for none
 */
public record Destination(String server, String world, double x, double y, double z,
                          float yaw, float pitch, String message, int protect) {

    /**
     * Also passed to String.split, which takes a regex; ";" is literal there, but a regex
     * metacharacter here would change parsing.
     */
    public static final String SEPARATOR = ";";

    /** A destination with no facing override and no protection. */
    public Destination(String server, String world, double x, double y, double z, String message) {
        // NaN marks "no facing" and -1 marks "no protection", matching hasFacing and the protect
        // doc.
        this(server, world, x, y, z, Float.NaN, Float.NaN, message, -1);
    }

    /** A destination with a facing override and no protection. */
    public Destination(String server, String world, double x, double y, double z,
                       float yaw, float pitch, String message) {
        this(server, world, x, y, z, yaw, pitch, message, -1);
    }

    /** This destination, with the given protection in seconds. */
    public Destination withProtect(int seconds) {
        return new Destination(server, world, x, y, z, yaw, pitch, message, seconds);
    }

    /** Whether this destination lives on another server. */
    public boolean crossServer() {
        // An empty server name means this server.
        return !server.isEmpty();
    }

    /** Whether the player would be turned to face a specific direction on arrival. */
    public boolean hasFacing() {
        // Both angles must be set; if either one is NaN, no facing is applied at all.
        return !Float.isNaN(yaw) && !Float.isNaN(pitch);
    }

    /** One-line wire form; the message comes last so it may contain the separator. */
    public String serialize() {
        // protect precedes message. Example: ("", "minecraft:overworld", 1, 64, -2, "Hi") gives
        // ";minecraft:overworld;1.0;64.0;-2.0;NaN;NaN;-1;Hi", with a leading empty server. NaN
        // round-trips through parseFloat.
        return String.join(SEPARATOR, server, world,
                Double.toString(x), Double.toString(y), Double.toString(z),
                Float.toString(yaw), Float.toString(pitch),
                Integer.toString(protect), message);
    }

    /**
     * Parses the wire form; the trailing message is optional. Invalid input throws.
     */
    public static Destination parse(String raw) {
        // A limit of 9 keeps every separator after the eighth inside the message and keeps empty
        // fields, including an empty leading server.
        String[] p = raw.split(SEPARATOR, 9);
        // Eight fields are required; a missing message becomes "". Bad numbers throw
        // NumberFormatException.
        if (p.length < 8) throw new IllegalArgumentException("Not a destination: " + raw);
        return new Destination(p[0], p[1],
                Double.parseDouble(p[2]), Double.parseDouble(p[3]), Double.parseDouble(p[4]),
                Float.parseFloat(p[5]), Float.parseFloat(p[6]),
                p.length > 8 ? p[8] : "",
                Integer.parseInt(p[7]));
    }
}
