/*
 * Defines one versioned Forge network channel and twenty record messages, with static helpers to
 * send each one. Server-to-client records carry state that opens a screen or updates client-side
 * state. Client-to-server records carry one user action, which the server passes to a service.
 * register() binds each record to a fixed numeric id, an encoder and a decoder, and both sides
 * need identical bindings for a message to decode correctly. Every handler queues its work onto
 * the main thread and marks the message handled. Client-bound work runs only on the client dist,
 * and server-bound work runs only when a sending player is present.
 */
package com.tortavik.bsp_teleport.network;

import com.tortavik.bsp_teleport.access.AccessAction;
import com.tortavik.bsp_teleport.access.AccessPopup;
import com.tortavik.bsp_teleport.access.AccessSync;
import com.tortavik.bsp_teleport.admin.AdminAction;
import com.tortavik.bsp_teleport.admin.AdminData;
import com.tortavik.bsp_teleport.band.BandAction;
import com.tortavik.bsp_teleport.band.BandData;
import com.tortavik.bsp_teleport.band.BandService;
import com.tortavik.bsp_teleport.block.AccessBoardBlockEntity;
import com.tortavik.bsp_teleport.client.AccessBoardScreen;
import com.tortavik.bsp_teleport.client.AccessScreen;
import com.tortavik.bsp_teleport.client.AccessShopScreen;
import com.tortavik.bsp_teleport.client.AdminScreen;
import com.tortavik.bsp_teleport.client.BandClient;
import com.tortavik.bsp_teleport.client.ClientDeparture;
import com.tortavik.bsp_teleport.client.PortalChooserScreen;
import com.tortavik.bsp_teleport.client.PortalScreen;
import com.tortavik.bsp_teleport.client.PortalWarmupHud;
import com.tortavik.bsp_teleport.map.MapData;
import com.tortavik.bsp_teleport.perm.Permissions;
import com.tortavik.bsp_teleport.portal.PortalChoice;
import com.tortavik.bsp_teleport.portal.PortalScreenAction;
import com.tortavik.bsp_teleport.portal.PortalScreenData;
import com.tortavik.bsp_teleport.portal.PortalScreenService;
import com.tortavik.bsp_teleport.shop.ShopEntry;
import com.tortavik.bsp_teleport.shop.ShopView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The mod's network channel and all of its messages. */
public final class BandPackets {

    /**
     * Client and server must share exactly this string, because the channel accepts only an equal
     * value from the peer. Any change to a message's id, field order or field types should come
     * with a new value, so that mismatched builds refuse to connect instead of misreading bytes.
     */
    private static final String PROTOCOL = "11";

    /**
     * The supplier advertises PROTOCOL, and both the client-side and server-side acceptance
     * predicates are PROTOCOL::equals. A peer reporting "10" fails the check on either side, and
     * the connection is refused.
     */
    public static final SimpleChannel CHANNEL =
            NetworkRegistry.newSimpleChannel(new ResourceLocation("bsp_teleport", "main"),
                    () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    /**
     * No instances: every member is static, and CHANNEL is shared by all callers in the process.
     */
    private BandPackets() {
    }

    /**
     * Ids are passed explicitly, so the order of these calls does not assign them. AdminDo is
     * registered last yet keeps id 3, and the ids in use run 0 through 19 with none repeated. Each
     * decoder rebuilds its record by reading fields in the exact order its encoder wrote them.
     */
    public static void register() {
        // server → client: the whole Band state
        CHANNEL.registerMessage(0, Data.class,
                (m, buf) -> m.data().encode(buf),
                buf -> new Data(BandData.decode(buf)),
                Data::handle);

        // client → server: one Band action + its argument
        CHANNEL.registerMessage(1, Action.class,
                (m, buf) -> buf.m_130068_(m.action()).m_130070_(m.arg()),
                buf -> new Action(buf.m_130066_(BandAction.class), buf.m_130277_()),
                Action::handle);

        // server → client: open the admin screen with this state
        CHANNEL.registerMessage(2, Admin.class,
                (m, buf) -> m.data().encode(buf),
                buf -> new Admin(AdminData.decode(buf)),
                Admin::handle);

        // server → client: open the portal screen
        CHANNEL.registerMessage(4, Portal.class,
                (m, buf) -> m.data().encode(buf),
                buf -> new Portal(PortalScreenData.decode(buf)),
                Portal::handle);

        // client → server: act on the portal screen
        CHANNEL.registerMessage(5, PortalDo.class,
                (m, buf) -> {
                    // The position goes first, then the action and its argument, matching the
                    // decoder's read of position, action class, then string.
                    buf.m_130064_(m.pos());
                    buf.m_130068_(m.action()).m_130070_(m.arg());
                },
                buf -> new PortalDo(buf.m_130135_(),
                        buf.m_130066_(PortalScreenAction.class), buf.m_130277_()),
                PortalDo::handle);

        // server → client: full sync of the player's Access state
        CHANNEL.registerMessage(6, Access.class,
                (m, buf) -> m.data().encode(buf),
                buf -> new Access(AccessSync.decode(buf)),
                Access::handle);

        // server → client: open the access screen
        CHANNEL.registerMessage(7, Popup.class,
                (m, buf) -> m.data().encode(buf),
                buf -> new Popup(AccessPopup.decode(buf)),
                Popup::handle);

        // client → server: one access-screen action + its argument
        CHANNEL.registerMessage(8, AccessDo.class,
                (m, buf) -> buf.m_130068_(m.action()).m_130070_(m.arg()),
                buf -> new AccessDo(buf.m_130066_(AccessAction.class), buf.m_130277_()),
                AccessDo::handle);

        // server → client: open an access-board screen
        CHANNEL.registerMessage(9, BoardOpen.class,
                (m, buf) -> buf.m_130064_(m.pos()),
                buf -> new BoardOpen(buf.m_130135_()),
                BoardOpen::handle);

        // client → server: commit an access-board screen's config
        CHANNEL.registerMessage(10, BoardConfig.class,
                (m, buf) -> {
                    // The four writes must match the four reads in the decoder below: position,
                    // style, size, title. Each m_130130_ write here pairs with an m_130242_ read
                    // there.
                    buf.m_130064_(m.pos());
                    buf.m_130130_(m.style());
                    buf.m_130130_(m.size());
                    buf.m_130070_(m.title());
                },
                buf -> new BoardConfig(buf.m_130135_(), buf.m_130242_(),
                        buf.m_130242_(), buf.m_130277_()),
                BoardConfig::handle);

        // server → client: open the portal chooser
        CHANNEL.registerMessage(11, Choice.class,
                (m, buf) -> m.choice().encode(buf),
                buf -> new Choice(PortalChoice.decode(buf)),
                Choice::handle);

        // client → server: the pick
        CHANNEL.registerMessage(12, Choose.class,
                (m, buf) -> buf.m_130130_(m.index()),
                buf -> new Choose(buf.m_130242_()),
                Choose::handle);

        // server → client: the portal warmup state
        CHANNEL.registerMessage(13, Warmup.class,
                (m, buf) -> buf.m_130070_(m.portal()).m_130130_(m.totalTicks())
                            .m_130130_(m.ticksLeft()).writeBoolean(m.held()),
                buf -> new Warmup(buf.m_130277_(), buf.m_130242_(),
                        buf.m_130242_(), buf.readBoolean()),
                Warmup::handle);

        // server → client: hold the departure state for this many ticks
        CHANNEL.registerMessage(14, Departing.class,
                (m, buf) -> buf.m_130130_(m.ticks()),
                buf -> new Departing(buf.m_130242_()),
                Departing::handle);

        // ── Spatial commerce ──
        // server → client: open the shop screen
        CHANNEL.registerMessage(15, Shop.class,
                (m, buf) -> m.view().encode(buf),
                buf -> new Shop(ShopView.decode(buf)),
                Shop::handle);

        // client → server: a buy click
        CHANNEL.registerMessage(16, ShopBuy.class,
                (m, buf) -> {
                    // The decoder reads position, index, token, price, full, take in this order.
                    // Because full and take are both booleans, swapping their order would not fail
                    // to decode but would silently exchange their meanings on the server.
                    buf.m_130064_(m.pos());
                    buf.m_130130_(m.index());
                    buf.m_130130_(m.token());
                    buf.m_130130_(m.price());
                    buf.writeBoolean(m.full());
                    buf.writeBoolean(m.take());
                },
                buf -> new ShopBuy(buf.m_130135_(), buf.m_130242_(), buf.m_130242_(),
                        buf.m_130242_(), buf.readBoolean(), buf.readBoolean()),
                ShopBuy::handle);

        // client → server: publish an offering (entries, or a copy from elsewhere)
        CHANNEL.registerMessage(17, ShopSave.class,
                (m, buf) -> {
                    buf.m_130064_(m.pos());
                    // The limits 64, 256 and 512 match the ones the decoder passes when reading
                    // name, message and copyFrom, in that order.
                    buf.m_130072_(m.name(), 64).m_130072_(m.message(), 256)
                       .m_130072_(m.copyFrom(), 512);
                    // The count is written before the entries so the decoder knows how many
                    // ShopEntry.read calls to make. Each e.write must produce exactly what
                    // ShopEntry.read consumes.
                    buf.m_130130_(m.entries().size());
                    m.entries().forEach(e -> e.write(buf));
                },
                buf -> {
                    net.minecraft.core.BlockPos pos = buf.m_130135_();
                    String name = buf.m_130136_(64);
                    String msg = buf.m_130136_(256);
                    String copy = buf.m_130136_(512);
                    // The decoder never builds more than 36 entries, whatever count arrives. For
                    // example, a count of 10 reads 10 entries, while a count of 40 reads only 36.
                    int n = Math.min(buf.m_130242_(), 36); // row cap
                    // The list is sized to n, the capped count, so it is allocated once for the
                    // entries the loop reads.
                    List<ShopEntry> entries = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) entries.add(ShopEntry.read(buf));
                    return new ShopSave(pos, name, msg, copy, entries);
                },
                ShopSave::handle);

        // client → server: a buy of the offered trade
        CHANNEL.registerMessage(18, OfferBuy.class,
                (m, buf) -> {
                    // Unlike ShopBuy, there is no position or index here, only token, price, full
                    // and take, in the same order the decoder reads them.
                    buf.m_130130_(m.token());
                    buf.m_130130_(m.price());
                    buf.writeBoolean(m.full());
                    buf.writeBoolean(m.take());
                },
                buf -> new OfferBuy(buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
                        buf.readBoolean()),
                OfferBuy::handle);

        // server → client: open the map
        CHANNEL.registerMessage(19, MapMsg.class,
                (m, buf) -> m.data().encode(buf),
                buf -> new MapMsg(MapData.decode(buf)),
                MapMsg::handle);

        // client → server: one admin action + its argument
        CHANNEL.registerMessage(3, AdminDo.class,
                (m, buf) -> buf.m_130068_(m.action()).m_130070_(m.arg()),
                buf -> new AdminDo(buf.m_130066_(AdminAction.class), buf.m_130277_()),
                AdminDo::handle);
    }

    /**
     * Sends nothing to a player who fails canReceive, so a screen is never queued for a connection
     * that is gone. The PLAYER target takes a supplier, which here simply returns the given
     * player.
     */
    public static void sendAdmin(ServerPlayer player, AdminData data) {
        if (canReceive(player)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Admin(data));
        }
    }

    /** Only send to a player whose connection is open and who hasn't disconnected. */
    private static boolean canReceive(ServerPlayer player) {
        // The send helpers sendDeparting, sendWarmup and sendChoice repeat only the first two of
        // these three tests inline, leaving out the m_9232_ check.
        return player.f_8906_ != null && player.f_8906_.m_6198_() && !player.m_9232_();
    }

    /**
     * Called on the client side: sendToServer routes the message over the client's connection,
     * where AdminDo.handle later receives it.
     */
    public static void sendAdminAction(AdminAction action, String arg) {
        CHANNEL.sendToServer(new AdminDo(action, arg));
    }

    /** server → client: open the admin screen */
    public record Admin(AdminData data) {
        /**
         * This handler shape recurs in every server-to-client record. enqueueWork moves the call
         * off the network thread onto the main thread. The nested supplier passed to DistExecutor
         * means AdminScreen is only referenced when running on the client dist.
         * setPacketHandled(true) marks the message as consumed.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AdminScreen.show(data)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** client → server: one admin action */
    public record AdminDo(AdminAction action, String arg) {
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // getSender is only non-null for messages arriving on the server from a player, so
                // the null test keeps a misrouted message from reaching the service.
                ServerPlayer player = ctx.get().getSender();
                if (player != null) {
                    // The action and arg go through unchanged. Unlike BoardConfig, this handler
                    // itself makes no permission check.
                    com.tortavik.bsp_teleport.admin.AdminService.handle(player, action, arg);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ── Access-board screen ──

    public static void sendBoardOpen(ServerPlayer player, BlockPos origin) {
        // Like the other player-targeted helpers, this skips the send entirely when canReceive is
        // false; origin is carried as-is to AccessBoardScreen.open.
        if (canReceive(player)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new BoardOpen(origin));
        }
    }

    /**
     * Client side: the screen's chosen style, size and title travel with the board's position, so
     * the server can find the block again.
     */
    public static void sendBoardConfig(BlockPos pos, int style, int size, String title) {
        CHANNEL.sendToServer(new BoardConfig(pos, style, size, title));
    }

    /** server → client: open an access-board screen */
    public record BoardOpen(BlockPos pos) {
        /**
         * Only the position is sent; the screen is opened for that block with no other board state
         * in the message.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AccessBoardScreen.open(pos)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** client → server: commit an access-board screen's config (admins only, loaded chunks only) */
    public record BoardConfig(BlockPos pos, int style, int size, String title) {
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                // The sender and permission are checked before touching the world, so a
                // non-admin's message never reaches the level at all.
                if (player == null || !Permissions.isAdmin(player)) return;
                // Returning here means a client-chosen position is only looked up when m_46749_
                // holds for it, before any m_7702_ call.
                if (!player.m_284548_().m_46749_(pos)) return;
                net.minecraft.world.level.block.entity.BlockEntity be =
                        player.m_284548_().m_7702_(pos);
                // If pos holds some other block entity, or none, nothing changes and no reply is
                // sent; only an AccessBoardBlockEntity is configured.
                if (be instanceof AccessBoardBlockEntity board) {
                    board.configure(style, size, title);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ── Portal screen ──

    /** server → client: open the portal screen */
    public record Portal(PortalScreenData data) {
        /**
         * The whole PortalScreenData arrives decoded, and PortalScreen.show receives it on the
         * main thread.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PortalScreen.show(data)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** client → server: one portal-screen action */
    public record PortalDo(BlockPos pos, PortalScreenAction action, String arg) {
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player != null) {
                    // The position comes from the client, so PortalScreenService receives whatever
                    // block position the screen sent, together with the action and its raw
                    // argument.
                    PortalScreenService.handle(player, pos, action, arg);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Skips players that fail canReceive, so no portal screen is queued for a closed connection.
     */
    public static void sendPortal(ServerPlayer player, PortalScreenData data) {
        if (canReceive(player)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Portal(data));
        }
    }

    /**
     * Client side: the position names which portal the screen acts on, since the server keeps no
     * per-screen context in this class.
     */
    public static void sendPortalAction(BlockPos pos, PortalScreenAction action, String arg) {
        CHANNEL.sendToServer(new PortalDo(pos, action, arg));
    }

    // ── Portal chooser + warmup ──

    /** server → client: open the chooser */
    public record Choice(PortalChoice choice) {
        /**
         * Opens the chooser on the client with the decoded PortalChoice; nothing is sent back
         * until the player picks.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PortalChooserScreen.show(choice)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** client → server: the pick */
    public record Choose(int index) {
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player != null) {
                    // The index is passed as received, with no range check in this handler, to
                    // PortalChooser.answer for the sending player.
                    com.tortavik.bsp_teleport.portal.PortalChooser.answer(player, index);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** server → client: the warmup HUD state */
    public record Warmup(String portal, int totalTicks, int ticksLeft, boolean held) {
        /**
         * All four values are forwarded untouched; the HUD gets the total and the remaining ticks
         * separately, so it can derive progress from them.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                            PortalWarmupHud.show(portal, totalTicks, ticksLeft, held)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** server → client: hold the departure state for this many ticks */
    public record Departing(int ticks) {
        /**
         * The tick count is the only payload; ClientDeparture.hold receives it as sent.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientDeparture.hold(ticks)));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Applies the same two connection tests as canReceive but not the m_9232_ test. For example, a
     * player passing both tests but failing m_9232_ is still sent this message.
     */
    public static void sendDeparting(ServerPlayer player, int ticks) {
        if (player.f_8906_ != null && player.f_8906_.m_6198_()) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Departing(ticks));
        }
    }

    /**
     * Uses the same inline two-part test as sendDeparting and is called once per update of the
     * warmup state, each call sending a full Warmup snapshot.
     */
    public static void sendWarmup(ServerPlayer player, String portal, int totalTicks,
                                  int ticksLeft, boolean held) {
        if (player.f_8906_ != null && player.f_8906_.m_6198_()) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new Warmup(portal, totalTicks, ticksLeft, held));
        }
    }

    /**
     * Also uses the inline two-part test rather than canReceive before opening the chooser on the
     * client.
     */
    public static void sendChoice(ServerPlayer player, PortalChoice choice) {
        if (player.f_8906_ != null && player.f_8906_.m_6198_()) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Choice(choice));
        }
    }

    // ── Access ──

    /** server → client: open the access screen */
    public record Popup(AccessPopup data) {
        /**
         * Carries an AccessPopup, which opens AccessScreen; the separate Access record below only
         * syncs state without opening anything.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AccessScreen.show(data)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** client → server: one access-screen action */
    public record AccessDo(AccessAction action, String arg) {
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player != null) {
                    // As with the other action records, the action and argument go straight to
                    // AccessService for the sending player.
                    com.tortavik.bsp_teleport.access.AccessService.handle(player, action, arg);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Skips players that fail canReceive, like sendAccess below, which shares the same guard.
     */
    public static void sendPopup(ServerPlayer player, AccessPopup data) {
        if (canReceive(player)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Popup(data));
        }
    }

    /**
     * Client side: the counterpart of AccessDo.handle, sending one action and its string argument.
     */
    public static void sendAccessAction(AccessAction action, String arg) {
        CHANNEL.sendToServer(new AccessDo(action, arg));
    }

    /** server → client: the player's full Access state */
    public record Access(AccessSync data) {
        /**
         * Hands the full AccessSync to ClientAccess.accept on the client, with no screen opened by
         * this handler.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> com.tortavik.bsp_teleport.client.ClientAccess.accept(data)));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * A full snapshot each time: the record carries the whole AccessSync, not a change.
     */
    public static void sendAccess(ServerPlayer player, AccessSync data) {
        if (canReceive(player)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Access(data));
        }
    }

    // ── Band ──

    /** server → client: the whole state */
    public record Data(BandData data) {
        /**
         * Passes the whole BandData to BandClient.show; MapMsg below also goes to BandClient,
         * through showMap instead.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BandClient.show(data)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** client → server: one Band button press */
    public record Action(BandAction action, String arg) {
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player != null) {
                    // BandService receives the button's action and raw argument, matched to the
                    // sender returned by getSender.
                    BandService.handle(player, action, arg);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Skips players that fail canReceive; each call encodes the entire BandData.
     */
    public static void sendData(ServerPlayer player, BandData data) {
        if (canReceive(player)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Data(data));
        }
    }

    /**
     * Client side: one button press becomes one Action message carrying its action and argument.
     */
    public static void sendAction(BandAction action, String arg) {
        CHANNEL.sendToServer(new Action(action, arg));
    }

    // ── Map ──

    /** server → client: open the map */
    public record MapMsg(MapData data) {
        /**
         * The map data goes to BandClient.showMap, so both Band state and the map are handled by
         * BandClient.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BandClient.showMap(data)));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Skips players that fail canReceive before the MapData is encoded and sent.
     */
    public static void sendMap(ServerPlayer player, MapData data) {
        if (canReceive(player)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MapMsg(data));
        }
    }

    // ── Spatial commerce ──

    /** server → client: open the shop screen with this view */
    public record Shop(ShopView view) {
        /**
         * The decoded ShopView is shown by AccessShopScreen on the client, with no other state
         * read here.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AccessShopScreen.show(view)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** client → server: a buy click */
    public record ShopBuy(BlockPos pos, int index, int token, int price,
                          boolean full, boolean take) {
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                // All six fields, including the client-chosen position, index and price, are
                // forwarded as received to AccessShops.buy.
                if (player != null) com.tortavik.bsp_teleport.shop.AccessShops.buy(
                        player, pos, index, token, price, full, take);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** client → server: a buy of the offered trade */
    public record OfferBuy(int token, int price, boolean full, boolean take) {
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                // Same shape as ShopBuy minus position and index, forwarded as received to
                // AccessShops.buyOffered.
                if (player != null) com.tortavik.bsp_teleport.shop.AccessShops.buyOffered(
                        player, token, price, full, take);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** client → server: publish an offering (empty copyFrom saves entries, otherwise copies) */
    public record ShopSave(BlockPos pos, String name, String message,
                           String copyFrom, List<ShopEntry> entries) {
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                // An empty copyFrom means save: name, message and entries are stored at pos. Any
                // other value means copy, and name, message and entries are then ignored. For
                // example, copyFrom "" saves the edited rows, while a non-empty value copies from
                // the location it names.
                if (copyFrom.isEmpty()) {
                    com.tortavik.bsp_teleport.shop.AccessShops.save(
                            player, pos, name, message, entries);
                } else {
                    com.tortavik.bsp_teleport.shop.AccessShops.copy(player, pos, copyFrom);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Skips players that fail canReceive; the view is encoded once per send.
     */
    public static void sendShop(ServerPlayer player, ShopView view) {
        if (canReceive(player)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Shop(view));
        }
    }

    /**
     * Client side: one buy click carries the shop position and row index together with token,
     * price and the two flags.
     */
    public static void sendShopBuy(BlockPos pos, int index, int token, int price,
                                   boolean full, boolean take) {
        CHANNEL.sendToServer(new ShopBuy(pos, index, token, price, full, take));
    }

    /**
     * Client side: buys the currently offered trade, so no position or index is needed.
     */
    public static void sendOfferBuy(int token, int price, boolean full, boolean take) {
        CHANNEL.sendToServer(new OfferBuy(token, price, full, take));
    }

    /**
     * Client side: pass an empty copyFrom to publish the given entries, or a non-empty one to
     * copy, in which case the entries are still sent but unused.
     */
    public static void sendShopSave(BlockPos pos, String name, String message,
                                    String copyFrom, List<ShopEntry> entries) {
        CHANNEL.sendToServer(new ShopSave(pos, name, message, copyFrom, entries));
    }
}
