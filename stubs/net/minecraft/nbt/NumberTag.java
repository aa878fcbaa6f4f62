// Stand-in for Minecraft's numeric tags (ByteTag, IntTag, LongTag, FloatTag, DoubleTag): a number with its NBT type id.
package net.minecraft.nbt;

record NumberTag(byte id, Number value) implements Tag {
    @Override
    public byte m_7060_() {
        return id;
    }

    @Override
    public String m_7916_() {
        return String.valueOf(value);
    }
}
