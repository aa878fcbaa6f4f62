/*
 * Draws the shop's message and token icons on the block's front face, in a text-pixel space set up
 * on the pose stack. The face is 24 by 12 model pixels, subdivided eight times into a 192 by 96
 * surface. Up to three message lines are centred in the upper area and up to three tokens from the
 * shop's entries are spaced along the bottom. Both are drawn at full brightness whatever light
 * value is passed in.
 */
package com.tortavik.bsp_teleport.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tortavik.bsp_teleport.block.AccessShopBlock;
import com.tortavik.bsp_teleport.block.AccessShopBlockEntity;
import com.tortavik.bsp_teleport.registry.ModItems;
import com.tortavik.bsp_teleport.shop.ShopEntry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the shop's message and up to three offered tokens on its front face.
 */
public class AccessShopRenderer implements BlockEntityRenderer<AccessShopBlockEntity> {

    /**
     * Face bounds in model pixels, used here only to size the drawing surface.
     */
    private static final float X0 = 4f;
    private static final float X1 = 28f;
    private static final float Y0 = 17f;
    private static final float Y1 = 29f;
    private static final float FRONT = 10f;

    // Drawing-surface size in text pixels.
    private static final int K = 8;
    /**
     * W = 24*8 = 192 and H = 12*8 = 96 text pixels.
     */
    private static final int W = (int) ((X1 - X0) * K);
    private static final int H = (int) ((Y1 - Y0) * K);

    private static final int TEXT = 0xFFE6EAF2;
    private static final int TQ = 0xFF19D3B0;

    private final Font font;

    public AccessShopRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.m_173586_();
    }

    @Override
    public boolean m_5932_(AccessShopBlockEntity shop) {
        return true;
    }

    @Override
    public int m_142163_() {
        return 48;
    }

    @Override
    public void m_6922_(AccessShopBlockEntity shop, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Skips when the block entity has no level, or when its state is no longer a shop block,
        // because FACING is read from that state next.
        if (shop.m_58904_() == null
                || !(shop.m_58900_().m_60734_() instanceof AccessShopBlock)) return;
        Direction facing = shop.m_58900_().m_61143_(AccessShopBlock.FACING);

        pose.m_85836_();
        // Rotates about the block centre to turn the face toward facing. The pose is then offset
        // and scaled by 1/128, an eighth of a model pixel, with y negated so y grows downward as
        // in GUI drawing.
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));
        pose.m_85837_(-1.25, 1.3125, -0.121);
        pose.m_85841_(0.0078125f, -0.0078125f, 0.0078125f);

        // Tokens along the bottom, message above; without tokens the message gets the whole face.
        java.util.List<ShopEntry> entries = shop.entries();
        boolean hasTokens = !entries.isEmpty();
        // With tokens the message gets 62% of the height, 96*0.62 = 59.52; without them it gets
        // the whole face.
        float textArea = hasTokens ? H * 0.62f : H;

        // Wraps the text to W-12 = 180 pixels. An empty message falls back to the shop name.
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = font.m_92923_(
                Component.m_237113_(shop.message().isEmpty() ? shop.name() : shop.message()), W - 12);
        int count = Math.min(3, lines.size());
        float lineH = 10f;
        // Centres the lines vertically in the text area and moves them down 2: two lines with
        // tokens start at (59.52-20)/2+2 = 21.76. Each line is centred horizontally, the first is
        // drawn in TQ, and 0xF000F0 is full-bright light.
        float top = (textArea - count * lineH) / 2f + 2f;
        for (int i = 0; i < count; i++) {
            net.minecraft.util.FormattedCharSequence line = lines.get(i);
            float x = (W - font.m_92724_(line)) / 2f;
            font.m_272191_(line, x, top + i * lineH, i == 0 ? TQ : TEXT, false,
                    pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        }

        if (hasTokens) {
            // At most three icons, spaced 1.5 icon sizes apart and centred on the face. Three
            // icons sit at x = 58.56, 96 and 133.44, at y 77.76, the middle of the strip below the
            // text.
            int n = Math.min(3, entries.size());
            float size = 24.96f;
            float gap = size * 1.5f;
            float cy = textArea + (H - textArea) / 2f;
            float x0 = W / 2f - gap * (n - 1) / 2f;
            for (int i = 0; i < n; i++) {
                int token = entries.get(i).token();
                // Out-of-range token numbers are skipped but keep their slot, so the other icons
                // stay in place.
                if (token < 1 || token > ModItems.ACCESS_TOKENS.length) continue;
                pose.m_85836_();
                pose.m_252880_(x0 + i * gap, cy, 1.5f);
                // z 1.5 lifts the icon in front of the text. The negative y scale undoes the
                // earlier flip for the item, and depth is squashed to 2% of the size.
                pose.m_85841_(size, -size, size * 0.02f);
                Minecraft.m_91087_().m_91291_().m_269128_(
                        new net.minecraft.world.item.ItemStack(
                                ModItems.ACCESS_TOKENS[token - 1].get()),
                        ItemDisplayContext.GUI, 0xF000F0, OverlayTexture.f_118083_,
                        pose, buffers, shop.m_58904_(), 0);
                pose.m_85849_();
            }
        }

        pose.m_85849_();
    }
}
