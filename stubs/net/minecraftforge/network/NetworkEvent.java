// Stand-in for Forge's NetworkEvent: the context a channel's handler gets, with the sender and the side's thread.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    private NetworkEvent() {
    }

    public static class Context {
        @Nullable
        private final ServerPlayer sender;
        private final Executor thread;
        private boolean handled;

        /** {@code sender} is null for packets to the client; {@code thread} runs queued work on the receiving side. */
        public Context(@Nullable ServerPlayer sender, Executor thread) {
            this.sender = sender;
            this.thread = thread;
        }

        /** The player who sent the packet to the server, or null on the client. */
        @Nullable
        public ServerPlayer getSender() {
            return sender;
        }

        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            thread.execute(() -> {
                work.run();
                done.complete(null);
            });
            return done;
        }

        public void setPacketHandled(boolean handled) {
            this.handled = handled;
        }
    }
}
