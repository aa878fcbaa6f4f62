// Stand-in for Minecraft's CompoundTag: named tags; a getter of a missing or other-typed key gives 0, "", false or empty.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new HashMap<>();

    Set<Map.Entry<String, Tag>> entries() {
        return tags.entrySet();
    }

    @Nullable
    public Tag m_128365_(String key, Tag value) {
        return tags.put(key, value);
    }

    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    public void m_128405_(String key, int value) {
        tags.put(key, new NumberTag((byte) 3, value));
    }

    public void m_128356_(String key, long value) {
        tags.put(key, new NumberTag((byte) 4, value));
    }

    public void m_128350_(String key, float value) {
        tags.put(key, new NumberTag((byte) 5, value));
    }

    public void m_128347_(String key, double value) {
        tags.put(key, new NumberTag((byte) 6, value));
    }

    public void m_128379_(String key, boolean value) {
        tags.put(key, new NumberTag((byte) 1, (byte) (value ? 1 : 0)));
    }

    /** Stored as four ints, most significant first. */
    public void m_128362_(String key, UUID value) {
        long most = value.getMostSignificantBits(), least = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumberTag n ? n.value() : 0;
    }

    public int m_128451_(String key) {
        return number(key).intValue();
    }

    public long m_128454_(String key) {
        return number(key).longValue();
    }

    public float m_128457_(String key) {
        return number(key).floatValue();
    }

    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    public boolean m_128471_(String key) {
        return number(key).byteValue() != 0;
    }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.value() : "";
    }

    public UUID m_128342_(String key) {
        int[] ints = tags.get(key) instanceof IntArrayTag a && a.m_128648_().length == 4 ? a.m_128648_() : null;
        if (ints == null) throw new IllegalArgumentException("Not a UUID: " + key);
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under key when its elements are of tagType (or it is empty), else a new empty list. */
    public ListTag m_128437_(String key, int tagType) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == tagType)) return l;
        return new ListTag();
    }

    @Override
    public byte m_7060_() {
        return 10;
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        // Keys come out in hash-map order and unquoted; Minecraft's text form sorts the keys and
        // quotes those that need it.
        tags.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(k).append(':').append(v.m_7916_()));
        return out.append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
