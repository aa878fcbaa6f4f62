package com.tortavik.bsp_teleport.gametest;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.compat.BspInventorySync;
import com.tortavik.bsp_teleport.teleport.TeleportService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The departure order guarded end to end: TeleportService holds the cross-server Connect until
 * departures finish; bsp_inventorysync must hear beginTransfer after BSP-Core and before the
 * Connect leaves, and cancelTransfer must reach it — and its absence does not stop a departure.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class InventorySyncGameTests {
    private static final String EMPTY = "empty";
    private static final String TARGET = "BSP-Target";

    /** A test player whose connection records the proxy-channel Connects instead of sending them. */
    private static ServerPlayer recordingPlayer(GameTestHelper h, List<String> steps) {
        ServerPlayer player = TestPlayers.newPlayer(h);
        // Replaces the player's connection with one whose packet method only records.
        player.f_8906_ = new ServerGamePacketListenerImpl(h.m_177100_().m_7654_(),
                TestPlayers.connection(), player) {
            @Override
            public void m_9829_(Packet<?> packet) {
                if (packet instanceof ClientboundCustomPayloadPacket payload
                        && payload.m_132042_().toString().equals("bungeecord:main")) {
                    FriendlyByteBuf data = payload.m_132045_();
                    byte[] bytes = new byte[data.readableBytes()];
                    // Copies the bytes without moving the buffer's reader index. The payload is
                    // then read as two UTF strings: the subchannel, lower-cased, then the server
                    // name.
                    data.getBytes(data.readerIndex(), bytes);
                    ByteArrayDataInput in = ByteStreams.newDataInput(bytes);
                    steps.add(in.readUTF().toLowerCase() + " " + in.readUTF());
                }
            }
        };
        return player;
    }

    @GameTest(m_177046_ = EMPTY)
    public static void without_inventory_sync_the_adapter_is_absent_and_a_departure_still_goes(GameTestHelper h) {
        // This run must not have the real mod loaded, or the absent path cannot be tested.
        if (ModList.get().isLoaded("bsp_inventorysync")) {
            h.m_177284_("this test expects a dev run without bsp_inventorysync");
            return;
        }
        if (BspInventorySync.isPresent()) {
            h.m_177284_("the adapter should report itself absent");
            return;
        }
        List<String> steps = new ArrayList<>();
        ServerPlayer player = recordingPlayer(h, steps);
        try {
            // With the adapter absent, both calls must return false and do nothing.
            if (BspInventorySync.beginTransfer(player, TARGET) || BspInventorySync.cancelTransfer(player)) {
                h.m_177284_("an absent mod must answer false");
                return;
            }
            // The departure is held first and goes out once departures finish.
            if (!TeleportService.INSTANCE.sendToServer(player, TARGET)) {
                h.m_177284_("the departure was refused");
                return;
            }
            // sendToServer queues the departure. Nothing is recorded until finishDepartures
            // releases it.
            if (!TeleportService.isDeparting(player) || !steps.isEmpty()) {
                h.m_177284_("the departure should be held first, got " + steps);
                return;
            }
            TeleportService.finishDepartures();
            if (!BspCore.isTransferring(player.m_20148_())) {
                h.m_177284_("BSP-Core was not told");
                return;
            }
            // Exactly one Connect goes out, to the target, with no extra messages.
            if (!steps.equals(List.of("connect " + TARGET))) {
                h.m_177284_("expected one Connect to " + TARGET + ", got " + steps);
                return;
            }
        } finally {
            // Ends BSP-Core's transfer for this player, so later tests see no transfer in
            // progress.
            BspCore.endTransfer(player);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void inventory_sync_is_told_after_bsp_core_and_before_the_connect(GameTestHelper h) {
        // resolve returns null when the named class is accepted, or a message saying why it was
        // refused.
        String failure = BspInventorySync.resolve(FakeInventorySyncApi.class.getName());
        if (failure != null) {
            // Undoes a partial lookup, so the first test still finds the adapter absent.
            BspInventorySync.clear();
            h.m_177284_("the lookup refused the stand-in: " + failure);
            return;
        }
        FakeInventorySyncApi.reset();
        ServerPlayer player = recordingPlayer(h, FakeInventorySyncApi.STEPS);
        try {
            TeleportService.INSTANCE.sendToServer(player, TARGET);
            TeleportService.finishDepartures();
            List<String> expected = List.of("inventory " + TARGET + " core=true", "connect " + TARGET);
            if (!FakeInventorySyncApi.STEPS.equals(expected)) {
                h.m_177284_("expected " + expected + ", got " + FakeInventorySyncApi.STEPS);
                return;
            }
            // The cancel must return true and add "cancel" as the third entry, after the Connect.
            if (!BspInventorySync.cancelTransfer(player)
                    || !FakeInventorySyncApi.STEPS.get(2).equals("cancel")) {
                h.m_177284_("cancelTransfer did not reach the stand-in");
                return;
            }

            // A failing adapter must not stop the Connect from leaving.
            BspCore.endTransfer(player);
            FakeInventorySyncApi.reset();
            FakeInventorySyncApi.throwOnBegin = true;
            TeleportService.INSTANCE.sendToServer(player, TARGET);
            TeleportService.finishDepartures();
            // When beginTransfer throws, only the Connect is recorded, so the departure still
            // goes.
            if (!FakeInventorySyncApi.STEPS.equals(List.of("connect " + TARGET))) {
                h.m_177284_("a throwing beginTransfer must not stop the Connect, got " + FakeInventorySyncApi.STEPS);
                return;
            }
        } finally {
            BspInventorySync.clear();
            FakeInventorySyncApi.reset();
            BspCore.endTransfer(player);
        }
        h.m_177412_();
    }
}
