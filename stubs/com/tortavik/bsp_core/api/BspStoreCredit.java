// Stand-in for BSP-Core's store credit: ticket credit per player and use, spent before the bank and refunded by receipt.
package com.tortavik.bsp_core.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BspStoreCredit {

    public enum Use { TELEPORT }

    /** What a charge took: from the ticket and from the bank; refunded at most once. */
    public static final class Receipt {
        private final UUID player;
        private final Use use;
        private final long credit;
        private final long bank;
        private final long creditLeft;
        private boolean refunded;

        Receipt(UUID player, Use use, long credit, long bank, long creditLeft) {
            this.player = player;
            this.use = use;
            this.credit = credit;
            this.bank = bank;
            this.creditLeft = creditLeft;
        }

        public long credit() {
            return credit;
        }

        public long bank() {
            return bank;
        }

        public long creditLeft() {
            return creditLeft;
        }

        public String ticketName() {
            return "Teleport Ticket";
        }

        /** A ticket used up by this charge is gone. */
        public boolean ticketSpent() {
            return credit > 0 && creditLeft == 0;
        }
    }

    private static final Map<String, Long> CREDIT = new ConcurrentHashMap<>();

    private BspStoreCredit() {
    }

    private static String key(UUID player, Use use) {
        return use + ":" + player;
    }

    private static long credit(UUID player, Use use) {
        return CREDIT.getOrDefault(key(player, use), 0L);
    }

    /** The ticket credit and the bank together. */
    public static long spendable(ServerPlayer player, Use use) {
        return credit(player.m_20148_(), use) + BspBank.balance(player.f_8924_, player.m_20148_());
    }

    /** Takes the ticket credit first and the rest from the bank; {@code then} gets the receipt, or null when refused. */
    public static synchronized void charge(ServerPlayer player, long pieces, Use use, String party,
                                           String reason, Consumer<Receipt> then) {
        UUID id = player.m_20148_();
        long credit = credit(id, use);
        long fromCredit = Math.min(credit, pieces);
        long fromBank = pieces - fromCredit;
        Runnable take = () -> {
            CREDIT.put(key(id, use), credit - fromCredit);
            then.accept(new Receipt(id, use, fromCredit, fromBank, credit - fromCredit));
        };
        if (pieces < 0) {
            then.accept(null);
        } else if (fromBank == 0) {
            take.run();
        } else {
            BspBank.charge(player.f_8924_, id, fromBank, party, reason, ok -> {
                if (ok) {
                    take.run();
                } else {
                    then.accept(null);
                }
            });
        }
    }

    /** Gives back the bank's share, and the credit while its ticket is not spent. */
    public static synchronized void refund(MinecraftServer server, Receipt receipt, String reason) {
        if (receipt.refunded) {
            return;
        }
        receipt.refunded = true;
        if (receipt.bank > 0) {
            BspBank.credit(server, receipt.player, receipt.bank, "Store credit", reason, ok -> { });
        }
        if (!receipt.ticketSpent()) {
            CREDIT.merge(key(receipt.player, receipt.use), receipt.credit, Long::sum);
        }
    }

    /** A ticket worth {@code pieces} of credit for the player. */
    public static ItemStack testTicket(ServerPlayer player, long pieces, Use use) {
        CREDIT.merge(key(player.m_20148_(), use), pieces, Long::sum);
        return new ItemStack(Items.f_42516_);
    }
}
