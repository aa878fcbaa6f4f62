package com.tortavik.bsp_teleport.access;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server to client: an access popup for a destination, either a denial ({@code DENIED}) or a choice
 * ({@code CHOOSE}) with the servers on offer and the coin and piece costs.
 */
public record AccessPopup(Type type,
                          String target,
                          int token,
                          int rentHours,
                          String hint,
                          boolean noMain,
                          List<ServerChoice> servers,
                          int coins,
                          long pieces) {
  public enum Type { DENIED, CHOOSE }

  /** One server the popup offers, with its token and its home, full and rent values. */
  public record ServerChoice(String server, int token, int home, int full, int rent) {

  }

  public void encode(FriendlyByteBuf buf) {
    // Fields go out in the exact order decode reads them; any change must be made on both sides.
    buf.m_130068_(type)
        .m_130070_(target);
    buf.m_130130_(token);
    buf.m_130130_(rentHours);
    buf.m_130070_(hint);
    buf.writeBoolean(noMain);
    buf.m_130130_(servers.size());
    for (ServerChoice s : servers) {
      buf.m_130070_(s.server());
      buf.m_130130_(s.token());
      buf.m_130130_(s.home());
      buf.m_130130_(s.full());
      buf.m_130130_(s.rent());
    }
    buf.m_130130_(coins);
    // Pieces are a long on the wire while coins stay an int.
    buf.m_130103_(pieces);
  }

  public static AccessPopup decode(FriendlyByteBuf buf) {
    Type type = buf.m_130066_(Type.class);
    String target = buf.m_130277_();
    int token = buf.m_130242_();
    int hours = buf.m_130242_();
    String hint = buf.m_130277_();
    boolean noMain = buf.readBoolean();
    int n = buf.m_130242_();
    // The server count comes from the packet and sizes the list before the entries are read.
    List<ServerChoice> servers = new ArrayList<>(n);
    for (int i = 0; i < n; i++)
      servers.add(new ServerChoice(buf.m_130277_(), buf.m_130242_(),
          buf.m_130242_(), buf.m_130242_(), buf.m_130242_()));
    // Coins and pieces are read last, as encode writes them.
    return new AccessPopup(type, target, token, hours, hint, noMain, servers,
        buf.m_130242_(), buf.m_130258_());
  }
}
