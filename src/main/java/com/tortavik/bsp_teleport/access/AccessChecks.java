package com.tortavik.bsp_teleport.access;

import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.perm.Permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Judges a destination's access rules against a player, and settles the cost.
 *
 * <p>Rules are cumulative: all of them must pass. The priced rules (coins, teleport pieces) add up
 * across rules and each sum is checked against its own balance. When a move fails after it was paid,
 * {@link #refund} gives back what was taken.
 */
public final class AccessChecks {

  /** What a destination demands, checked but not yet taken. {@code coins} and {@code pieces} are the
   *  summed priced rules. {@code consumed} holds the ITEM rules whose items are used up when the
   *  charge goes through. */
  public record Result(@Nullable Component refusal, int coins, int pieces,
                       List<AccessRule> consumed) {
    public boolean ok() {
      return refusal == null;
    }
  }

  private AccessChecks() {
  }

  /**
   * Judge the rules in order; the first one that fails gives the refusal. COINS and PIECES amounts
   * add up across rules and each sum must be on hand. Admins and destinations without rules always
   * pass.
   *
   * <p>{@code what} and {@code target} name the destination a TOKEN rule is checked against: the
   * player needs a matching grant, otherwise {@link AccessService#deny} takes over and the refusal
   * is an empty line.
   */
  public static Result evaluate(ServerPlayer player, List<AccessRule> rules,
                                AccessGrant.Kind what, String target) {
    // Admins and destinations without rules pass at zero cost, so a later charge takes nothing.
    if (rules.isEmpty() || Permissions.isAdmin(player)) {
      return new Result(null, 0, 0, List.of());
    }
    int coins = 0;
    int pieces = 0;
    List<AccessRule> consumed = new ArrayList<>();
    // Rules are judged in stored order and the first failure returns at once, so later rules are
    // never looked at and nothing is summed for them.
    for (AccessRule r : rules) switch (r.kind()) {
      case RANK -> {
        if (!Permissions.has(player, "group." + r.value()))
          return new Result(msg("access.rule_rank", r.value()), 0, 0, List.of());
      }
      case NODE -> {
        if (!Permissions.has(player, r.value()))
          return new Result(msg("access.rule_node", r.value()), 0, 0, List.of());
      }
      case ITEM -> {
        Item item = itemOf(r.value());
        // A count below 1 still asks for one item, the same floor describe and missingItem use.
        int n = Math.max(1, r.count());
        if (item == null || held(player, item) < n)
          return new Result(msg("access.rule_item", item == null ? r.value() : new ItemStack(item).m_41786_().getString(), n), 0, 0, List.of());
        // Items are only noted here; nothing leaves the hands until charge has paid the pieces.
        if (r.consume()) consumed.add(r);
      }
      case COINS -> {
        // The running total is checked after each rule. With COINS rules of 30 and 50, the second
        // check asks for 80 on hand, not 50.
        coins = sum(coins, r.count());
        if (BspCore.coins(player) < coins)
          return new Result(msg("access.rule_coins", coins), 0, 0, List.of());
      }
      case PIECES -> {
        pieces = sum(pieces, r.count());
        if (BspCore.teleportPieces(player) < pieces)
          return new Result(msg("access.rule_pieces", BspCore.piecesText(pieces)), 0, 0, List.of());
      }
      case TIME -> {
        Component closed = closedLine(r, OpenHours.now());
        if (closed != null) return new Result(closed, 0, 0, List.of());
      }
      // A TOKEN failure leaves the reply to deny; the empty refusal still makes ok() false but
      // gives no text of its own.
      case TOKEN -> {
        if (!AccessService.enabled()
            || !AccessRules.has(AccessService.grantsOf(player.f_8924_, player.m_20148_()), what, target,
                System.currentTimeMillis())) {
          AccessService.deny(player, what, target);
          return new Result(Component.m_237119_(), 0, 0, List.of());
        }
      }
    }
    // Only priced sums and consumable ITEM rules reach the charge; nothing has been taken yet.
    return new Result(null, coins, pieces, consumed);
  }

  /**
   * The line the player reads while a TIME rule keeps the place closed, naming when it next opens,
   * or null while it is open.
   */
  @Nullable
  static Component closedLine(AccessRule rule, int minute) {
    OpenHours hours = rule.hours();
    // A missing or unparsable schedule counts as open, so a broken TIME value never shuts a place.
    if (hours == null || hours.isOpen(minute)) return null;
    return msg("access.rule_time", OpenHours.hhmm(hours.nextOpen(minute)),
        OpenHours.zone().getId());
  }

  /**
   * Why a place is closed to this player right now, read from a destination's TIME rules, or null
   * while it is open. Admins are never shut out.
   */
  @Nullable
  public static Component closedNow(ServerPlayer player, List<AccessRule> rules) {
    if (Permissions.isAdmin(player)) return null;
    int now = OpenHours.now();
    for (AccessRule r : rules) {
      // Only TIME rules can close a place here; the first closed one gives the line.
      Component closed = r.kind() == AccessRule.Kind.TIME ? closedLine(r, now) : null;
      if (closed != null) return closed;
    }
    return null;
  }

  /**
   * When a place opens: {@code -1} no hours, {@code -2} open right now, or the minute of the day it
   * next opens at.
   */
  public static int opensAt(List<AccessRule> rules) {
    int now = OpenHours.now();
    for (AccessRule r : rules) {
      OpenHours hours = r.hours();
      // Only the first rule with hours is read; add merges every new TIME rule into an existing
      // one.
      if (hours != null) return hours.isOpen(now) ? -2 : hours.nextOpen(now);
    }
    return -1;
  }

  /** Settle the summed costs of {@code result} plus {@code extraCoins} and {@code extraPieces}.
   *  Calls {@code then} with what was taken, or with null when nothing was taken.
   *
   *  <p>Consumed items are checked again once the pieces are paid and only taken when everything
   *  else went through; otherwise the pieces are refunded. */
  public static void charge(ServerPlayer player, Result result, int extraCoins, int extraPieces,
                            String reason, Consumer<Paid> then) {
    // Saturating sums keep a huge extra cost from wrapping negative and skipping the balance
    // checks.
    int coins = sum(result.coins(), extraCoins);
    int pieces = sum(result.pieces(), extraPieces);
    // Coins are only checked here; they are taken inside the callback after the pieces went
    // through.
    if (coins > 0 && BspCore.coins(player) < coins) {
      player.m_5661_(msg("access.rule_coins", coins), false);
      then.accept(null);
      return;
    }
    // Both balances are checked before anything is taken.
    if (pieces > 0 && BspCore.teleportPieces(player) < pieces) {
      player.m_5661_(msg("access.rule_pieces", BspCore.piecesText(pieces)), false);
      then.accept(null);
      return;
    }
    // The pieces are paid first and the rest happens in the callback; a null payment means nothing
    // was taken.
    BspCore.payTeleportPieces(player, pieces, reason, payment -> {
      if (payment == null) {
        player.m_5661_(
            msg("access.bank_refused", BspCore.piecesText(pieces)), false);
        then.accept(null);
        return;
      }
      // A player who left, was removed or died gets an empty (silent) refusal; otherwise the
      // consumed items must still be held.
      Component missing = !player.m_9232_() && !player.m_213877_() && !player.m_21224_()
          ? missingItem(player, result) : Component.m_237119_();
      // Coins go only after the items still check out; if paying them fails, the pieces already
      // paid are refunded below.
      if (missing == null && coins > 0 && !BspCore.pay(player, coins))
        missing = msg("access.rule_coins", coins);
      if (missing != null) {
        BspCore.refundTeleportPieces(player.f_8924_, player.m_20148_(), payment,
            reason + " (not moved)");
        // An empty refusal stays silent; the player is not told anything.
        if (!missing.getString().isEmpty())
          player.m_5661_(missing, false);
        then.accept(null);
        return;
      }
      // Items are taken last, so no refusal path ever has to give items back.
      List<ItemStack> taken = new ArrayList<>();
      for (AccessRule r : result.consumed()) {
        Item item = itemOf(r.value());
        if (item != null) taken.addAll(take(player, item, Math.max(1, r.count())));
      }
      if (coins > 0)
        player.m_5661_(msg("access.rule_paid", coins), false);
      if (pieces > 0)
        player.m_5661_(paidLine(payment), false);
      // A payment without a receipt is dropped, which makes refund send those pieces straight to
      // the bank.
      then.accept(new Paid(player.m_20148_(), reason, coins, pieces, taken,
          payment.receipt() == null ? null : payment));
    });
  }

  /** The line telling the player how the pieces were paid: from the bank, from a ticket's credit, or
   *  split between both, and whether the ticket is spent. */
  static Component paidLine(BspCore.Payment p) {
    // Without ticket credit the whole amount came from the bank.
    if (p.credit() <= 0)
      return msg("access.rule_paid_pieces", BspCore.piecesText(p.bank()));
    String credit = BspCore.piecesText(p.credit());
    String left = BspCore.piecesText(p.creditLeft());
    if (p.bank() <= 0)
      return p.ticketSpent() ? msg("access.paid_credit_spent", credit, p.ticketName())
          : msg("access.paid_credit", credit, p.ticketName(), left);
    String bank = BspCore.piecesText(p.bank());
    return p.ticketSpent() ? msg("access.paid_split_spent", credit, p.ticketName(), bank)
        : msg("access.paid_split", credit, p.ticketName(), left, bank);
  }

  /** What a charge took, so a failed move can give it back. {@code payment} is kept only when it
   *  carries a receipt. */
  public record Paid(UUID player, String reason, int coins, int pieces,
                     List<ItemStack> items,
                     @Nullable BspCore.Payment payment) {
    public Paid(UUID player, String reason, int coins, int pieces, List<ItemStack> items) {
      this(player, reason, coins, pieces, items, null);
    }

    public boolean nothing() {
      return coins <= 0 && pieces <= 0 && items.isEmpty();
    }

    /** This fund with {@code more} coins added. */
    public Paid plusCoins(int more) {
      return new Paid(player, reason, sum(coins, more), pieces, items, payment);
    }
  }

  /**
   * Give back what a charge took when the move did not happen. A player still here gets coins and
   * items directly; for one who is gone the coins go to the bank as pieces and the items are kept
   * until their next login. Does nothing for an empty fund.
   */
  public static void refund(MinecraftServer server, @Nullable Paid paid,
                            @Nullable ServerPlayer online) {
    if (paid == null || paid.nothing()) return;
    // The reason carries the same suffix as the refund inside charge.
    String reason = paid.reason() + " (not moved)";
    // With a receipt the pieces go back through it; only funds without one are deposited directly.
    boolean byReceipt = paid.payment() != null && paid.payment().receipt() != null;
    // Pieces paid under a receipt go back through it, so they are kept out of the bank sum to
    // avoid paying them back twice.
    long toBank = byReceipt ? 0 : paid.pieces();
    boolean here = online != null && !online.m_9232_() && !online.m_213877_();
    if (here) {
      BspCore.giveCoins(online, paid.coins());
      for (ItemStack s : paid.items()) give(online, s.m_41777_());
      online.m_5661_(msg("access.refunded"), false);
    } else {
      // A player who is gone cannot take coins, so they are turned into pieces and added to the
      // bank refund.
      toBank += BspCore.coinsAsPieces(paid.coins());
      if (!paid.items().isEmpty())
        OWED.computeIfAbsent(paid.player(), k -> new ArrayList<>()).addAll(paid.items());
    }
    if (byReceipt) BspCore.refundTeleportPieces(server, paid.player(), paid.payment(), reason);
    // toBank may be 0 here, for example when all pieces went back by receipt and the player was
    // online.
    BspCore.refundPieces(server, paid.player(), toBank, reason);
    BSPTeleport.LOGGER.info("Gave back what {} paid for '{}', the move did not happen:"
            + " {} pieces, {} coins{}, {} item stacks{}", paid.player(), paid.reason(),
        paid.pieces(), paid.coins(), here ? "" : " (as pieces, player gone)", paid.items().size(),
        !here && !paid.items().isEmpty() ? " (kept for their next login here)" : "");
  }

  // Items taken from players who had left when their move failed, held in memory until they log in.
  private static final Map<UUID, List<ItemStack>> OWED = new HashMap<>();

  /** Drop the items owed to one player. */
  public static void forgetOwed(UUID id) {
    OWED.remove(id);
  }

  /** Drop all owed items. */
  public static void forgetAllOwed() {
    OWED.clear();
  }

  /** Hand a returning player the items owed to them. */
  public static void giveOwed(ServerPlayer player) {
    // Removing first hands the owed items out once, even if giveOwed runs again.
    List<ItemStack> owed = OWED.remove(player.m_20148_());
    if (owed != null) {
      owed.forEach(s -> give(player, s.m_41777_()));
      player.m_5661_(msg("access.refunded"), false);
    }
  }

  private static void give(ServerPlayer player, ItemStack stack) {
    // Whatever the inventory will not take is dropped at the player, so nothing owed is lost.
    if (!player.m_150109_().m_36054_(stack) && !stack.m_41619_()) player.m_36176_(stack, false);
  }

  /** Saturating sum of the non-negative parts: a count near Integer.MAX_VALUE must not wrap the sum
   *  negative (which would pass the balance check). */
  public static int sum(int a, int b) {
    // Negative parts count as 0 and the total stops at Integer.MAX_VALUE: sum(-3, 4) is 4, and
    // sum(Integer.MAX_VALUE, 5) is Integer.MAX_VALUE.
    return (int) Math.min((long) Integer.MAX_VALUE, (long) Math.max(0, a) + Math.max(0, b));
  }

  /** The refusal for the first consumed ITEM rule the player no longer holds enough for, or null
   *  when all are met. */
  @Nullable
  private static Component missingItem(ServerPlayer player, Result result) {
    for (AccessRule r : result.consumed()) {
      Item item = itemOf(r.value());
      int n = Math.max(1, r.count());
      if (item == null || held(player, item) < n)
        return msg("access.rule_item", item == null ? r.value() : new ItemStack(item).m_41786_().getString(), n);
    }
    return null;
  }

  @Nullable
  public static Item itemOf(String id) {
    ResourceLocation key = ResourceLocation.m_135820_(id);
    Item item = key == null ? null : ForgeRegistries.ITEMS.getValue(key);
    // An unknown id resolves to the registry's default item; it is treated as no item so the rule
    // fails.
    return item == null || item == Items.f_41852_ ? null : item;
  }

  /** How many of an item the player holds in both hands. */
  private static int held(ServerPlayer player, Item item) {
    int n = 0;
    // Only the two hands count, not the rest of the inventory.
    for (ItemStack s : new ItemStack[] {player.m_21205_(), player.m_21206_()})
      if (s.m_150930_(item)) n += s.m_41613_();
    return n;
  }

  /** Take up to {@code count} of an item from the player's hands, main hand first. Returns the
   *  stacks taken so a failed move can give them back, see {@link Paid}. */
  private static List<ItemStack> take(ServerPlayer player, Item item, int count) {
    List<ItemStack> taken = new ArrayList<>();
    for (ItemStack s : new ItemStack[] {player.m_21205_(), player.m_21206_()}) {
      if (count > 0 && s.m_150930_(item)) {
        int amount = Math.min(count, s.m_41613_());
        // The split part is kept for a refund before the held stack shrinks; count never drops
        // below 0, so stacks with more are not touched.
        taken.add(s.m_255036_(amount));
        s.m_41774_(amount);
        count -= amount;
      }
    }
    return taken;
  }

  private static Component msg(String key, Object... args) {
    // Every message key gets this prefix, so "access.refunded" becomes
    // "message.bsp_teleport.access.refunded".
    return Component.m_237110_("message.bsp_teleport." + key, args);
  }
}
