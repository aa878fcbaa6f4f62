// Stand-in for Region Guard's trigger event: a region sends a player to a destination; cancelling it stops Region Guard's own move.
package com.tortavik.bsp_region_guard.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class RegionTriggerEvent extends Event {

    public enum Cause { EDGE, TIMER, SHUTDOWN }

    private final ServerPlayer player;
    private final Cause cause;
    private final String destinationServer;
    private final String destinationWorld;
    private final double x;
    private final double y;
    private final double z;
    private final String message;
    private final boolean crossServer;

    public RegionTriggerEvent(ServerPlayer player, Cause cause, String destinationServer, String destinationWorld,
                              double x, double y, double z, String message, boolean crossServer) {
        this.player = player;
        this.cause = cause;
        this.destinationServer = destinationServer;
        this.destinationWorld = destinationWorld;
        this.x = x;
        this.y = y;
        this.z = z;
        this.message = message;
        this.crossServer = crossServer;
    }

    public ServerPlayer player() {
        return player;
    }

    public Cause cause() {
        return cause;
    }

    public String destinationServer() {
        return destinationServer;
    }

    public String destinationWorld() {
        return destinationWorld;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public String message() {
        return message;
    }

    public boolean crossServer() {
        return crossServer;
    }
}
