package com.tortavik.bsp_teleport.access;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server to client: the access state in one packet. {@code enabled} is the master switch,
 * {@code grants} the player's grants with their time left, {@code tokens} the token assignments,
 * {@code restricted} the restricted names and {@code counts} the per-server home, full and rent
 * values.
 */
public record AccessSync(
    boolean enabled,
    List<Grant> grants,
    List<TokenAssignment> tokens,
    List<String> restricted,
    List<Count> counts) {
  public record Grant(AccessGrant.Kind kind, String target, AccessGrant.Tier tier,
                      long remainingMs) {}

  /** Home, full and rent values for one server. */
  public record Count(String server, int home, int full, int rent) {}

  public void encode(FriendlyByteBuf buf) {
    // The order written here must match decode field for field; the list sizes are written before
    // each list.
    buf.writeBoolean(enabled);
    buf.m_130130_(grants.size());
    for (Grant g : grants) {
      buf.m_130068_(g.kind())
          .m_130070_(g.target())
          .m_130068_(g.tier());
      // The time left is a plain long in milliseconds.
      buf.writeLong(g.remainingMs());
    }
    buf.m_130130_(tokens.size());
    for (TokenAssignment t : tokens) {
      buf.m_130130_(t.token());
      buf.m_130068_(t.kind())
          .m_130070_(t.target());
      buf.m_130130_(t.rentHours());
      buf.m_130070_(t.hint());
      // The price writes itself, so TokenPrice.read must read back exactly what write puts out.
      t.price().write(buf);
    }
    buf.m_130130_(restricted.size());
    restricted.forEach(buf::m_130070_);
    buf.m_130130_(counts.size());
    for (Count c : counts) {
      buf.m_130070_(c.server());
      buf.m_130130_(c.home());
      buf.m_130130_(c.full());
      buf.m_130130_(c.rent());
    }
  }

  public static AccessSync decode(FriendlyByteBuf buf) {
    boolean enabled = buf.readBoolean();
    // n is reused for each list size in turn, in the order encode writes them.
    int n = buf.m_130242_();
    List<Grant> grants = new ArrayList<>(n);
    for (int i = 0; i < n; i++)
      grants.add(new Grant(buf.m_130066_(AccessGrant.Kind.class), buf.m_130277_(),
          buf.m_130066_(AccessGrant.Tier.class), buf.readLong()));
    n = buf.m_130242_();
    List<TokenAssignment> tokens = new ArrayList<>(n);
    for (int i = 0; i < n; i++)
      tokens.add(new TokenAssignment(buf.m_130242_(), buf.m_130066_(AccessGrant.Kind.class),
          buf.m_130277_(), buf.m_130242_(), buf.m_130277_(), TokenPrice.read(buf)));
    n = buf.m_130242_();
    List<String> restricted = new ArrayList<>(n);
    for (int i = 0; i < n; i++)
      restricted.add(buf.m_130277_());
    n = buf.m_130242_();
    List<Count> counts = new ArrayList<>(n);
    for (int i = 0; i < n; i++)
      counts.add(new Count(buf.m_130277_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_()));
    return new AccessSync(enabled, grants, tokens, restricted, counts);
  }
}
