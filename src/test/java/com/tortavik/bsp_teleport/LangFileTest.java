/*
 * Scans every Java source under the mod's package for translation keys and checks that each has
 * English text. Keys are gathered from string literals that are full or relative keys, from
 * message helpers called with a bare word, and from prefixes that each BUILT row expands with
 * words read out of one source file. A literal prefix with no BUILT row fails the first assertion,
 * and a key missing from en_us.json fails the second.
 */
package com.tortavik.bsp_teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every translation key that the mod's sources name, or build from a prefix, has English text. */
class LangFileTest {

    /**
     * This path is resolved against the working directory, as is the lang file path below, so the
     * test expects to run from the project root.
     */
    private static final Path SRC = Path.of("src/main/java/com/tortavik/bsp_teleport");
    private static final String MSG = "message.bsp_teleport.";
    /**
     * Matches one double-quoted literal on a single line, allowing escapes such as \" inside it;
     * group 1 is the text between the quotes.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\\\n]|\\\\.)*)\"");
    private static final Pattern FULL = Pattern.compile("(message|screen|block|item|itemGroup|key|multiplayer)\\.[\\w.]+");
    /** A key given without the message.bsp_teleport. prefix that the tell/fail/msg helpers add. */
    private static final Pattern RELATIVE = Pattern.compile(
            "(access|admin|ally|back|home|networkspawn|portal|request|rtp|shop|spawn|team|tpnow|warp)\\.[a-z_.]+");
    /**
     * Matches a helper call whose first quoted argument is a bare word, so fail(source, "no_home")
     * adds message.bsp_teleport.no_home. The lazy [^;"{}]* keeps the match from crossing into
     * another statement or block.
     */
    private static final Pattern TOLD = Pattern.compile("\\b(?:tell|fail|refuse|cancel)\\([^;\"{}]*?\"([a-z_]+)\"");

    /** Keys built at run time: the prefix, the file the rest comes from, and where in it (null: the list
     *  written just before the prefix). A number N stands for 1..N. */
    private static final String[][] BUILT = {
        {"message.bsp_teleport.portal.status.", "portal/PortalStatus.java", "enum PortalStatus \\{([^;]*)"},
        {"message.bsp_teleport.portal.", "block/PortalCoreBlockEntity.java", "lit\\(\\) \\? (\"\\w+\" : \"\\w+\")"},
        {"message.bsp_teleport.access.tier_", "access/AccessGrant.java", "enum Tier \\{([^}]*)"},
        {"screen.bsp_teleport.offer.need_", "access/AccessGrant.java", "enum Kind \\{([^}]*)"},
        {"screen.bsp_teleport.shop.tab.", "shop/ShopTab.java", "enum ShopTab \\{([^;]*)"},
        {"screen.bsp_teleport.portal.tab.", "client/PortalScreen.java", "enum Tab \\{([^}]*)"},
        {"screen.bsp_teleport.admin.tab.", "client/AdminScreen.java", "enum Tab \\{([^}]*)"},
        {"screen.bsp_teleport.band.tab.", "client/BandScreen.java", "enum Tab \\{([^}]*)"},
        {"screen.bsp_teleport.admin.kind.", "client/AdminScreen.java", "new Target\\(\"(\\w+)\""},
        {"screen.bsp_teleport.admin.setting.", "admin/AdminService.java", "new Entry\\(\"(\\w+)\""},
        {"screen.bsp_teleport.band.hud_", "ClientConfig.java", "HUDS = new String\\[\\]\\{([^}]*)"},
        {"screen.bsp_teleport.band.map_side.", "client/MapView.java", "SIDE = \\{([^}]*)"},
        {"screen.bsp_teleport.band.map_side_short.", "client/MapView.java", "SIDE = \\{([^}]*)"},
        {"screen.bsp_teleport.portal.kind.", "client/PortalScreen.java", null},
        {"screen.bsp_teleport.portal.mode.", "client/PortalScreen.java", null},
        {"screen.bsp_teleport.portal.rule.", "client/PortalScreen.java", null},
        {"screen.bsp_teleport.board.style.", "client/AccessBoardScreen.java", null},
        {"block.bsp_teleport.", "registry/ModBlocks.java", "BLOCKS\\.register\\(\"(\\w+)\""},
        {"item.bsp_teleport.", "registry/ModItems.java", "ITEMS\\.register\\(\"(\\w+)\", \\(\\) -> new (?!PortalBlockItem)"},
        {"item.bsp_teleport.access_token_", "registry/ModItems.java", "ACCESS_TOKENS = new RegistryObject\\[(\\d+)\\]"},
    };

    @Test
    void everyKeyTheSourcesNameHasEnglishText() throws IOException {
        Set<String> named = new TreeSet<>(), prefixes = new TreeSet<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(SRC)) {
            files = walk.filter(p -> p.toString().endsWith(".java")).toList();
        }
        for (Path file : files) {
            String src = Files.readString(file);
            for (Matcher m = LITERAL.matcher(src); m.find(); ) {
                String s = m.group(1);
                // A full key that ends in "." or "_" is only the start of a key joined at run
                // time, so it goes to prefixes, and a BUILT row has to clear it.
                if (FULL.matcher(s).matches()) (s.endsWith(".") || s.endsWith("_") ? prefixes : named).add(s);
                else if (RELATIVE.matcher(s).matches()) named.add(MSG + s);
            }
            for (Matcher m = TOLD.matcher(src); m.find(); ) named.add(MSG + m.group(1));
        }
        for (String[] b : BUILT) {
            prefixes.remove(b[0]);
            // Comments are stripped first, so that words inside them are not taken as key parts.
            String src = Files.readString(SRC.resolve(b[1])).replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*", "");
            // With no pattern given, the default finds a brace list followed by the quoted prefix
            // with no quote in between. For example, {"a", "b"} followed by
            // "screen.bsp_teleport.portal.kind." gives the keys kind.a and kind.b.
            Matcher m = Pattern.compile(b[2] != null ? b[2]
                    : "\\{([^{}]*)\\}[^\"]*\"" + Pattern.quote(b[0]) + "\"").matcher(src);
            // If the pattern matches nothing, a marker naming the file is added, so the last
            // assertion fails instead of the row quietly checking nothing.
            if (!m.find()) {
                named.add(b[0] + " (nothing found in " + b[1] + ")");
                continue;
            }
            do {
                for (String w : m.group(1).split("\\W+")) {
                    // A number N expands to the suffixes 1..N, so an array of size 3 gives
                    // access_token_1 to access_token_3. An all-caps constant such as ONE_WAY
                    // becomes one_way. Splitting on \W+ keeps underscores and yields an empty word
                    // before a leading quote, which is skipped.
                    if (w.matches("\\d+")) for (int i = 1; i <= Integer.parseInt(w); i++) named.add(b[0] + i);
                    else if (!w.isEmpty()) named.add(b[0] + (w.equals(w.toUpperCase()) ? w.toLowerCase() : w));
                }
            } while (m.find());
        }
        // The helpers' own prefixes; any other prefix needs a row above.
        prefixes.removeAll(Set.of("message.", MSG));
        assertEquals(Set.of(), prefixes, "keys built from these prefixes are not checked");

        // Removes every key the lang file defines; anything left is either a key with no text or a
        // marker from a row that found nothing.
        named.removeAll(JsonParser.parseString(Files.readString(
                Path.of("src/main/resources/assets/bsp_teleport/lang/en_us.json"))).getAsJsonObject().keySet());
        assertEquals(Set.of(), named, "keys with no English text");
    }
}
