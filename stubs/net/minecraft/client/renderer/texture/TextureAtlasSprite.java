// Stand-in for Minecraft's TextureAtlasSprite: a texture in an atlas; with no atlas it spans 0..1 in u and v.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    /** The atlas u of a sprite pixel column (0..16). */
    public float m_118367_(double u) {
        return (float) (u / 16);
    }

    public float m_118393_(double v) {
        return (float) (v / 16);
    }
}
