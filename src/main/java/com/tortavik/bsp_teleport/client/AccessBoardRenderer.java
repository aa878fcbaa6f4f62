package com.tortavik.bsp_teleport.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.block.AccessBoardBlock;
import com.tortavik.bsp_teleport.block.AccessBoardBlockEntity;
import com.tortavik.bsp_teleport.registry.ModItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * Draws an access board: the title, then the server counts in the board's
 * style, with each server's token marking its entry. Shapes are drawn as flat
 * coloured quads.
 */
public class AccessBoardRenderer implements BlockEntityRenderer<AccessBoardBlockEntity> {
	
	/** Board pixels per block. */
	private static final int PX = 64;
	
	/**
	 * Colours are ARGB with alpha FF in the top byte, which rect uses as the vertex alpha.
	 */
	private static final int BG = 0xFF070A0E;
	private static final int TQ = 0xFF19D3B0;
	private static final int GOLD = 0xFFFFD23A;
	private static final int TEXT = 0xFFE8EAF0;
	private static final int MUTED = 0xFF9AA3B5;
	private static final int BAR_BG = 0xFF1C2230;
	private static final int LINE = 0xFF3B434C;
	
	/**
	 * Indexed by token - 1, so tokens 1 to 20 have a colour; colourOf falls back to TQ for any
	 * other token.
	 */
	private static final int[] COLOURS = {
		0xFFB02E26, 0xFFF9801D, 0xFFFF9F1C, 0xFFFFD23A, 0xFFFED83D,
		0xFF80C71F, 0xFF5E7C16, 0xFF8FE0A4, 0xFF19D3B0, 0xFF169C9C,
		0xFFBFEFFF, 0xFF3AB3DA, 0xFF3C44AA, 0xFFB58CFF, 0xFF8932B8,
		0xFFC74EBD, 0xFFF38BAA, 0xFFFF6B8A, 0xFF835432, 0xFF9D9D97
	};
	
	private final Font font;
	/**
	 * Set at the start of each render call and used by rect, text and icon, so those helpers only
	 * work inside that call.
	 */
	private PoseStack pose;
	private MultiBufferSource buffers;
	
	public AccessBoardRenderer(BlockEntityRendererProvider.Context ctx) {
		this.font = ctx.m_173586_();
	}
	
	@Override
	public boolean m_5932_(AccessBoardBlockEntity board) {
		return true; // the board spans several blocks
	}
	
	@Override
	public int m_142163_() {
		return 96;
	}
	
	// ------------------------------------------------------------------ drawing
	
	/** A filled rect in board units, drawn on both faces. */
	private void rect(float x0, float y0, float x1, float y1, int argb) {
		VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
		Matrix4f m = pose.m_85850_().m_252922_();
		// The alpha uses >>> so the top byte does not sign-extend: 0xFF070A0E >>> 24 is 255, where
		// >> 24 would give -1.
		int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
		float[][] quad = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < 4; i++) {
				float[] p = quad[pass == 0 ? i : 3 - i]; // reversed second pass is the back face
				vc.m_252986_(m, p[0], p[1], 0).m_6122_(r, g, b, a).m_85969_(0xF000F0).m_5752_();
			}
		}
	}
	
	/**
	 * Text at board coordinates, left/centre/right per {@code align}, shrunk to
	 * fit {@code maxWidth}.
	 */
	private void text(String s, float x, float y, float px, int colour, float align, float maxWidth) {
		Component c = Component.m_237113_(s);
		float w = font.m_92852_(c);
		float k = px / 8f; // a font renders 8px high
		// Text is shrunk only when it is too wide, and w > 0 avoids dividing by zero on an empty
		// string. With w 100 and px 16, k is 2 (200 wide); a maxWidth of 120 lowers k to 1.2.
		if (w * k > maxWidth && w > 0) k = maxWidth / w;
		pose.m_85836_();
		// Text sits at depth 0.4, away from the rects at 0, so the two do not overlap in depth.
		pose.m_252880_(x, y, 0.4f);
		pose.m_85841_(k, k, 1f);
		// -w * align puts x at the left edge for 0, the centre for 0.5 and the right edge for 1;
		// -4 centres the 8-high glyphs on y.
		font.m_272077_(c, -w * align, -4f, colour, false, pose.m_85850_().m_252922_(),
			buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
		pose.m_85849_();
	}
	
	/** An item icon, or nothing if {@code token} is out of range. */
	private void icon(Level level, int token, float cx, float cy, float size) {
		// Tokens are 1-based; 0, negatives and values past the array length draw nothing.
		if (token < 1 || token > ModItems.ACCESS_TOKENS.length) return;
		ItemStack stack = new ItemStack(ModItems.ACCESS_TOKENS[token - 1].get());
		pose.m_85836_();
		pose.m_252880_(cx, cy, 1.2f);
		// The negative y scale undoes the y-down flip of board space so the item is drawn upright.
		pose.m_85841_(size, -size, size * 0.02f);
		Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.GUI,
			0xF000F0, OverlayTexture.f_118083_, pose, buffers, level, 0);
		pose.m_85849_();
	}
	
	private static int colourOf(int token) {
		return token >= 1 && token <= COLOURS.length ? COLOURS[token - 1] : TQ;
	}
	
	@Override
	public void m_6922_(AccessBoardBlockEntity board, float partialTick, PoseStack pose,
			MultiBufferSource buffers, int packedLight, int packedOverlay) {
		Level level = board.m_58904_();
		if (level == null) return;
		
		Direction facing = board.m_58900_().m_61143_(AccessBoardBlock.FACING);
		// Only the board's origin block draws it, so a multi-block board is drawn once, not once
		// per block.
		if (!AccessBoardBlock.origin(level, board.m_58899_(), facing).equals(board.m_58899_())) return;
		
		int[] wh = AccessBoardBlock.size(level, board.m_58899_(), facing);
		// Board units: a 3 by 2 board is 192 by 128.
		float w = wh[0] * PX, h = wh[1] * PX;
		this.pose = pose;
		this.buffers = buffers;
		
		pose.m_85836_();
		// rotate to the board's facing, then move to its top-left corner
		pose.m_85837_(0.5, 0.5, 0.5);
		pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));
		pose.m_85837_(-0.5, wh[1] - 0.5, -0.3085);
		pose.m_85841_(1f / PX, -1f / PX, 1f / PX); // 1 block = PX units, y down
		
		// text scale follows the board's block size and its size percentage
		float u = Math.min(wh[0] / 5f, wh[1] / 2.2f) * board.size() / 100f;
		
		rect(0, 0, w, h, BG);
		
		float th = 22f * u; // title band height
		float top = th + 6;
		float area = h - top - 4;
		text(board.title(), w / 2f, th / 2f + 3, 14f * u, TQ, 0.5f, w - 8);
		// This shift stays until the pop at the end, so everything drawn after it sits in front of the
		// background.
		pose.m_252880_(0, 0, 0.2f);
		rect(2, th + 3, w - 2, th + 4.5f, TQ);
		
		List<ClientAccess.Count> counts = ClientAccess.counts();
		if (!ClientAccess.enabled() || counts.isEmpty()) {
			text(Component.m_237115_("screen.bsp_teleport.board.empty").getString(),
				w / 2f, top + area / 2f, 10f * u, MUTED, 0.5f, w - 12);
		} else if (board.style() == AccessBoardBlockEntity.STYLE_TILES) {
			tiles(level, counts, w, top, area, u);
		} else if (board.style() == AccessBoardBlockEntity.STYLE_COLUMNS) {
			columns(level, counts, w, top, area, u);
		} else {
			bars(level, counts, w, top, area, u);
		}
		
		pose.m_85849_();
	}
	
	private static int max(List<ClientAccess.Count> counts) {
		// Starting at 1 keeps the divisions in bars and columns from dividing by zero; all-zero counts
		// give empty bars.
		int max = 1;
		for (ClientAccess.Count c : counts) max = Math.max(max, c.home());
		return max;
	}
	
	private String sub(ClientAccess.Count c) {
		return Component.m_237110_("screen.bsp_teleport.board.sub",
			c.full(), c.rent()).getString();
	}
	
	/** One row per server: icon, name, a bar sized to its home count, and the count. */
	private void bars(Level level, List<ClientAccess.Count> counts, float w, float top, float area, float u) {
		// Rows are capped at 20u and shrink so every row fits the area; counts is never empty here
		// because of the check in m_6922_.
		float rh = Math.min(20f * u, area / counts.size());
		int max = max(counts);
		float y = top;
		for (ClientAccess.Count c : counts) {
			int token = ClientAccess.tokenFor(AccessGrant.Kind.SERVER, c.server());
			
			float ih = rh * 0.6f; // icon
			icon(level, token, 4 + ih / 2f, y + rh / 2f, ih);
			
			float nx = 6 + ih + 2;
			float numW = 22f * u;
			text(c.server(), nx, y + rh * 0.3f, rh * 0.38f, TEXT, 0, w - nx - numW - 6);
			
			float bx0 = nx, bx1 = w - numW - 6;
			float by0 = y + rh * 0.55f, by1 = y + rh * 0.72f;
			rect(bx0, by0, bx1, by1, BAR_BG);
			// The fill is proportional: a home count of 3 against a max of 6 fills half the bar.
			rect(bx0, by0, bx0 + (bx1 - bx0) * c.home() / max, by1, colourOf(token));
			text(sub(c), nx, y + rh * 0.87f, rh * 0.22f, MUTED, 0, bx1 - bx0);
			
			text(String.valueOf(c.home()), w - 4, y + rh / 2f, rh * 0.5f, GOLD, 1.0f, numW);
			y += rh;
		}
	}
	
	/** A grid of tiles, one server each: icon on top, the number large. */
	private void tiles(Level level, List<ClientAccess.Count> counts, float w, float top, float area, float u) {
		int n = counts.size();
		// 1 server gives 1 column, 2 to 4 give 2, and 5 or more give 3; 7 servers make 3 columns
		// and 3 rows.
		int cols = n <= 2 ? n : (n <= 4 ? 2 : 3);
		int rows = (n + cols - 1) / cols;
		float tw = (w - 8) / cols;
		float thh = area / rows;
		for (int i = 0; i < n; i++) {
			ClientAccess.Count c = counts.get(i);
			float x0 = 4 + (i % cols) * tw, y0 = top + (i / cols) * thh;
			// a 1-unit border, drawn as two rects
			rect(x0 + 1, y0 + 1, x0 + tw - 1, y0 + thh - 1, LINE);
			rect(x0 + 2, y0 + 2, x0 + tw - 2, y0 + thh - 2, BG);
			
			int token = ClientAccess.tokenFor(AccessGrant.Kind.SERVER, c.server());
			float cx = x0 + tw / 2f;
			icon(level, token, cx, y0 + thh * 0.22f, thh * 0.26f);
			text(String.valueOf(c.home()), cx, y0 + thh * 0.52f, thh * 0.34f, GOLD, 0.5f, tw - 6);
			text(c.server(), cx, y0 + thh * 0.74f, thh * 0.15f, TEXT, 0.5f, tw - 6);
			text(sub(c), cx, y0 + thh * 0.88f, thh * 0.11f, MUTED, 0.5f, tw - 6);
		}
	}
	
	/** A chart, one column per server, grown from the floor. */
	private void columns(Level level, List<ClientAccess.Count> counts, float w, float top, float area, float u) {
		int n = counts.size();
		int max = max(counts);
		float cw = (w - 8) / n;
		// The floor sits at 78% of the area and the tallest column rises 62%, which leaves 16%
		// above it for its number; the icon and name go below the floor.
		float base = top + area * 0.78f;
		float chartH = area * 0.62f;
		for (int i = 0; i < n; i++) {
			ClientAccess.Count c = counts.get(i);
			float cx = 4 + cw * (i + 0.5f);
			int token = ClientAccess.tokenFor(AccessGrant.Kind.SERVER, c.server());
			
			float bh = chartH * c.home() / max;
			rect(cx - cw * 0.3f, base - bh, cx + cw * 0.3f, base, colourOf(token));
			text(String.valueOf(c.home()), cx, base - bh - area * 0.06f, area * 0.1f, GOLD, 0.5f, cw);
			
			icon(level, token, cx, base + area * 0.08f, area * 0.12f);
			// A leading "BSP-" is dropped to shorten labels in narrow columns.
			String name = c.server().startsWith("BSP-") ? c.server().substring(4) : c.server();
			text(name, cx, base + area * 0.19f, area * 0.08f, TEXT, 0.5f, cw - 2);
		}
	}
}
