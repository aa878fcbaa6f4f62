package com.tortavik.bsp_teleport.util;

import com.tortavik.bsp_teleport.TeleportConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Short sound cues for teleports, played where the player stands. Silent while the server config
 * {@code sounds.enabled} is off.
 */
public final class Sounds {
    private Sounds() {}

    /** A teleport request or invite has come in. */
    public static void request(ServerPlayer player) {
        play(player, SoundEvents.f_12275_, 0.6f, 1.4f);
    }

    /** One second of a warm-up; the pitch rises as the count runs down. */
    public static void countdown(ServerPlayer player, int secondsLeft, int totalSeconds) {
        float done = totalSeconds <= 0 ? 1f : 1f - (float) secondsLeft / totalSeconds;
        play(player, SoundEvents.f_12286_, 0.3f, 0.8f + 0.8f * done);
    }

    /** The player has arrived. */
    public static void arrived(ServerPlayer player) {
        play(player, SoundEvents.f_12286_, 0.5f, 2.0f);
    }

    /** A warm-up or a trip was called off. */
    public static void cancelled(ServerPlayer player) {
        play(player, SoundEvents.f_12055_, 0.5f, 1.0f);
    }

    private static void play(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        if (!TeleportConfig.getOr(TeleportConfig.SOUNDS, true)) return;
        player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, volume, pitch);
    }
}
