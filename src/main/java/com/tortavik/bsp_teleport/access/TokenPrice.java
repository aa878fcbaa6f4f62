package com.tortavik.bsp_teleport.access;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

/**
 * What a token sells for, per tier: rent and full access are each on sale or not, at a price,
 * paid in teleport pieces ({@code pieces} true) or in coins.
 *
 * <p>Stored as {@code rent|rentPrice|rentPieces|full|fullPrice|fullPieces}.
 */
public record TokenPrice(boolean rent, int rentPrice, boolean rentPieces, boolean full, int fullPrice,
                         boolean fullPieces) {

    /** Nothing for sale. A token saved before prices existed loads as this. */
    public static final TokenPrice NONE = new TokenPrice(false, 0, false, false, 0, false);

    /** The highest price, the same cap the admin panel puts on a typed price. */
    private static final int MAX_PRICE = 1_000_000_000;

    /** A rental length as typed: days, hours and minutes in that order, or a bare number of hours. */
    private static final Pattern LENGTH = Pattern.compile("(?:(\\d+)d)?(?:(\\d+)h)?(?:(\\d+)m)?");

    public boolean sells(boolean full) {
        return full ? this.full : rent;
    }

    public int price(boolean full) {
        return full ? fullPrice : rentPrice;
    }

    public boolean pieces(boolean full) {
        return full ? fullPieces : rentPieces;
    }

    public boolean sellsAny() {
        return rent || full;
    }

    /** A copy with one tier set; the other tier stays as it is. */
    public TokenPrice with(boolean full, boolean on, int price, boolean pieces) {
        return full ? new TokenPrice(rent, rentPrice, rentPieces, on, price, pieces)
                : new TokenPrice(on, price, pieces, this.full, fullPrice, fullPieces);
    }

    /** Both prices held to 0..{@link #MAX_PRICE}. */
    public TokenPrice clean() {
        return new TokenPrice(rent, Mth.m_14045_(rentPrice, 0, MAX_PRICE), rentPieces,
                full, Mth.m_14045_(fullPrice, 0, MAX_PRICE), fullPieces);
    }

    /** The wire form; {@link #read} takes back exactly these bytes. */
    public void write(FriendlyByteBuf buf) {
        buf.writeBoolean(rent);
        buf.m_130130_(rentPrice);
        buf.writeBoolean(rentPieces);
        buf.writeBoolean(full);
        buf.m_130130_(fullPrice);
        buf.writeBoolean(fullPieces);
    }

    public static TokenPrice read(FriendlyByteBuf buf) {
        return new TokenPrice(buf.readBoolean(), buf.m_130242_(), buf.readBoolean(),
                buf.readBoolean(), buf.m_130242_(), buf.readBoolean());
    }

    /** The text form kept in the database's {@code prices} column. */
    public String encode() {
        return "" + rent + '|' + rentPrice + '|' + rentPieces + '|' + full + '|' + fullPrice + '|' + fullPieces;
    }

    /** Reads {@link #encode}'s text. Null, empty (a row older than the column) or unreadable text is NONE. */
    public static TokenPrice decode(String text) {
        String[] p = text == null ? new String[0] : text.split("\\|");
        if (p.length != 6) return NONE;
        try {
            return new TokenPrice(Boolean.parseBoolean(p[0]), Integer.parseInt(p[1]), Boolean.parseBoolean(p[2]),
                    Boolean.parseBoolean(p[3]), Integer.parseInt(p[4]), Boolean.parseBoolean(p[5])).clean();
        } catch (NumberFormatException e) {
            return NONE;
        }
    }

    /** A rental length for people to read, as a time left reads: 168 gives "7d 0h", 5 gives "5h 0m". */
    public static String describeLength(int hours) {
        return AccessGrant.describeLeft(hours * 3_600_000L);
    }

    /**
     * Hours from a typed length: {@link #describeLength}'s text ("1d 12h", "5h 0m") or a bare
     * number of hours ("36"); negative when it does not read as whole hours.
     */
    public static int parseLength(String typed) {
        String s = typed.replace(" ", "").toLowerCase(Locale.ROOT);
        if (s.matches("\\d+")) s += "h";
        Matcher m = LENGTH.matcher(s);
        if (s.isEmpty() || !m.matches()) return -1;
        // At most 12 characters are typed, so every part fits in a long.
        long minutes = part(m, 1) * 1440 + part(m, 2) * 60 + part(m, 3);
        return minutes % 60 != 0 || minutes / 60 > Integer.MAX_VALUE ? -1 : (int) (minutes / 60);
    }

    private static long part(Matcher m, int group) {
        return m.group(group) == null ? 0 : Long.parseLong(m.group(group));
    }
}
