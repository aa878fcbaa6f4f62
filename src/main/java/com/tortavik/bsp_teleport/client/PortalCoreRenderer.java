package com.tortavik.bsp_teleport.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tortavik.bsp_teleport.block.PortalCoreBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws the sliding two-panel door of a RENDERED-style portal directly from
 * the block texture atlas.
 *
 * <p>Each client rect becomes two panels that extend from the rect's ends
 * toward its middle as the visual progress rises. Every face is tiled per
 * block cell so the sprite repeats once per block.
 */
public class PortalCoreRenderer implements BlockEntityRenderer<PortalCoreBlockEntity>
{
    /** Texture for the panel faces. */
    private static final ResourceLocation BODY =
            new ResourceLocation("bsp_teleport", "block/portal_door");

    /** Texture for the face of each panel that points toward the other panel. */
    private static final ResourceLocation EDGE =
            new ResourceLocation("bsp_teleport", "block/portal_door_edge");

    /** Half of the panel's thickness. */
    private static final double THICK = 0.25;

    public PortalCoreRenderer(BlockEntityRendererProvider.Context context)
    {
    }

    @Override
    public boolean m_5932_(PortalCoreBlockEntity core)
    {
        return true; // the panels extend outside the 1x1x1 block
    }

    /** Render distance in blocks. */
    @Override
    public int m_142163_()
    {
        return 128;
    }

    @Override
    public void m_6922_(PortalCoreBlockEntity core, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int overlay)
    {
        if (core.doorStyle() != PortalCoreBlockEntity.DoorStyle.RENDERED
                || core.clientRects().isEmpty() || core.m_58904_() == null) return;

        double open = core.visualProgress(partialTick);
        if (open <= 0.0) return; // the panels have no width yet

        TextureAtlasSprite body = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_).apply(BODY);
        TextureAtlasSprite edge = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_).apply(EDGE);
        // Every face of the door goes into this one buffer.
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110451_());

        BlockPos origin = core.m_58899_();
        boolean alongX = core.clientAlongX();
        int fixed = core.clientFixed();
        pose.m_85836_();
        // Shift back by the block's own position so the vertices below can use world block
        // coordinates directly.
        pose.m_252880_(-origin.m_123341_(), -origin.m_123342_(), -origin.m_123343_());
        Matrix4f mat = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();

        for (int[] r : core.clientRects())
        {
            // r holds the along-door range r[0]..r[1] and the vertical range r[2]..r[3], both
            // inclusive. For example, r[0]=4 and r[1]=8 give n=5.
            int n = r[1] - r[0] + 1; // cells along the door
            // Each half grows up to its share of the rect; an odd rect gives
            // its spare cell to the left half.
            double left = Math.min(open, (n + 1) / 2);
            // open is measured in blocks. With n=5 the halves cap at 3 and 2; with open=1.5 both
            // are 1.5 wide.
            double right = Math.min(open, n / 2);

            // One light reading per rect, taken at the middle of its bottom row.
            int light = LevelRenderer.m_109541_(core.m_58904_(),
                    alongX ? new BlockPos((r[0] + r[1]) / 2, r[2], fixed)
                           : new BlockPos(fixed, r[2], (r[0] + r[1]) / 2));

            if (left > 0.0)
                panel(vc, mat, nm, alongX, fixed, r[0], r[0] + left, r[2], r[3] + 1, true, body, edge, light);
            if (right > 0.0)
                panel(vc, mat, nm, alongX, fixed, r[1] + 1 - right, r[1] + 1, r[2], r[3] + 1, false, body, edge, light);
        }

        pose.m_85849_();
    }

    /**
     * One half of the door: a box spanning {@code u0..u1} along the door and
     * {@code y0..y1} vertically, {@code 2 * THICK} thick and centred in the
     * fixed block column.
     *
     * @param leftDoor which half: the left starts at the low-{@code u} end,
     *                 the right at the high end
     */
    private static void panel(VertexConsumer vc, Matrix4f mat, Matrix3f nm, boolean alongX, int fixed,
                               double u0, double u1, double y0, double y1,
                               boolean leftDoor, TextureAtlasSprite body, TextureAtlasSprite edge, int light)
    {
        // The panel's extent across the door, centred in the block.
        double f0 = fixed + 0.5 - THICK;
        double f1 = fixed + 0.5 + THICK;
        // Along X the door runs in x and its thickness lies in z; otherwise the two axes swap.
        double x0 = alongX ? u0 : f0, x1 = alongX ? u1 : f1;
        double z0 = alongX ? f0 : u0, z1 = alongX ? f1 : u1;

        // The two broad faces, then top and bottom.
        tiled(vc, mat, nm, body, light, x0, x1, y0, y1, z0, z1, alongX ? 'n' : 'w');
        tiled(vc, mat, nm, body, light, x0, x1, y0, y1, z0, z1, alongX ? 's' : 'e');
        tiled(vc, mat, nm, body, light, x0, x1, y0, y1, z0, z1, 'u');
        tiled(vc, mat, nm, body, light, x0, x1, y0, y1, z0, z1, 'd');

        // The two end faces.
        char inner = alongX ? (leftDoor ? 'e' : 'w') : (leftDoor ? 's' : 'n');
        char outer = alongX ? (leftDoor ? 'w' : 'e') : (leftDoor ? 'n' : 's');
        tiled(vc, mat, nm, edge, light, x0, x1, y0, y1, z0, z1, inner);   // toward the other half
        tiled(vc, mat, nm, body, light, x0, x1, y0, y1, z0, z1, outer); // at the rect's end
    }

    /** Draws one face of the box, split into one quad per block cell it covers. */
    private static void tiled(VertexConsumer vc, Matrix4f mat, Matrix3f nm, TextureAtlasSprite sprite, int light,
                               double x0, double x1, double y0, double y1, double z0, double z1, char face)
    {
        // The face's two in-plane ranges.
        double a0, a1, b0, b1;
        switch (face)
        {
            // The default covers 'u' and 'd': horizontal faces span x and z.
            default -> { a0 = x0; a1 = x1; b0 = z0; b1 = z1; }
            case 'n', 's' -> { a0 = x0; a1 = x1; b0 = y0; b1 = y1; }
            case 'e', 'w' -> { a0 = z0; a1 = z1; b0 = y0; b1 = y1; }
        }

        // One quad per block cell, clipped to the face.
        for (double a = Math.floor(a0); a < a1; a++)
        {
            double ta0 = Math.max(a, a0), ta1 = Math.min(a + 1, a1);
            for (double b = Math.floor(b0); b < b1; b++)
            {
                double tb0 = Math.max(b, b0), tb1 = Math.min(b + 1, b1);

                // Sprite UVs for the clipped part of the cell; v runs top-down.
                float su0 = sprite.m_118367_((float) ((ta0 - a) * 16));
                float su1 = sprite.m_118367_((float) ((ta1 - a) * 16));
                // Flipped so the top of a cell maps to the top of the sprite. A bottom half (tb
                // 0..0.5) reads sprite rows 8..16.
                float sv0 = sprite.m_118393_((float) ((1.0 - (tb1 - b)) * 16));
                float sv1 = sprite.m_118393_((float) ((1.0 - (tb0 - b)) * 16));

                quad(vc, mat, nm, light, face, ta0, ta1, tb0, tb1, x0, x1, y0, y1, z0, z1, su0, su1, sv0, sv1);
            }
        }
    }

    /**
     * One quad of the given face of the cuboid {@code [x0..x1] x [y0..y1] x [z0..z1]},
     * covering {@code a0..a1} x {@code b0..b1} in the face's plane with sprite
     * UVs {@code u0..u1} x {@code v0..v1}.
     */
    private static void quad(VertexConsumer vc, Matrix4f mat, Matrix3f nm, int light, char face,
                              double a0, double a1, double b0, double b1,
                              double x0, double x1, double y0, double y1, double z0, double z1,
                              float u0, float u1, float v0, float v1)
    {
        // Each case emits the face's four corners with a normal pointing out of the box.
        switch (face)
        {
            case 'u' -> // up, viewed from above
            {
                v(vc, mat, nm, light, a0, y1, b1, u0, v1, 0, 1, 0);
                v(vc, mat, nm, light, a1, y1, b1, u1, v1, 0, 1, 0);
                v(vc, mat, nm, light, a1, y1, b0, u1, v0, 0, 1, 0);
                v(vc, mat, nm, light, a0, y1, b0, u0, v0, 0, 1, 0);
            }
            default -> // down, viewed from below
            {
                v(vc, mat, nm, light, a0, y0, b0, u0, v1, 0, -1, 0);
                v(vc, mat, nm, light, a1, y0, b0, u1, v1, 0, -1, 0);
                v(vc, mat, nm, light, a1, y0, b1, u1, v0, 0, -1, 0);
                v(vc, mat, nm, light, a0, y0, b1, u0, v0, 0, -1, 0);
            }
            case 'n' -> // north (-z), viewed from the north: u mirrored
            {
                v(vc, mat, nm, light, a1, b0, z0, u0, v1, 0, 0, -1);
                v(vc, mat, nm, light, a0, b0, z0, u1, v1, 0, 0, -1);
                v(vc, mat, nm, light, a0, b1, z0, u1, v0, 0, 0, -1);
                v(vc, mat, nm, light, a1, b1, z0, u0, v0, 0, 0, -1);
            }
            case 's' -> // south (+z), viewed from the south
            {
                v(vc, mat, nm, light, a0, b0, z1, u0, v1, 0, 0, 1);
                v(vc, mat, nm, light, a1, b0, z1, u1, v1, 0, 0, 1);
                v(vc, mat, nm, light, a1, b1, z1, u1, v0, 0, 0, 1);
                v(vc, mat, nm, light, a0, b1, z1, u0, v0, 0, 0, 1);
            }
            case 'w' -> // west (-x), viewed from the west
            {
                v(vc, mat, nm, light, x0, b0, a0, u0, v1, -1, 0, 0);
                v(vc, mat, nm, light, x0, b0, a1, u1, v1, -1, 0, 0);
                v(vc, mat, nm, light, x0, b1, a1, u1, v0, -1, 0, 0);
                v(vc, mat, nm, light, x0, b1, a0, u0, v0, -1, 0, 0);
            }
            // Like north, u runs against a so the sprite reads the right way round from outside.
            case 'e' -> // east (+x), viewed from the east
            {
                v(vc, mat, nm, light, x1, b0, a1, u0, v1, 1, 0, 0);
                v(vc, mat, nm, light, x1, b0, a0, u1, v1, 1, 0, 0);
                v(vc, mat, nm, light, x1, b1, a0, u1, v0, 1, 0, 0);
                v(vc, mat, nm, light, x1, b1, a1, u0, v0, 1, 0, 0);
            }
        }
    }

    private static void v(VertexConsumer vc, Matrix4f mat, Matrix3f nm, int light,
                           double x, double y, double z, float u, float v, float nx, float ny, float nz)
    {
        vc.m_252986_(mat, (float) x, (float) y, (float) z)
                .m_6122_(255, 255, 255, 255) // white: the texture carries the look
                .m_7421_(u, v)
                .m_85969_(light)
                .m_252939_(nm, nx, ny, nz)
                .m_5752_();
    }
}
