package com.tortavik.bsp_teleport.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraftforge.client.event.MovementInputUpdateEvent;

/** Client half of the departure hold: freezes movement input until a given game tick; {@link #clear} (world leave) removes it. */
public final class ClientDeparture {

    /** Game tick at which the hold ends; 0 when nothing is held. */
    private static long until;

    private ClientDeparture() {}

    /** Holds movement input for {@code ticks} ticks from now (at most 160); zero or less releases it. */
    public static void hold(int ticks) {
        Minecraft mc = Minecraft.m_91087_();
        long now = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        // Game time comes from the client world, or 0 with no world. For example, with the time at
        // 1000 and ticks 200, the hold is capped and ends at 1160.
        until = ticks <= 0 ? 0L : now + Math.min(ticks, 160);
    }

    public static void onMovementInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // With no world loaded the hold is left in place, not cleared.
        if (until == 0L || mc.f_91073_ == null) return;
        // The hold expires lazily, on the first input update at or after its end tick.
        if (mc.f_91073_.m_46467_() >= until) { until = 0L; return; }
        Input input = event.getInput();
        input.f_108573_ = false;
        input.f_108572_ = false;
        input.f_108571_ = false;
        input.f_108570_ = false;
        input.f_108569_ = false;
        input.f_108568_ = false;
        // The impulses are cleared too, not only the key flags.
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
    }

    public static void clear() { until = 0L; }
}
