// Stand-in for Minecraft's server main class (the host's part): loads the mods, starts a dedicated server on the world
// folder (--world <folder>, "world" by default; config/ is in the working directory) and reads console lines from
// standard input, one at a time, until "stop" or the end of the input. The lines are listed in the README.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.api.BspPlayers;
import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.api.BspTotems;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.ModLoader;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path world = Path.of(args.length >= 2 && args[0].equals("--world") ? args[1] : "world");
        run(DedicatedServer.launch(world, ModLoader.load(Dist.DEDICATED_SERVER, Path.of(""))), line -> false);
    }

    /** Reads console lines until "stop" or the end of the input; in client mode the client's verbs go first. */
    public static void run(DedicatedServer server, Verbs client) throws Exception {
        server.stopped().thenRun(() -> System.exit(0));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            try {
                if (!client.take(line.trim())) console(server, line.trim());
            } catch (Exception e) {
                Throwable why = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
                System.out.println("[console] " + line.trim() + ": " + why.getMessage());
            }
        }
        server.halt();
    }

    /** The client's verbs (client mode): true when the line was one of them. */
    public interface Verbs {
        boolean take(String line) throws Exception;
    }

    private static void console(DedicatedServer server, String line) throws Exception {
        String[] w = line.split(" +");
        if (line.startsWith("/")) {
            onServerThread(server, () -> server.getCommands().performPrefixedCommand(server.m_129893_(), line));
            return;
        }
        if (w[0].equals("login") && w.length == 2) {
            if (server.m_6846_().m_11255_(w[1]) != null) System.out.println("[console] " + w[1] + " is already online");
            else server.login(w[1]);
            return;
        }
        onServerThread(server, () -> {
            switch (w[0] + " " + w.length) {
                case "logout 2" -> server.logout(online(server, w[1]));
                case "pos 2" -> {
                    ServerPlayer p = online(server, w[1]);
                    System.out.printf(Locale.ROOT, "[%s pos] %s %.2f %.2f %.2f%n", w[1],
                            p.m_9236_().m_46472_().m_135782_(), p.m_20185_(), p.m_20186_(), p.m_20189_());
                }
                case "op 2" -> {
                    server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(profile(server, w[1]), 4, false));
                    System.out.println("[console] Made " + w[1] + " a server operator");
                }
                // The player's client walks it there: its movement packets reach the server.
                case "walk 5" -> {
                    ServerPlayer p = online(server, w[1]);
                    ((ServerGamePacketListenerImpl) p.f_8906_).handleMovePlayer(Double.parseDouble(w[2]),
                            Double.parseDouble(w[3]), Double.parseDouble(w[4]), p.m_146908_(), p.m_146909_());
                }
                // BSP-Core's state, as its own commands and play would set it.
                case "pieces 3" -> BspBank.credit(server, profile(server, w[1]).getId(), Long.parseLong(w[2]), "console",
                        "start", ok -> System.out.println("[console] " + w[1] + " has "
                                + BspBank.format(BspBank.balance(server, profile(server, w[1]).getId()))));
                case "coins 3" -> BspPlayers.giveCoins(online(server, w[1]), Integer.parseInt(w[2]));
                case "team 3" -> BspTeams.join(server, w[2], null, profile(server, w[1]).getId(), w[1]);
                case "ally 3" -> BspTeams.ally(server, w[1], w[2]);
                case "totem 4" -> BspTotems.setLevel(profile(server, w[1]).getId(),
                        TotemUpgrades.Buff.valueOf(w[2].toUpperCase(Locale.ROOT)), Integer.parseInt(w[3]));
                default -> {
                    if (w[0].equals("as") && w.length >= 3 && w[2].startsWith("/")) {
                        ServerPlayer p = online(server, w[1]);
                        server.getCommands().performPrefixedCommand(new CommandSourceStack(p::m_213846_,
                                server.m_129944_(p.m_36316_()), server, p), line.substring(line.indexOf('/')));
                    } else {
                        System.out.println("[console] Unknown line: " + line);
                    }
                }
            }
        });
    }

    /** Runs the work on the server thread and waits for it. */
    private static void onServerThread(MinecraftServer server, Runnable work) {
        CompletableFuture.runAsync(work, server).join();
    }

    private static ServerPlayer online(MinecraftServer server, String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) throw new IllegalArgumentException("no player named " + name + " is online");
        return player;
    }

    /** The online player's profile, else the one an offline-mode server gives that name. */
    private static GameProfile profile(MinecraftServer server, String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        return player != null ? player.m_36316_() : DedicatedServer.offlineProfile(name);
    }
}
