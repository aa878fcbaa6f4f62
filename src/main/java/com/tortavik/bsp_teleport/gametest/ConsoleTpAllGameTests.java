/*
 * Game test for the console side of the network-wide teleport. Two server-side message keys are
 * rendered to English with their arguments filled in. Then sendEveryone, run from the server's own
 * command source with no network present, must return false.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.teleport.AdminActions;
import com.tortavik.bsp_teleport.util.ServerText;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The console can run the network-wide teleports and gets English text.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class ConsoleTpAllGameTests {

    @GameTest(m_177046_ = "empty")
    public static void tpall_to_runs_from_the_console_in_english(GameTestHelper h) {
        final String text = ServerText.msg("admin.sent_everyone", "BSP-Spawn", 3).getString();
        h.m_246336_(text.equals("Sending everyone on the network to BSP-Spawn (3 from this server)."),
                "the console gets the English text: " + text);
        // The arguments are given as server, count, spot, but the text reads spot, server, count.
        // So the key's placeholders pick arguments by number, not by order.
        final String spot = ServerText.msg("admin.sent_everyone_spot", "BSP-Spawn", 0, "100 70 -200").getString();
        h.m_246336_(spot.equals("Sending everyone on the network to 100 70 -200 on BSP-Spawn (0 from this server)."),
                "numbered arguments work: " + spot);

        // Without the network the console is told no and nothing is moved.
        final CommandSourceStack console = h.m_177100_().m_7654_().m_129893_();
        // Target spot 0 64 0 in the overworld on BSP-Spawn; a false result is the only sign the
        // test checks that nothing moved.
        h.m_246336_(!AdminActions.sendEveryone(console, "BSP-Spawn", new AdminActions.Vec("minecraft:overworld", 0, 64, 0)),
                "without the network the console is told no and nothing moves");
        h.m_177412_();
    }
}
