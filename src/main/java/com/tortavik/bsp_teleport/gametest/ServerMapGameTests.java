/*
 * Exercises the server-side map build and its packet. Each test hands MapService.build a mock
 * player, a list of grid worlds with their side links, and saved portal rows, then checks the
 * MapData it returns: grid size and cell positions, crossings, bridges and stubs, servers floating
 * off the grid, and what is left out. The first test changes two map config values and saves two
 * warps, then puts all four back in a finally block so later tests see the server as it was. The
 * other two change no shared state.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.data.PortalRow;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.map.MapData;
import com.tortavik.bsp_teleport.map.MapLayout;
import com.tortavik.bsp_teleport.map.MapService;
import com.tortavik.bsp_teleport.portal.PortalDestination;

import io.netty.buffer.Unpooled;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The map's network bits: the server-side {@code MapService.build} against the authored
 *  grid, and the {@link MapData} packet round trip. */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class ServerMapGameTests {

    /**
     * Name of the structure template each test runs in; with prefixing off it is used as given,
     * not joined to the class name.
     */
    private static final String EMPTY = "empty";

    /** Side, target server, target side, repeated. */
    private static Map<MapLayout.Side, MapLayout.Link> links(Object... triples) {
        // An EnumMap keeps one link per side, so naming a side twice keeps only the last triple.
        // Arguments must come in threes of Side, String, Side, or a cast or the index at i + 2
        // throws.
        Map<MapLayout.Side, MapLayout.Link> out = new EnumMap<>(MapLayout.Side.class);
        for (int i = 0; i < triples.length; i += 3) {
            out.put((MapLayout.Side) triples[i], new MapLayout.Link((String) triples[i + 1], (MapLayout.Side) triples[i + 2]));
        }
        return out;
    }

    /** A saved portal row on {@code server}, the fields the map reads: who it leads to. */
    private static PortalRow portal(String server, PortalDestination to) {
        // The id is built from the server, the dimension and block 1, 64, 1, so two rows made for
        // the same server share an id. The map reads only the server and the one destination in
        // the list; the other fields are fixed values.
        return new PortalRow(PortalRow.idOf(server, "minecraft:overworld", 1, 64, 1), server,
                "minecraft:overworld", 1, 64, 1, "Event Gate", List.of(to),
                false, null, true, "", "", "", 0L, 0);
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_map_shows_the_grid_the_floating_servers_and_no_hidden_ones(GameTestHelper h) {
        TeleportData data = TeleportData.get(h.m_177100_().m_7654_());
        // Both config values are read before they change, so the finally block can set them back
        // even if a check throws part way.
        List<? extends String> hiddenBefore = TeleportConfig.MAP_HIDDEN_SERVERS.get();
        String firstBefore = TeleportConfig.MAP_FIRST_SERVER.get();
        String warp = "tp_map_bank";
        String hiddenWarp = "tp_map_hidden";
        try {
            TeleportConfig.MAP_HIDDEN_SERVERS.set(List.of("M-Hidden"));
            // Pin Frost top left.
            TeleportConfig.MAP_FIRST_SERVER.set("M-Frost");
            data.setWarp(new Warp(warp, new Position("M-Spawn", "minecraft:overworld", 10, 70, 10, 0, 0), 0, false));
            data.setWarp(new Warp(hiddenWarp, new Position("M-Hidden", "minecraft:overworld", 10, 70, 10, 0, 0), 0, false));

            // With Frost pinned top left, its east and south links place Boulder at (1, 0) and
            // Moon at (0, 1), and their links place Storm at (1, 1). Frost's west and north links
            // reach the same two neighbours from the far side, so the grid wraps round. Storm has
            // no links of its own and is placed only through the others.
            List<MapLayout.World> worlds = List.of(
                    new MapLayout.World("M-Frost", 8000,
                            links(MapLayout.Side.EAST, "M-Boulder", MapLayout.Side.WEST,
                                    MapLayout.Side.SOUTH, "M-Moon", MapLayout.Side.NORTH,
                                    MapLayout.Side.NORTH, "M-Moon", MapLayout.Side.SOUTH,
                                    MapLayout.Side.WEST, "M-Boulder", MapLayout.Side.EAST)),
                    new MapLayout.World("M-Boulder", 8000,
                            links(MapLayout.Side.SOUTH, "M-Storm", MapLayout.Side.NORTH,
                                    MapLayout.Side.NORTH, "M-Storm", MapLayout.Side.SOUTH)),
                    new MapLayout.World("M-Moon", 6000,
                            links(MapLayout.Side.EAST, "M-Storm", MapLayout.Side.WEST,
                                    MapLayout.Side.WEST, "M-Storm", MapLayout.Side.EAST)),
                    new MapLayout.World("M-Storm", 10000, Map.of()));
            // Storm's one portal has a RANDOM destination on M-Events, a server with no grid cell
            // and no warp, so only this row can bring it onto the map.
            List<PortalRow> rows = List.of(portal("M-Storm", new PortalDestination(
                    PortalDestination.Kind.RANDOM, "M-Events", null)));

            ServerPlayer player = TestPlayers.mockServerPlayer(h);
            MapData map = MapService.build(player, worlds, rows);

            h.m_246336_(map.cols() == 2 && map.rows() == 2, "a 2 by 2 grid: " + map.cols() + " x " + map.rows());
            MapData.Server frost = map.server("M-Frost");
            h.m_246336_(frost != null && frost.kind() == MapData.Kind.GRID && frost.x() == 0 && frost.y() == 0
                    && frost.size() == 8000, "Frost is top left, 8000 across: " + frost);
            h.m_246336_(frost.crossings().size() == 4, "with a crossing on every side: " + frost.crossings());
            MapData.Server storm = map.server("M-Storm");
            h.m_246336_(storm != null && storm.x() == 1 && storm.y() == 1 && storm.size() == 10000,
                    "Storm bottom right: " + storm);
            // Of the eight links, four join neighbouring cells: Frost to Boulder and Moon, and
            // Boulder and Moon to Storm. The other four wrap round an edge, and the test expects
            // each as two far-side halves, which gives 4 bridges and 8 stubs.
            h.m_246336_(map.bridges().size() == 4 && map.stubs().size() == 8,
                    "4 bridges and 8 far-side halves: " + map.bridges().size() + " " + map.stubs().size());

            // Off the grid: the warp's server floats with its warp, the portal's target with its portal.
            MapData.Server spawn = map.server("M-Spawn");
            h.m_246336_(spawn != null && spawn.kind() == MapData.Kind.OFF && spawn.warps().contains(warp),
                    "the warp's server floats with its warp: " + spawn);
            MapData.Server events = map.server("M-Events");
            h.m_246336_(events != null && events.kind() == MapData.Kind.OFF, "the portal's target floats: " + events);
            h.m_246336_(map.portals().contains(new MapData.Portal("M-Storm", "M-Events")),
                    "with a portal line from Storm: " + map.portals());

            // A hidden server stays hidden even when a warp points at it.
            h.m_246336_(map.server("M-Hidden") == null, "a hidden server is left out though a warp is there");

            // The packet reads back equal, with nothing left over.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            map.encode(buf);
            MapData back = MapData.decode(buf);
            // An empty buffer after decode shows that decode reads exactly the bytes encode wrote.
            h.m_246336_(back.equals(map) && buf.readableBytes() == 0, "the packet reads back the same");
        } finally {
            TeleportConfig.MAP_HIDDEN_SERVERS.set(hiddenBefore);
            TeleportConfig.MAP_FIRST_SERVER.set(firstBefore);
            data.deleteWarp(warp);
            data.deleteWarp(hiddenWarp);
        }
        // Reached only when no check above has thrown; by then the finally block has restored both
        // config values and removed both warps.
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void without_region_guards_links_every_server_is_off_the_grid(GameTestHelper h) {
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        // With no worlds and no portal rows there is nothing to lay out, yet the server running
        // this code is still expected on the map.
        MapData map = MapService.build(player, List.of(), List.of());
        h.m_246336_(map.cols() == 0 && map.bridges().isEmpty() && map.stubs().isEmpty(), "no grid");
        MapData.Server here = map.server(TeleportConfig.serverName());
        h.m_246336_(here != null && here.kind() != MapData.Kind.GRID && here.up(),
                "this server shows, up, off the grid: " + here);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void this_server_spelt_in_another_case_on_the_grid_is_still_here_and_up(GameTestHelper h) {
        // The grid names this server in another case: it must still be found as this
        // server, on the grid and up, and appear only once.
        String upper = TeleportConfig.serverName().toUpperCase(Locale.ROOT);
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        MapData map = MapService.build(player, List.of(new MapLayout.World(upper, 4000,
                links(MapLayout.Side.EAST, "M-Next", MapLayout.Side.WEST))), List.of());
        // The lookup uses the grid's spelling. The count below ignores case, so it would also
        // catch serverName()'s own spelling added as a second entry.
        MapData.Server here = map.server(upper);
        h.m_246336_(map.here().equals(upper), "the map calls this server by the grid's spelling: " + map.here());
        h.m_246336_(here != null && here.kind() == MapData.Kind.GRID && here.up(), "on the grid and up: " + here);
        h.m_246336_(map.servers().stream().filter(x -> x.name().equalsIgnoreCase(upper)).count() == 1,
                "once");
        h.m_177412_();
    }
}
