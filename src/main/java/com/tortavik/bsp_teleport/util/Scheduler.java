package com.tortavik.bsp_teleport.util;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraftforge.event.TickEvent;

/**
 * Runs tasks on the server thread a number of server ticks from now (1 = the next tick, 20 = a
 * second).
 */
public final class Scheduler {
    private Scheduler() {}

    private record Task(long due, Runnable run) {}

    /** Concurrent, so a task may schedule another while the tick walks the queue. */
    private static final Queue<Task> TASKS = new ConcurrentLinkedQueue<>();

    /** Server ticks counted here, at the end of each. */
    private static volatile long tick;

    public static void later(int ticks, Runnable task) {
        TASKS.add(new Task(tick + Math.max(1, ticks), task));
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        long now = ++tick;
        // A task added while these run is due on a later tick, so it waits for that tick.
        for (Iterator<Task> it = TASKS.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (task.due() > now) continue;
            it.remove();
            task.run().run();
        }
    }
}
