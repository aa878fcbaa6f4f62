// Stand-in for Minecraft's client (Minecraft): the local player, level and open screen, the window, options and
// font; it renders nothing. The host creates the one instance and drives it: ticks, key presses, clicks, scrolls,
// typing, and frames that record what the screen and the HUD drew.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft implements Executor {
    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    @Nullable
    public LocalPlayer f_91074_;
    @Nullable
    public ClientLevel f_91073_;
    @Nullable
    public Screen f_91080_;
    private final Window window;
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    @Nullable
    private volatile Thread clientThread;

    /** The client of this process, with a window of the given GUI-scaled size. */
    public Minecraft(int guiScaledWidth, int guiScaledHeight) {
        this.window = new Window(guiScaledWidth, guiScaledHeight);
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public Window m_91268_() {
        return window;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    /** Every sprite spans its whole (absent) atlas. */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return id -> new TextureAtlasSprite();
    }

    @Nullable
    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.connection;
    }

    public void m_91152_(@Nullable Screen screen) {
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** Leaving the world: the player, the level and the screen go. */
    public void clearLevel() {
        if (f_91074_ != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        f_91074_ = null;
        f_91073_ = null;
        f_91080_ = null;
    }

    /** On the client's thread (the one that ticks) the task runs at once; from any other it waits for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) task.run();
        else tasks.add(task);
    }

    /**
     * One client tick: the tasks queued before it began, the player's movement input, then the open screen. A task
     * queued while those run waits for the next tick, so it comes after this tick's end.
     */
    public void tick() {
        clientThread = Thread.currentThread();
        for (int due = tasks.size(); due > 0; due--) tasks.poll().run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91074_ != null) MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(f_91074_, f_91074_.input));
        if (f_91080_ != null) f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** A frame of the open screen, with the mouse at x, y. */
    public GuiGraphics render(double x, double y) {
        GuiGraphics g = new GuiGraphics();
        if (f_91080_ != null) f_91080_.m_88315_(g, (int) x, (int) y, 0f);
        return g;
    }

    /** A frame of the HUD: the overlays drawn after the hotbar. */
    public GuiGraphics renderHud() {
        GuiGraphics g = new GuiGraphics();
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, g, VanillaGuiOverlay.HOTBAR));
        return g;
    }

    /** A key goes to the open screen, or else clicks the key mappings bound to it. */
    public void keyPress(int key, int modifiers) {
        if (f_91080_ != null) {
            f_91080_.m_7933_(key, 0, modifiers);
            return;
        }
        for (KeyMapping mapping : f_91066_.keyMappings) {
            if (mapping.m_90832_(key, 0)) mapping.click();
        }
    }

    public void type(String text) {
        if (f_91080_ == null) return;
        for (char c : text.toCharArray()) f_91080_.m_5534_(c, 0);
    }

    /** A press and release of a mouse button on the open screen, after a frame laid it out. */
    public void click(double x, double y, int button) {
        if (f_91080_ == null) return;
        render(x, y);
        f_91080_.m_6375_(x, y, button);
        if (f_91080_ != null) f_91080_.m_6348_(x, y, button);
    }

    /** The wheel scrolls the open screen; in the world it moves the hotbar selection unless a listener cancels. */
    public void scroll(double x, double y, double delta) {
        if (f_91080_ != null) {
            render(x, y);
            f_91080_.m_6050_(x, y, delta);
        } else if (f_91074_ != null && !MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta))) {
            Inventory inventory = f_91074_.m_150109_();
            inventory.f_35977_ = Math.floorMod(inventory.f_35977_ - (int) Math.signum(delta), 9);
        }
    }
}
