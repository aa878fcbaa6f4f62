// Stand-in for Minecraft's OverlayTexture: the hurt/flash overlay a model may carry; here only "none".
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int f_118083_ = 0;

    private OverlayTexture() {
    }
}
