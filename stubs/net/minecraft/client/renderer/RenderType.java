// Stand-in for Minecraft's RenderType: names how a buffer's vertices would be drawn; nothing is drawn here.
package net.minecraft.client.renderer;

public final class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType TEXT_BACKGROUND = new RenderType("text_background");

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType m_110451_() {
        return SOLID;
    }

    public static RenderType m_269058_() {
        return TEXT_BACKGROUND;
    }

    @Override
    public String toString() {
        return name;
    }
}
