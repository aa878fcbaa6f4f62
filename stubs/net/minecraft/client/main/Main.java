// Stand-in for Minecraft's client main class (the host's part): the start's client mode, a single-player game. It loads
// the mods for the client, posts the client's mod-bus events, starts the server on the world folder (--world <folder>),
// joins the local player (--client <name>) on a connection whose packets reach this client, ticks the client 20 times
// a second on its own thread, and reads console lines: the client's verbs (listed in the README), then the server's.
// It runs inside the transforming loader, where the mod's mixins apply, the client's too.
package net.minecraft.client.main;

import com.mojang.logging.LogUtils;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.ModLoader;
import net.minecraftforge.fml.loading.mixin.TransformingClassLoader;
import net.minecraftforge.network.NetworkRegistry;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.MixinEnvironment;

public final class Main {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** GLFW's codes of the keys that "press" names; a letter or a digit is its own (upper-case) character code. */
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("space", 32), Map.entry("escape", 256),
            Map.entry("enter", 257), Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("delete", 261),
            Map.entry("right", 262), Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265),
            Map.entry("home", 268), Map.entry("end", 269));

    private static Minecraft mc;
    private static DedicatedServer server;
    private static String name;
    /** Where the mouse last was: frames are drawn with it there. */
    private static double mouseX;
    private static double mouseY;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (TransformingClassLoader.launch(MixinEnvironment.Side.CLIENT, Main.class, args)) return;
        List<String> a = Arrays.asList(args);
        Path world = Path.of(a.contains("--world") ? a.get(a.indexOf("--world") + 1) : "world");
        name = a.get(a.indexOf("--client") + 1);
        ModLoader loader = ModLoader.load(Dist.CLIENT, Path.of(""));
        mc = new Minecraft(427, 240);
        loader.postModBus(new RegisterKeyMappingsEvent(mc.f_91066_));
        loader.postModBus(new EntityRenderersEvent.RegisterRenderers());
        loader.postModBus(new RegisterColorHandlersEvent.Block());
        loader.postModBus(new FMLClientSetupEvent());
        server = DedicatedServer.launch(world, loader);
        Thread render = new Thread(Main::run, "Render thread");
        render.setDaemon(true);
        render.start();

        // The local player joins on a connection whose packets reach its client's listener.
        NetworkRegistry.localPlayer = DedicatedServer.offlineProfile(name).getId();
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        ClientPacketListener listener = new ClientPacketListener(connection);
        onClient(() -> {
            mc.f_91073_ = new ClientLevel(server.m_129783_());
            mc.f_91074_ = new LocalPlayer(mc.f_91073_, DedicatedServer.offlineProfile(name), listener);
        });
        server.login(name, channel);
        net.minecraft.server.Main.run(server, Main::verb);
    }

    /** The client's thread: a tick every 50 ms; its level is the one the player is in. */
    private static void run() {
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            try {
                ServerPlayer player = player();
                if (mc.f_91073_ != null && player != null && mc.f_91073_.m_46472_() != player.m_9236_().m_46472_()) {
                    mc.f_91073_ = new ClientLevel(player.m_9236_());
                }
                mc.tick();
            } catch (RuntimeException e) {
                LOGGER.error("A client tick failed", e);
            }
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    /** Runs a client verb and waits for the answers it brings; false when the line is none. */
    private static boolean verb(String line) {
        String[] w = line.split(" +");
        switch (w[0] + " " + w.length) {
            case "key 2" -> onClient(() -> mc.keyPress(mc.f_91066_.keyMappings.stream()
                    .filter(k -> k.getName().equals(w[1])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no key mapping " + w[1])).getKey(), 0));
            case "press 2" -> onClient(() -> press(w[1]));
            case "click 3" -> onClient(() -> mc.click(mouseX = n(w[1]), mouseY = n(w[2]), 0));
            case "scroll 4" -> onClient(() -> mc.scroll(mouseX = n(w[1]), mouseY = n(w[2]), n(w[3])));
            case "screen 1" -> onClient(() -> print("[screen] " + (mc.f_91080_ == null ? "none"
                    : mc.f_91080_.m_96636_().getString()), mc.render(mouseX, mouseY)));
            case "hud 1" -> onClient(() -> print("[hud]", mc.renderHud()));
            // The client's right-click: a listener may take it (the band's slot), else "use" goes on to the console.
            case "use 2" -> {
                if (!w[1].equalsIgnoreCase(name) || !CompletableFuture.supplyAsync(() -> MinecraftForge.EVENT_BUS.post(
                        new InputEvent.InteractionKeyMappingTriggered(1)), mc).join()) return false;
            }
            default -> {
                if (!w[0].equals("type") || w.length < 2) return false;
                onClient(() -> mc.type(line.substring(5)));
            }
        }
        // A whole client tick sees what the verb did (a key is taken at the tick), what that sent reaches the server,
        // and what the server answered reaches the client.
        onClient(() -> { });
        onServer(() -> { });
        onClient(() -> { });
        return true;
    }

    private static double n(String number) {
        return Double.parseDouble(number);
    }

    /** A key named as "press" names it, after "shift+", "ctrl+" or "alt+" for each modifier held down with it. */
    private static void press(String keys) {
        String[] parts = keys.split("\\+");
        int modifiers = 0;
        for (int i = 0; i < parts.length - 1; i++) modifiers |= 1 << List.of("shift", "ctrl", "alt").indexOf(parts[i]);
        String key = parts[parts.length - 1];
        Integer code = key.length() == 1 ? Integer.valueOf(Character.toUpperCase(key.charAt(0))) : KEYS.get(key);
        if (code == null) throw new IllegalArgumentException("no key named " + key);
        mc.keyPress(code, modifiers);
    }

    /** One line for the frame, then one for each fill, string and item it drew. */
    private static void print(String head, GuiGraphics frame) {
        System.out.println(head);
        frame.drawn.forEach(d -> System.out.println("  " + d));
    }

    /** The local player on the server's side. */
    private static ServerPlayer player() {
        return server.m_6846_().m_11259_(NetworkRegistry.localPlayer);
    }

    private static void onClient(Runnable work) {
        CompletableFuture.runAsync(work, mc).join();
    }

    private static void onServer(Runnable work) {
        CompletableFuture.runAsync(work, server).join();
    }
}
