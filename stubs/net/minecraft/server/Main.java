// Stand-in for Minecraft's server main class (the host's part): loads the mods, starts a dedicated server on the world
// folder (--world <folder>, "world" by default; config/ is in the working directory) and reads console lines from
// standard input, one at a time, until "stop" or the end of the input. The lines are listed in the README. It runs
// inside the transforming loader, where the mod's mixins apply.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.api.BspPlayers;
import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.api.BspTotems;
import com.tortavik.bsp_core.api.BspZones;
import com.tortavik.bsp_core.api.event.PlayerResetEvent;
import com.tortavik.bsp_core.api.event.RecallEvent;
import com.tortavik.bsp_core.api.event.SeasonEvent;
import com.tortavik.bsp_core.api.event.TeamEvent;
import com.tortavik.bsp_core.api.event.TotemEvent;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.loading.ModLoader;
import net.minecraftforge.fml.loading.mixin.TransformingClassLoader;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.MixinEnvironment;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (TransformingClassLoader.launch(MixinEnvironment.Side.SERVER, Main.class, args)) return;
        // Only a leading "--world <folder>" is read and every other argument is ignored, unlike
        // Minecraft's server, which parses a full set of options.
        Path world = Path.of(args.length >= 2 && args[0].equals("--world") ? args[1] : "world");
        run(DedicatedServer.launch(world, ModLoader.load(Dist.DEDICATED_SERVER, Path.of(""))), line -> false);
    }

    /** Reads console lines until "stop" or the end of the input; in client mode the client's verbs go first. */
    public static void run(DedicatedServer server, Verbs client) throws Exception {
        server.stopped().thenRun(() -> System.exit(0));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Console lines are read here on the calling thread, and "stop" ends the loop, whereas
        // Minecraft's dedicated server reads them on a console thread of its own and runs stop as
        // a command.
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
        // Only lines starting with "/" reach the command dispatcher here, while Minecraft's
        // console runs a line as a command with or without the slash.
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
                    // The level 4 and the lack of a player-limit bypass are fixed here, where
                    // Minecraft takes the level from the server's op-permission-level setting.
                    server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(profile(server, w[1]), 4, false));
                    System.out.println("[console] Made " + w[1] + " a server operator");
                }
                // The player's client walks it there: its movement packets reach the server.
                case "walk 5" -> {
                    ServerPlayer p = online(server, w[1]);
                    ((ServerGamePacketListenerImpl) p.f_8906_).handleMovePlayer(Double.parseDouble(w[2]),
                            Double.parseDouble(w[3]), Double.parseDouble(w[4]), p.m_146908_(), p.m_146909_());
                }
                // What the player's hands do, as its client asks for it.
                case "give 3", "give 4" -> {
                    Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(w[2]));
                    if (item == null || item == Items.f_41852_) throw new IllegalArgumentException("no item " + w[2]);
                    ItemStack stack = new ItemStack(item, w.length == 4 ? Integer.parseInt(w[3]) : 1);
                    ServerPlayer p = online(server, w[1]);
                    if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
                }
                case "hold 3" -> {
                    int slot = Integer.parseInt(w[2]);
                    if (slot < 0 || slot > 8) throw new IllegalArgumentException("a hotbar slot is 0 to 8");
                    online(server, w[1]).m_150109_().f_35977_ = slot;
                }
                case "look 5" -> {
                    ServerPlayer p = online(server, w[1]);
                    Vec3 eye = p.getEyePosition();
                    double dx = Double.parseDouble(w[2]) + 0.5 - eye.f_82479_, dz = Double.parseDouble(w[4]) + 0.5 - eye.f_82481_;
                    double dy = Double.parseDouble(w[3]) + 0.5 - eye.f_82480_;
                    ((ServerGamePacketListenerImpl) p.f_8906_).handleMovePlayer(p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            (float) Math.toDegrees(-Math.atan2(dx, dz)), (float) Math.toDegrees(-Math.atan2(dy, Math.hypot(dx, dz))));
                }
                case "use 2" -> {
                    ServerPlayer p = online(server, w[1]);
                    ItemStack held = p.m_21120_(InteractionHand.MAIN_HAND);
                    if (p.m_19907_(p.getBlockReach(), 1.0F, false) instanceof BlockHitResult hit
                            && hit.m_6662_() == HitResult.Type.BLOCK) {
                        // The item acts only on a PASS from the block, and no Forge right-click
                        // event is posted first, whereas Minecraft under Forge posts that event
                        // and lets the item act on any result that does not consume the action.
                        if (p.m_9236_().m_8055_(hit.m_82425_()).use(p.m_9236_(), p, InteractionHand.MAIN_HAND, hit)
                                == InteractionResult.PASS) held.m_41720_().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit));
                    } else {
                        p.m_21008_(InteractionHand.MAIN_HAND,
                                held.m_41720_().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND).getObject());
                    }
                }
                case "place 5" -> {
                    ServerPlayer p = online(server, w[1]);
                    BlockPos at = pos(w, 2);
                    Vec3 top = new Vec3(at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5);
                    p.m_21120_(InteractionHand.MAIN_HAND).m_41720_().useOn(
                            new UseOnContext(p, InteractionHand.MAIN_HAND, new BlockHitResult(top, Direction.UP, at, false)));
                }
                // The player breaks the block through Forge's hook, as the game's block breaking does.
                case "break 5" -> {
                    ServerPlayer p = online(server, w[1]);
                    BlockPos at = pos(w, 2);
                    // Only onDestroyedByPlayer runs here, with no BlockEvent.BreakEvent posted
                    // first and no drops from playerDestroy afterwards, unlike Minecraft's block
                    // breaking under Forge.
                    p.m_9236_().m_8055_(at).onDestroyedByPlayer(p.m_9236_(), at, p, true, FluidState.EMPTY);
                }
                case "hurt 3" -> {
                    ServerPlayer p = online(server, w[1]);
                    p.hurt(p.m_269291_().m_269264_(), Float.parseFloat(w[2]));
                }
                // A dead player's client asks to come back.
                case "respawn 2" -> {
                    ServerPlayer p = online(server, w[1]);
                    if (p.m_21224_()) server.m_6846_().respawn(p, false);
                }
                // BSP-Core's state, as its own commands and play would set it.
                case "pieces 3" -> BspBank.credit(server, profile(server, w[1]).getId(), Long.parseLong(w[2]), "console",
                        "start", ok -> System.out.println("[console] " + w[1] + " has "
                                + BspBank.format(BspBank.balance(server, profile(server, w[1]).getId()))));
                case "coins 3" -> BspPlayers.giveCoins(online(server, w[1]), Integer.parseInt(w[2]));
                case "team 3", "team 4" -> {
                    BspTeams.onlineOn(profile(server, w[1]).getId(), w.length == 4 ? w[3] : "");
                    BspTeams.join(server, w[2], null, profile(server, w[1]).getId(), w[1]);
                }
                case "ally 3" -> BspTeams.ally(server, w[1], w[2]);
                case "totem 4" -> BspTotems.setLevel(profile(server, w[1]).getId(),
                        TotemUpgrades.Buff.valueOf(w[2].toUpperCase(Locale.ROOT)), Integer.parseInt(w[3]));
                case "zone 8" -> BspZones.add(new BspZones.Zone(Level.f_46428_, pos(w, 1), pos(w, 4), Set.of(w[7].split(","))));
                case "invincible 2" -> BSPConfig.STEAL_INVINCIBILITY_SECONDS.set(Integer.parseInt(w[1]));
                // BSP-Core's events, posted as its own commands and play post them on this server.
                case "reset 2" -> post(new PlayerResetEvent.Forgotten(server, profile(server, w[1]).getId(), w[1],
                        System.currentTimeMillis(), true));
                case "season 3" -> post(new SeasonEvent.Ended(server, Integer.parseInt(w[1]), w[2].equals("full"),
                        w[2].equals("season"), true, System.currentTimeMillis()));
                case "wiped 2", "wiped 3" -> post(new SeasonEvent.Wiped(online(server, w[1]),
                        w.length == 3 && w[2].equals("new")));
                case "steal 3" -> post(new TotemEvent.StealEnded(profile(server, w[1]).getId(),
                        Boolean.parseBoolean(w[2])));
                case "recall 3" -> post(new RecallEvent.CrossServer(server.m_6846_().m_11255_(w[1]), w[2]));
                case "teamtp 3" -> post(new TeamEvent.TeleportRequest(server, teamId(server, w[1]),
                        online(server, w[1]), profile(server, w[2]).getId()));
                case "allytp 3" -> post(new TeamEvent.AllyTeleportRequest(server, teamId(server, w[1]),
                        online(server, w[1]), profile(server, w[2]).getId()));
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

    private static void post(Event event) {
        MinecraftForge.EVENT_BUS.post(event);
    }

    private static UUID teamId(MinecraftServer server, String name) {
        return BspTeams.teamOf(server, profile(server, name).getId()).orElseThrow(
                () -> new IllegalArgumentException(name + " is in no team")).id();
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

    /** The block position in the three words from {@code from} on. */
    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** The online player's profile, else the one an offline-mode server gives that name. */
    private static GameProfile profile(MinecraftServer server, String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        // A name that is not online gets the offline-mode id here, while Minecraft's commands look
        // such names up in the server's profile cache.
        return player != null ? player.m_36316_() : DedicatedServer.offlineProfile(name);
    }
}
