package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.mixin.PlayerListAccessor;
import com.tortavik.bsp_teleport.network.JoinLeaveMessages;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, the template name "empty" is used as given rather than being combined with
 * the class name.
 */
@PrefixGameTestTemplate(false)

@GameTestHolder("bsp_teleport")

public class JoinLeaveGameTests {

    private static final String EMPTY = "empty";

    /** Records every system-chat line the watcher is sent and counts player-info
     * updates, so a login/logout can be replayed with the switch off and on, and
     * the two outcomes compared. */
    private static final class Recording extends ServerGamePacketListenerImpl {
        /**
         * Chat lines in the order they were sent, rendered to plain text with getString.
         */
        final List<String> lines = new ArrayList<>();

        /**
         * Only a count is kept, because the tests just need to know that at least one update
         * arrived.
         */
        int infoUpdates;

        Recording(MinecraftServer server, Connection connection, ServerPlayer player) {
            super(server, connection, player);
        }

        @Override
        public void m_243119_(Packet<?> packet, @Nullable PacketSendListener listener) {
            // Recording happens before the packet is passed on, so the watcher's normal sending
            // still runs for every packet.
            if (packet instanceof ClientboundSystemChatPacket chat) {
                // The test builds its expected join and leave strings with the same getString
                // rendering, so exact matching works.
                lines.add(chat.f_237849_().getString());
            } else if (packet instanceof ClientboundPlayerInfoUpdatePacket) {
                infoUpdates++;
            }
            super.m_243119_(packet, listener);
        }
    }

    /**
     * The tests add the watcher to this list and remove it again, so it receives broadcasts
     * without going through a login.
     */
    private static List<ServerPlayer> writable(PlayerList players) {
        return ((PlayerListAccessor) players).bsp_teleport$players();
    }

    private record Run(List<String> lines, boolean joinSeen, boolean leaveSeen,
            boolean listedDuringLogin, int infoUpdates, int dropped) {}

    /**
     * A watcher connects, then {@code joiner} logs in and is disconnected, with the
     * switch set to {@code suppress}. Returns what the watcher was sent, whether the
     * joiner was listed after login and how many lines were hidden.
     */
    private static Run loginAndLogout(GameTestHelper h, boolean suppress) {
        MinecraftServer server = h.m_177100_().m_7654_();
        PlayerList players = server.m_6846_();
        // The switch is shared server state, so its prior value is kept and put back in the
        // finally block.
        boolean before = TeleportConfig.SUPPRESS_JOIN_LEAVE.get();
        // The hidden-line counter is cumulative across tests, so the run reports the difference
        // from this baseline.
        int droppedBefore = JoinLeaveMessages.dropped();

        ServerPlayer watcher = TestPlayers.newPlayer(h);
        Recording recording = new Recording(server, TestPlayers.connection(), watcher);
        // Replacing the watcher's listener routes every packet sent to the watcher through the
        // Recording.
        watcher.f_8906_ = recording;
        writable(players).add(watcher);

        ServerPlayer joiner = TestPlayers.newPlayer(h);
        String name = joiner.m_36316_().getName();
        // Stays false if the login throws before the lookup.
        boolean listed = false;
        try {
            // The switch is set inside the try so that the finally block restores it even if the
            // login fails.
            TeleportConfig.SUPPRESS_JOIN_LEAVE.set(suppress);
            players.m_11261_(TestPlayers.connection(), joiner);
            // The name lookup must return this exact instance, not merely some player.
            listed = players.m_11255_(name) == joiner;
            // The disconnect goes through the joiner's own listener, which is the path that
            // produces the leave line.
            joiner.f_8906_.m_7026_(Component.m_237113_("test over"));
        } finally {
            TeleportConfig.SUPPRESS_JOIN_LEAVE.set(before);
            writable(players).remove(watcher);
            // The joiner is removed only if it is still listed, for example when the disconnect
            // above threw, so no leftover player reaches later tests.
            if (players.m_11255_(name) != null) {
                players.m_11286_(joiner);
            }
        }

        // The expected lines use the same translation keys the server uses for joins and leaves,
        // with the joiner's name filled in.
        String joined = Component.m_237110_("multiplayer.player.joined", name).getString();
        String left = Component.m_237110_("multiplayer.player.left", name).getString();
        // A copy, so the Run does not share the listener's mutable list.
        List<String> lines = List.copyOf(recording.lines);
        return new Run(
                lines,
                lines.contains(joined),
                lines.contains(left),
                listed,
                recording.infoUpdates,
                JoinLeaveMessages.dropped() - droppedBefore);
    }

    /**
     * Turns a runtime exception thrown by the body into a test failure that
     * carries the exception and its first stack frames.
     */
    private static void guarded(GameTestHelper h, Runnable body) {
        try {
            body.run();
        } catch (RuntimeException e) {
            StringBuilder sb = new StringBuilder(e.toString());
            StackTraceElement[] trace = e.getStackTrace();
            // At most eight frames: a 20-frame trace gives eight, a 3-frame trace gives three.
            for (int i = 0; i < Math.min(8, trace.length); i++) {
                sb.append(" | ").append(trace[i]);
            }
            h.m_177284_(sb.toString());
        }
    }

    /** The control: with the switch off, both lines reach the watcher and nothing is hidden. */
    @GameTest(m_177046_ = EMPTY)
    public void switch_off_keeps_vanilla_join_and_leave_lines(GameTestHelper h) {
        guarded(h, () -> {
            Run run = loginAndLogout(h, false);
            if (!run.joinSeen()) {
                h.m_177284_("with the switch off the join line should reach other players; got "
                        + run.lines());
            }
            if (!run.leaveSeen()) {
                h.m_177284_("with the switch off the leave line should reach other players; got "
                        + run.lines());
            }
            // Any nonzero difference means something was hidden while the switch was off.
            if (run.dropped() != 0) {
                h.m_177284_("nothing should be hidden with the switch off, hid " + run.dropped());
            }
            if (!run.listedDuringLogin()) {
                h.m_177284_("the player should be in the player list after login");
            }
            h.m_177412_();
        });
    }

    /** With the switch on neither the join nor the leave line reaches the watcher,
     * exactly those two are hidden, the player is still listed and the watcher
     * still gets the player-info update. */
    @GameTest(m_177046_ = EMPTY)
    public void switch_on_hides_join_and_leave_lines_only(GameTestHelper h) {
        guarded(h, () -> {
            Run run = loginAndLogout(h, true);
            if (run.joinSeen()) {
                h.m_177284_("the join line went out although the switch is on: " + run.lines());
            }
            if (run.leaveSeen()) {
                h.m_177284_("the leave line went out although the switch is on: " + run.lines());
            }
            // Exactly two, one join and one leave; three or more would mean some other line was
            // hidden as well.
            if (run.dropped() != 2) {
                h.m_177284_("expected exactly the join and the leave line hidden, hid " + run.dropped());
            }
            if (!run.listedDuringLogin()) {
                h.m_177284_("the player should still be in the player list after login");
            }
            // A count above zero shows the login still announced the player to the watcher while
            // only its chat line was withheld.
            if (run.infoUpdates() == 0) {
                h.m_177284_("the watcher should still receive the player-info update on login");
            }
            h.m_177412_();
        });
    }

    /** Between {@code begin} and {@code end} only the join line is hidden: a welcome
     * line still goes out, and a leave line sent after {@code end} does too. */
    @GameTest(m_177046_ = EMPTY)
    public void switch_on_passes_other_lines_during_login(GameTestHelper h) {
        guarded(h, () -> {
            MinecraftServer server = h.m_177100_().m_7654_();
            boolean before = TeleportConfig.SUPPRESS_JOIN_LEAVE.get();

            ServerPlayer watcher = TestPlayers.newPlayer(h);
            Recording recording = new Recording(server, TestPlayers.connection(), watcher);
            watcher.f_8906_ = recording;
            writable(server.m_6846_()).add(watcher);

            // A mock player is enough here, because there is no real login, only the begin/end
            // window.
            ServerPlayer joiner = TestPlayers.mockServerPlayer(h);
            try {
                TeleportConfig.SUPPRESS_JOIN_LEAVE.set(true);
                // From begin until end, a join line for this player is expected to be withheld.
                JoinLeaveMessages.begin(joiner);
                server.m_6846_().m_240416_(
                        Component.m_237113_("Welcome, " + joiner.m_36316_().getName() + "!"), false);
                server.m_6846_().m_240416_(
                        Component.m_237110_("multiplayer.player.joined", joiner.m_36316_().getName()), false);
                // Once the window is closed, the leave line below goes out even though the switch
                // is still on.
                JoinLeaveMessages.end();
                server.m_6846_().m_240416_(
                        Component.m_237110_("multiplayer.player.left", joiner.m_36316_().getName()), false);
            } finally {
                TeleportConfig.SUPPRESS_JOIN_LEAVE.set(before);
                writable(server.m_6846_()).remove(watcher);
            }

            // The check depends on order as well as count: the welcome line must come first and
            // the leave line second, and the leave check relies on the English text ending in
            // "left the game".
            if (recording.lines.size() != 2
                    || !recording.lines.get(0).startsWith("Welcome, ")
                    || !recording.lines.get(1).endsWith("left the game")) {
                h.m_177284_("expected the welcome line and the out-of-window line only, got "
                        + recording.lines);
            }
            h.m_177412_();
        });
    }
}
