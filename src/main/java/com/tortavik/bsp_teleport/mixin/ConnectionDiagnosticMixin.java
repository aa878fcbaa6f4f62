package com.tortavik.bsp_teleport.mixin;

import com.tortavik.bsp_teleport.BSPTeleport;

import io.netty.channel.Channel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Diagnostic for the "Can't serialize unregistered packet" error: when the client sends a packet
 * that is not registered for its connection's current protocol state, logs the packet class, the
 * state and the stack trace of the sender. Each (packet, state) combination is logged once.
 */
@Mixin(Connection.class)
public abstract class ConnectionDiagnosticMixin {

    /**
     * The keys are "packetClass@protocol". The concurrent set allows sends from several threads,
     * and add() returns true only once per key. The set grows with every distinct combination and
     * is never cleared.
     */
    private static final Set<String> bsp_teleport$reported = ConcurrentHashMap.newKeySet();

    @Shadow @Final private PacketFlow f_129466_;
    @Shadow private Channel f_129468_;

    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V",
            at = @At("HEAD"))
    private void bsp_teleport$checkSend(Packet<?> packet, @Nullable PacketSendListener listener, CallbackInfo ci) {
        try {
            Channel ch = this.f_129468_;
            if (ch == null || this.f_129466_ != PacketFlow.CLIENTBOUND) return; // only the client's connection
            // The protocol is read from the channel attribute. It is null until that attribute is
            // set.
            ConnectionProtocol protocol = ch.attr(Connection.f_129461_).get();
            if (protocol == null || protocol == ConnectionProtocol.HANDSHAKING) return;

            // -1 means the packet has no id in this state for that direction.
            boolean registeredInState = protocol.m_264521_(this.f_129466_.m_178539_(), packet) != -1;
            if (registeredInState) return; // encodes fine in the current state; not the culprit

            String name = packet.getClass().getName();
            // This Throwable is never thrown. It only captures the sender's call stack for the
            // log.
            if (bsp_teleport$reported.add(name + "@" + protocol)) {
                BSPTeleport.LOGGER.warn(
                        "BSP-Teleport diagnostic: the client is sending {} while its connection is in the {} state; this is the packet behind \"Can't serialize unregistered packet\". It was sent from:",
                        name, protocol, new Throwable("sender of " + packet.getClass().getSimpleName()));
            }
        } catch (RuntimeException ignored) {
            // never let diagnostics disturb the game
        }
    }
}
