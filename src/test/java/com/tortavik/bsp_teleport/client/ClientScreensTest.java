/*
 * Runs end-to-end scenarios through ClientMode. Each test may write a server config into a temp
 * folder, then feeds the client start a script of console commands, screen clicks by coordinate,
 * typed text and key presses. It then searches the printed output and the config files written to
 * disk. Drawn texts appear in the output behind an eight-digit hex prefix, and the assertions
 * match those lines. The click coordinates are tied to the screens' layouts, so moving a widget
 * means updating them here.
 */
package com.tortavik.bsp_teleport.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's screens and HUDs in the start's client mode: what alice clicks reaches the server and takes effect. */
class ClientScreensTest {

    /** The server config of the world the client mode starts, in {@code dir}. */
    private static void serverConfig(Path dir, String toml) throws Exception {
        // The file goes in world/serverconfig of the folder the client mode runs in, and it must
        // exist before run starts the game.
        Files.createDirectories(dir.resolve("world/serverconfig"));
        Files.writeString(dir.resolve("world/serverconfig/bsp_teleport-server.toml"), toml);
    }

    @Test
    void the_bands_more_tab_cycles_the_access_hud_and_chooses_a_main_server_from_the_popup(@TempDir Path dir)
            throws Exception {
        // Access is switched on before the client starts, since the scenario marks a server as
        // needing access and rents it out.
        serverConfig(dir, "[access]\nenabled = true\n");
        // The first two commands make arena need access and rent it to alice for 2 hours, which
        // the access HUD later shows as "arena 2h 0m".
        String out = ClientMode.run(dir, "/bsptp access server arena true", "/bsptp access grant alice server arena rent 2",
                "key key.bsp_teleport.band", "hud", "click 310 16", "click 150 154", "hud", "click 150 137",
                "click 380 73", "click 362 97");
        assertTrue(out.contains("ffd9c9ff arena 2h 0m") && out.contains("[alice] arena is now your main server."), out);
        // The HUD style chosen by cycling is a client setting, so it is saved in the client config
        // file rather than in the world's.
        assertTrue(Files.readString(dir.resolve("config/bsp_teleport-client.toml")).contains("accessHud = \"strip\""));
    }

    @Test
    void an_admin_puts_a_token_on_sale_in_the_admin_panel_and_a_shops_screen_sells_it(@TempDir Path dir) throws Exception {
        serverConfig(dir, "[access]\nenabled = true\n");
        // alice is made an op first, because the token command, the admin panel and placing an
        // access shop each need an admin.
        String out = ClientMode.run(dir, "op alice", "/bsptp access token 1 server arena",
                // the admin panel: the Tokens tab, token I, rent on
                "as alice /bsptp admin", "click 335 16", "click 72 67", "click 90 151", "press escape",
                // a shop: settings, add token I, save, back; then buy it and use it now
                "give alice bsp_teleport:access_shop", "place alice 3 64 0", "look alice 3 64 0", "use alice",
                "click 330 17", "click 105 96", "click 339 17", "click 305 17", "click 147 108", "click 233 147");
        assertTrue(out.contains("[alice] Token I price: Rent for 7d 0h: free\n")
                && out.contains("[alice] Access to arena granted for 7d 0h.\n"), out);
    }

    @Test
    void the_admin_panel_takes_a_whole_item_id_for_a_warps_item_rule_and_a_whole_list_of_worlds(@TempDir Path dir)
            throws Exception {
        // Zero warm-up and cooldown let bob's second /warp move him at once, so its message is
        // printed before the run stops.
        serverConfig(dir, "[access]\nenabled = true\n[teleport]\nwarmupSeconds = 0\ncooldownSeconds = 0\n");
        List<String> lines = new ArrayList<>(List.of("op alice", "walk alice 40 64 40", "as alice /setwarp club",
                // WARPS, club's ACCESS, ITEM, the value box, ADD; then SETTINGS
                "as alice /bsptp admin", "click 230 16", "click 300 42", "click 105 84", "click 80 100",
                "type minecraft:ender_pearl", "click 346 101", "click 182 16"));
        // down to "No /back in worlds", the text box, SET
        for (int i = 0; i < 10; i++) lines.add("scroll 200 100 -1");
        // The worlds are typed as one comma-separated line and saved as a TOML list, as the last
        // assertion reads back. bob logs in only after the item rule is set, so his first /warp
        // meets the rule without a pearl.
        lines.addAll(List.of("click 80 196", "type minecraft:the_nether,minecraft:the_end", "click 346 127",
                "login bob", "as bob /warp club", "give bob minecraft:ender_pearl", "as bob /warp club"));
        String out = ClientMode.run(dir, lines.toArray(String[]::new));
        // Without a pearl the warp is refused with the needed item and its count; once he holds
        // one, the same warp succeeds.
        assertTrue(out.contains("[bob] You need Ender Pearl x1.\n") && out.contains("[bob] Teleported to club.\n"), out);
        assertTrue(Files.readString(dir.resolve("world/serverconfig/bsp_teleport-server.toml"))
                .contains("restrictedWorlds = [\"minecraft:the_nether\", \"minecraft:the_end\"]"));
    }

    @Test
    void an_admin_renames_a_portal_and_labels_its_destination_from_its_screen(@TempDir Path dir) throws Exception {
        // ctrl+a selects the old name so that typing Harbour replaces it. The closing "wait 500"
        // lets the last click take effect before "screen" prints what is drawn.
        String out = ClientMode.run(dir, "op alice", "walk alice 40 64 40", "as alice /setwarp north", "walk alice 0.5 64 0.5",
                "give alice bsp_teleport:portal_core", "place alice 2 64 0", "look alice 2 64 0",
                "as alice /bsptp portal dest add warp north", "use alice", "click 100 55", "press ctrl+a", "type Harbour",
                "click 363 55",
                // the warp's label, typed, kept while the Access tab uses the text box, then SET
                "click 230 89", "type Gate", "click 355 20", "click 200 20", "click 350 90", "wait 500", "screen");
        assertTrue(out.contains("[alice] Portal Harbour updated.\n") && out.contains("ff9aa3b5 Harbour.  Set where")
                && out.contains("ffe6eaf2 Gate\n"), out);
    }

    @Test
    void an_admin_sets_an_access_boards_style_and_size_from_its_screen(@TempDir Path dir) throws Exception {
        // The board is used a second time after saving, so "screen" prints the reopened screen
        // with the stored TILES style and 110% size.
        String out = ClientMode.run(dir, "op alice", "give alice bsp_teleport:access_board", "place alice 2 64 0",
                "look alice 2 64 0", "use alice", "click 190 95", "click 195 119", "click 358 179", "use alice", "screen");
        assertTrue(out.contains("ffb58cff TILES\n") && out.contains("ffffd23a 110%\n"), out);
    }

    @Test
    void a_portal_with_two_destinations_lets_the_walker_choose_then_shows_the_warmup_and_moves_them(@TempDir Path dir)
            throws Exception {
        // 13 frame blocks: a ring 4 wide and 5 high has 2*4 + 2*3 = 14 cells, less the corner the
        // core itself fills.
        List<String> lines = new ArrayList<>(List.of("login bob", "op bob", "walk bob 40 64 40", "as bob /setwarp north",
                "walk bob -40 64 40", "as bob /setwarp south", "walk bob 0.5 64 0.5", "give bob bsp_teleport:portal_core",
                "place bob 2 64 3", "give bob bsp_teleport:portal_frame 13"));
        // the frame: 4 wide and 5 high in the plane z = 3, round the core at its bottom left
        for (int x = 2; x <= 5; x++)
            for (int y = 64; y <= 68; y++)
                if ((x == 2 || x == 5 || y == 64 || y == 68) && !(x == 2 && y == 64))
                    lines.add("place bob " + x + " " + y + " 3");
        // The portal gets two destinations and a 2-second warm-up. "wait 2000" gives the opened
        // portal time before alice walks inside it. The click picks the south warp, and "until"
        // waits for the crossing message before alice's position is printed at south's -40 64 40.
        lines.addAll(List.of("look bob 2 64 3", "as bob /bsptp portal dest add warp north",
                "as bob /bsptp portal dest add warp south", "as bob /bsptp portal warmup 2", "as bob /bsptp portal open",
                "wait 2000", "walk alice 3.5 65 3.5", "wait 500", "screen", "click 344 132", "hud",
                "until Through server-1-1", "pos alice"));
        String out = ClientMode.run(dir, lines.toArray(String[]::new));
        assertTrue(out.contains("ff9aa3b5 Pick where to go.") && out.contains("ff9aa3b5 Going in 2 s")
                && out.contains("[alice pos] minecraft:overworld -40.00 64.00 40.00"), out);
    }
}
