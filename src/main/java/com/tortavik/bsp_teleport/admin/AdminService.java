/*
 * Serves the admin panel on the server: mayOpen gates both open and handle, and moderators who
 * pass it may only use OPEN, while admins may use every action. handle splits a
 * semicolon-separated argument into positional fields and applies the chosen action to warps,
 * settings, portals, access tokens or players. Most actions then call open, which resends a
 * complete AdminData snapshot assembled by build. Warp edits share editWarp, which loads, changes,
 * stores, persists and reports the warp. Setting changes are limited to the SETTINGS table, whose
 * ranges both clamp integer values and are sent to the panel for its sliders.
 */
package com.tortavik.bsp_teleport.admin;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.api.BspTeleportApi;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.network.BandPackets;
import com.tortavik.bsp_teleport.network.Messenger;
import com.tortavik.bsp_teleport.network.PlayerDirectory;
import com.tortavik.bsp_teleport.perm.Permissions;
import com.tortavik.bsp_teleport.portal.Portals;
import com.tortavik.bsp_teleport.storage.Storage;
import com.tortavik.bsp_teleport.teleport.AdminActions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of the admin panel. Admins may change things; moderators may only open the panel,
 * read only.
 */
public final class AdminService {
    /**
     * Private constructor, because the class holds only static members.
     */
    private AdminService() {
    }

    /**
     * A true result means the player may view the panel, not change it; handle narrows moderators
     * further to OPEN only.
     */
    public static boolean mayOpen(ServerPlayer player) {
        return Permissions.isAdmin(player) || BspCore.isModerator(player);
    }

    /**
     * Does nothing for players who fail mayOpen. Otherwise it builds a fresh snapshot on each
     * call, so calling it after an action shows the changed state.
     */
    public static void open(ServerPlayer player) {
        if (!mayOpen(player)) {
            return;
        }
        BandPackets.sendAdmin(player, build(player));
    }

    /**
     * Dispatches one panel action. arg holds positional fields separated by ';', read below as
     * first, second, third and, for some actions, parts[3] and parts[4].
     */
    public static void handle(ServerPlayer player, AdminAction action, String arg) {
        if (!mayOpen(player)) {
            return;
        }
        // readOnly is true for players admitted only through BspCore.isModerator; for them every
        // action except OPEN is dropped silently.
        boolean readOnly = !Permissions.isAdmin(player);
        if (readOnly && action != AdminAction.OPEN) {
            return;
        }
        // The limit of -1 keeps trailing empty fields, so "market;;" yields three parts. Missing
        // fields become "", so "market;50" gives first "market", second "50" and third "".
        String[] parts = arg.split(";", -1);
        String first = parts.length > 0 ? parts[0] : "";
        String second = parts.length > 1 ? parts[1] : "";
        String third = parts.length > 2 ? parts[2] : "";

        switch (action) {
            case OPEN -> open(player);

            // first is the setting id and second its value; setSetting ignores ids that are not in
            // SETTINGS.
            case SET_SETTING -> {
                setSetting(player, first, second);
                open(player);
            }

            // Creates the warp, or overwrites its position, cost and restricted flag, at the
            // admin's current position. An existing warp keeps its other fields. For
            // "market;50;true" the cost is 50 and the warp is restricted; a non-numeric cost
            // becomes 0.
            case SET_WARP -> {
                // The raw name is validated, but lookups and the stored name use normalise(first).
                if (TeleportData.validName(first)) {
                    Warp old = TeleportData.get(player.f_8924_).warp(TeleportData.normalise(first));
                    Warp warp = old == null
                            ? new Warp(TeleportData.normalise(first), Position.of(player),
                            parseInt(second, 0), Boolean.parseBoolean(third))
                            : old.withPosition(Position.of(player)).withCost(parseInt(second, 0))
                            .withRestricted(Boolean.parseBoolean(third));
                    TeleportData.get(player.f_8924_).setWarp(warp);
                    // Persisted after the in-memory update, so Storage receives the final Warp.
                    Storage.warpSaved(warp);
                    // Reports the permission node for a restricted warp, or "-" otherwise, plus
                    // the cost text from costLine.
                    tell(player, "warp.set", warp.name(),
                            warp.restricted() ? Permissions.warpNode(warp.name()) : "-", costLine(warp));
                } else {
                    tell(player, "warp.bad_name");
                }
                open(player);
            }

            case MOVE_WARP -> {
                // Moves an existing warp to where the admin stands; editWarp reports an unknown
                // name instead.
                editWarp(player, first, w -> w.withPosition(Position.of(player)));
                open(player);
            }

            case WARP_COST -> {
                // second is the cost and third the pieces flag. A non-numeric cost keeps the
                // current one, and a negative cost clamps to 0. An empty third keeps the pieces
                // flag, and any text other than "pieces" clears it. For "market;-5;" the result is
                // cost 0 with pieces unchanged.
                editWarp(player, first, w -> w
                        .withCost(Math.max(0, parseInt(second, w.cost())),
                                third.isEmpty() ? w.pieces() : third.equals("pieces")));
                open(player);
            }

            case WARP_RESTRICT -> {
                // Only "true", in any case, restricts the warp; any other text lifts the
                // restriction.
                editWarp(player, first, w -> w.withRestricted(Boolean.parseBoolean(second)));
                open(player);
            }

            case WARP_ICON -> {
                // The icon is taken from the item the admin holds.
                String icon = com.tortavik.bsp_teleport.util.Icons.heldItemId(player);
                // The icon id is read once, before the lambda runs, and the lambda captures it.
                editWarp(player, first, w -> w.withIcon(icon));
                open(player);
            }

            case RELOAD -> {
                // The reload happens before open, so the reopened panel shows the reloaded values.
                TeleportConfig.reload(player.f_8924_);
                player.m_5661_(Component.m_237115_("message.bsp_teleport.admin.reloaded"), false);
                open(player);
            }

            case DEL_WARP -> {
                // Storage is only told when deleteWarp reports success. An unknown name gives no
                // message; the panel just refreshes.
                if (TeleportData.get(player.f_8924_).deleteWarp(first)) {
                    Storage.warpDeleted(TeleportData.normalise(first));
                    tell(player, "warp.deleted", TeleportData.normalise(first));
                }
                open(player);
            }

            case GO_WARP -> {
                // An unknown warp is ignored silently, and this action does not reopen the panel.
                Warp warp = TeleportData.get(player.f_8924_).warp(first);
                if (warp != null) {
                    BspTeleportApi.get().teleport(player, warp.position().toDestination(""));
                }
            }

            // Actions that move players are handed off to the API or to AdminActions, and none of
            // them refreshes the panel.
            case GO_SERVER -> BspTeleportApi.get().sendToServer(player, first);

            // "*" is passed on as "all"; any other value is passed through as given.
            case BRING_ALL -> AdminActions.bringAll(player, "*".equals(first) ? "all" : first);

            case SEND_ALL -> AdminActions.sendAll(player, first, second);

            case BRING_PLAYER -> AdminActions.bringPlayer(player, first);

            case GO_PLAYER -> AdminActions.goToPlayer(player, first);

            case GO_OFFLINE -> AdminActions.goToOffline(player, first);

            case WARP_PORTAL -> {
                // The portal destination list depends on this flag.
                editWarp(player, first, w -> w.withPortal(Boolean.parseBoolean(second)));
                // Portals is told after the portal flag changes, because its destination list
                // depends on that flag.
                Portals.destinationsChanged();
                open(player);
            }

            case GO_PORTAL -> {
                // Looks up the portal row by the id in first; an unknown id does nothing.
                com.tortavik.bsp_teleport.data.PortalRow row = Portals.rowById(first);
                if (row != null) {
                    com.tortavik.bsp_teleport.portal.PortalActions.goTo(player, row);
                }
            }

            case PORTAL_COMMAND -> {
                com.tortavik.bsp_teleport.data.PortalRow row = Portals.rowById(first);
                if (row != null) {
                    // second is the command text for the row. The panel is refreshed even when the
                    // row is unknown.
                    com.tortavik.bsp_teleport.portal.PortalActions.command(player, row, second);
                }
                open(player);
            }

            case ACCESS_SERVER -> {
                // second is parsed the same way for both the change and the message key, so the
                // two always agree.
                com.tortavik.bsp_teleport.access.AccessService.setRestricted(
                        player.f_8924_, first, Boolean.parseBoolean(second));
                tell(player, Boolean.parseBoolean(second)
                        ? "access.server_on" : "access.server_off", first);
                open(player);
            }

            case TOKEN_ASSIGN -> {
                // first=code  second=kind  third=target
                int code = parseInt(first, 0);
                com.tortavik.bsp_teleport.access.AccessGrant.Kind kind = kindOf(second);
                if (code >= 1 && code <= TokenAssignment.COUNT && kind != null && !third.isEmpty()) {
                    // SERVER targets go through properName. REGION targets without ':' get this
                    // server's name as a prefix, so "spawn" on server "lobby" becomes
                    // "lobby:spawn". Any other kind uses third unchanged.
                    String target = kind == com.tortavik.bsp_teleport.access.AccessGrant.Kind.SERVER
                            ? com.tortavik.bsp_teleport.access.AccessService.properName(
                                    player.f_8924_, third)
                            : kind == com.tortavik.bsp_teleport.access.AccessGrant.Kind.REGION
                                    && !third.contains(":")
                            ? TeleportConfig.serverName() + ":" + third : third;
                    // Re-targeting keeps the price and hours of the token it replaces.
                    com.tortavik.bsp_teleport.access.TokenAssignment existing =
                            com.tortavik.bsp_teleport.access.AccessService.tokens(
                                    player.f_8924_).get(code);
                    // A code with no token yet starts with ACCESS_RENT_HOURS (168 as the
                    // fallback), an empty hint and TokenPrice.NONE.
                    com.tortavik.bsp_teleport.access.TokenAssignment token =
                            new com.tortavik.bsp_teleport.access.TokenAssignment(code, kind, target,
                                    existing == null
                                            ? TeleportConfig.getOr(TeleportConfig.ACCESS_RENT_HOURS, 168)
                                            : existing.rentHours(),
                                    existing == null ? "" : existing.hint(),
                                    existing == null
                                            ? com.tortavik.bsp_teleport.access.TokenPrice.NONE
                                            : existing.price());
                    com.tortavik.bsp_teleport.access.AccessService.setToken(player.f_8924_, token);
                    tell(player, "access.token_set", com.tortavik.bsp_teleport.access.TokenAssignment.roman(code),
                            token.describe(), token.rentHours());
                }
                open(player);
            }

            case TOKEN_CLEAR -> {
                int code = parseInt(first, 0);
                if (code >= 1 && code <= TokenAssignment.COUNT) {
                    com.tortavik.bsp_teleport.access.AccessService.clearToken(player.f_8924_, code);
                    tell(player, "access.token_cleared",
                            com.tortavik.bsp_teleport.access.TokenAssignment.roman(code));
                }
                open(player);
            }

            case TOKEN_HOURS, TOKEN_HINT -> {
                // Both actions edit only a token that already exists for the code; a non-numeric
                // code is parsed as 0.
                int code = parseInt(first, 0);
                com.tortavik.bsp_teleport.access.TokenAssignment existing =
                        com.tortavik.bsp_teleport.access.AccessService.tokens(player.f_8924_).get(code);
                if (existing != null) {
                    // Hours are clamped to 1..8760, and non-numeric input keeps the current hours.
                    // For example "3;0" gives 1 and "3;10000" gives 8760. A hint is stored
                    // trimmed.
                    com.tortavik.bsp_teleport.access.TokenAssignment edited =
                            action == AdminAction.TOKEN_HOURS
                                    ? existing.withHours(Math.max(1, Math.min(8760,
                                            parseInt(second, existing.rentHours())))) // a year at most
                                    : existing.withHint(second.trim());
                    com.tortavik.bsp_teleport.access.AccessService.setToken(player.f_8924_, edited);
                    // Both message keys receive the roman numeral and the token's rent hours.
                    tell(player, action == AdminAction.TOKEN_HOURS ? "access.token_hours"
                                    : "access.token_hint",
                            com.tortavik.bsp_teleport.access.TokenAssignment.roman(code),
                            edited.rentHours());
                }
                open(player);
            }

            case TOKEN_PRICE -> {
                // first=code second=rent|full third=enabled fourth=price fifth=pieces
                int code = parseInt(first, 0);
                com.tortavik.bsp_teleport.access.TokenAssignment existing =
                        com.tortavik.bsp_teleport.access.AccessService.tokens(player.f_8924_).get(code);
                // The fourth and fifth fields are read straight from parts, because first, second
                // and third cover only three.
                String priceStr = parts.length > 3 ? parts[3] : "";
                String piecesStr = parts.length > 4 ? parts[4] : "";
                // second must be exactly "rent" or "full"; it selects which tier of the price is
                // edited.
                if (existing != null && ("rent".equals(second) || "full".equals(second))) {
                    boolean full = "full".equals(second);
                    // third enables the tier and fifth sets pieces. The price in the fourth field
                    // clamps at 0, and if it is not a number the tier's current price is kept.
                    // clean() runs before the price is stored.
                    com.tortavik.bsp_teleport.access.TokenPrice price = existing.price().with(full,
                            Boolean.parseBoolean(third),
                            Math.max(0, parseInt(priceStr, existing.price().price(full))),
                            Boolean.parseBoolean(piecesStr)).clean();
                    com.tortavik.bsp_teleport.access.AccessService.setToken(player.f_8924_,
                            existing.withPrice(price));
                    // The description uses the token's rent hours and the edited tier.
                    tell(player, "access.token_price",
                            com.tortavik.bsp_teleport.access.TokenAssignment.roman(code),
                            com.tortavik.bsp_teleport.access.AccessService.describePrice(price, full,
                                    existing.rentHours()));
                }
                open(player);
            }

            case WARP_RULE_ADD -> {
                // first=warp second=kind third=value fourth=number fifth=flag
                String countStr = parts.length > 3 ? parts[3] : "";
                String consumeStr = parts.length > 4 ? parts[4] : "";
                // AccessRule.of returns null for input it rejects; a count that is not a number
                // becomes 0.
                com.tortavik.bsp_teleport.access.AccessRule rule =
                        com.tortavik.bsp_teleport.access.AccessRule.of(second, third,
                                parseInt(countStr, 0), Boolean.parseBoolean(consumeStr));
                if (rule == null) {
                    // TIME rules report portal.bad_hours and other kinds report access.rule_bad,
                    // both with the argument 4.
                    tell(player, second.equalsIgnoreCase("TIME") ? "portal.bad_hours"
                            : "access.rule_bad", 4);
                } else {
                    var existing = TeleportData.get(player.f_8924_).warp(first);
                    // A missing warp yields an empty rule list, so the else branch runs and
                    // editWarp reports the unknown name.
                    var rules = existing == null ? java.util.List.<com.tortavik.bsp_teleport.access
                            .AccessRule>of()
                            : com.tortavik.bsp_teleport.access.AccessRule.parseList(existing.rules());
                    // add returns null when the new rule conflicts with the current rules.
                    java.util.List<com.tortavik.bsp_teleport.access.AccessRule> next =
                            com.tortavik.bsp_teleport.access.AccessRule.add(rules, rule);
                    if (existing != null && next == null) {
                        // The new rule does not fit with the existing ones.
                        com.tortavik.bsp_teleport.portal.PortalActions.refuseRule(player, rules, rule);
                    } else {
                        // The null check in the lambda keeps the warp unchanged if the rule could
                        // not be added.
                        editWarp(player, first, w -> next == null ? w
                                : w.withRules(com.tortavik.bsp_teleport.access.AccessRule
                                        .serializeList(next)));
                    }
                }
                open(player);
            }

            case WARP_RULE_DEL -> {
                // first=warp second=index
                int idx = parseInt(second, -1);
                editWarp(player, first, w -> {
                    java.util.List<com.tortavik.bsp_teleport.access.AccessRule> rules =
                            com.tortavik.bsp_teleport.access.AccessRule.parseList(w.rules());
                    if (idx >= 0 && idx < rules.size()) {
                        // Removing by index needs parseList to return a modifiable list.
                        rules.remove(idx);
                    }
                    return w.withRules(com.tortavik.bsp_teleport.access.AccessRule.serializeList(rules));
                });
                open(player);
            }

            case TOKEN_STACK -> {
                // Give the admin a token stack for this code.
                int code = parseInt(first, 0);
                if (code >= 1 && code <= TokenAssignment.COUNT) {
                    com.tortavik.bsp_teleport.item.AccessTokenItem item =
                            (com.tortavik.bsp_teleport.item.AccessTokenItem)
                                    com.tortavik.bsp_teleport.registry.ModItems.ACCESS_TOKENS[code - 1].get();
                    var stack = item.stack("full".equalsIgnoreCase(second)
                            ? com.tortavik.bsp_teleport.access.AccessGrant.Tier.FULL
                            : com.tortavik.bsp_teleport.access.AccessGrant.Tier.RENT, parseInt(third, 0));
                    // If m_36054_ returns false, the same stack is passed to m_36176_ instead.
                    if (!player.m_150109_().m_36054_(stack)) {
                        player.m_36176_(stack, false);
                    }
                    tell(player, "access.stack_given",
                            com.tortavik.bsp_teleport.access.TokenAssignment.roman(code),
                            "full".equalsIgnoreCase(second) ? "full" : "rent");
                }
            }
        }
    }

    @Nullable
    private static com.tortavik.bsp_teleport.access.AccessGrant.Kind kindOf(String raw) {
        try {
            return com.tortavik.bsp_teleport.access.AccessGrant.Kind.valueOf(
                    raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Shared path for warp edits: an unknown name is reported and stops the edit. Otherwise the
     * edited copy replaces the warp in TeleportData, is persisted through Storage, and is reported
     * with the same message as SET_WARP.
     */
    private static void editWarp(ServerPlayer player, String name, WarpEdit edit) {
        TeleportData data = TeleportData.get(player.f_8924_);
        Warp warp = data.warp(name);
        if (warp == null) {
            tell(player, "warp.unknown", name);
            return;
        }
        Warp edited = edit.apply(warp);
        data.setWarp(edited);
        Storage.warpSaved(edited);
        tell(player, "warp.set", edited.name(),
                edited.restricted() ? Permissions.warpNode(edited.name()) : "-", costLine(edited));
    }

    /** The cost as the panel shows it. */
    static String costLine(Warp warp) {
        // A cost of zero or less shows as "free"; a positive cost is formatted by
        // TeleportActions.costText.
        return warp.cost() <= 0 ? "free"
                : com.tortavik.bsp_teleport.teleport.TeleportActions.costText(warp, warp.cost());
    }

    /**
     * The lambdas in handle implement this, each returning a changed copy of the warp.
     */
    private interface WarpEdit {
        Warp apply(Warp warp);
    }

    // ---------------------------------------------------------------- tunable settings

    /** The settings the panel offers, with the range the slider allows. */
    private record Entry(String id, net.minecraftforge.common.ForgeConfigSpec.ConfigValue<?> value,
                         String kind, int min, int max, int step) {
    }

    /**
     * This order is the row order build sends to the panel. min and max clamp INT values in
     * setSetting. For TEXT and LIST entries the range and step only travel to the panel, and
     * setSetting does not apply them.
     */
    private static final List<Entry> SETTINGS = List.of(
            new Entry("warmup", TeleportConfig.WARMUP_SECONDS, "INT", 0, 120, 1),
            new Entry("cooldown", TeleportConfig.COOLDOWN_SECONDS, "INT", 0, 3600, 5),
            new Entry("cancelOnDamage", TeleportConfig.CANCEL_ON_DAMAGE, "BOOL", 0, 1, 1),
            new Entry("cancelOnMove", TeleportConfig.CANCEL_ON_MOVE, "BOOL", 0, 1, 1),
            new Entry("skipCooldownCoins", TeleportConfig.SKIP_COOLDOWN_COINS, "INT", 0, 100000, 10),
            new Entry("raidHomeDistance", TeleportConfig.RAID_HOME_DISTANCE, "INT", 0, 10000, 10),
            new Entry("raidRandomDistance", TeleportConfig.RAID_RANDOM_DISTANCE, "INT", 0, 10000, 10),
            new Entry("rtpEnabled", TeleportConfig.RTP_ENABLED, "BOOL", 0, 1, 1),
            new Entry("rtpMinRadius", TeleportConfig.RTP_MIN_RADIUS, "INT", 0, 1000000, 100),
            new Entry("rtpMaxRadius", TeleportConfig.RTP_MAX_RADIUS, "INT", 1, 1000000, 500),
            new Entry("rtpUseBorder", TeleportConfig.RTP_USE_BORDER, "BOOL", 0, 1, 1),
            new Entry("requestSeconds", TeleportConfig.REQUEST_SECONDS, "INT", 5, 600, 5),
            new Entry("globalSpawnWarp", TeleportConfig.GLOBAL_SPAWN_WARP, "TEXT", 0, 16, 0),
            new Entry("rtpMinY", TeleportConfig.RTP_MIN_Y, "INT", -2048, 2048, 8),
            new Entry("rtpMaxY", TeleportConfig.RTP_MAX_Y, "INT", -2048, 2048, 8),
            new Entry("backRestrictedWorlds", TeleportConfig.BACK_RESTRICTED_WORLDS, "LIST", 0, 255, 0),
            new Entry("sounds", TeleportConfig.SOUNDS, "BOOL", 0, 1, 1));

    /**
     * The casts are unchecked, so each entry's kind must match the actual type of its ConfigValue.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setSetting(ServerPlayer player, String id, String value) {
        // A linear scan by id, which is cheap for a table this small.
        for (Entry entry : SETTINGS) {
            if (!entry.id().equals(id)) {
                continue;
            }
            try {
                switch (entry.kind()) {
                    // Values are clamped to the entry's range, so cooldown "5000" becomes 3600 and
                    // warmup "-3" becomes 0. A NumberFormatException is caught below as a
                    // RuntimeException.
                    case "INT" -> ((net.minecraftforge.common.ForgeConfigSpec.ConfigValue<Integer>) entry.value())
                            .set(Math.max(entry.min(), Math.min(entry.max(),
                                    Integer.parseInt(value.trim()))));
                    case "BOOL" -> ((net.minecraftforge.common.ForgeConfigSpec.ConfigValue<Boolean>) entry.value())
                            .set(Boolean.parseBoolean(value.trim()));
                    case "LIST" -> {
                        java.util.List<String> items = new java.util.ArrayList<>();
                        // Items are comma-separated, and blank ones are dropped, so "a, ,b" is
                        // stored as [a, b].
                        for (String part : value.split(",")) {
                            if (!part.trim().isEmpty()) {
                                items.add(part.trim());
                            }
                        }
                        ((net.minecraftforge.common.ForgeConfigSpec.ConfigValue<java.util.List<String>>) entry.value())
                                .set(items);
                    }
                    // TEXT and any other kind are stored as trimmed strings.
                    default -> ((net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String>) entry.value())
                            .set(value.trim());
                }
                // The spec is saved after each successful change, so nothing is written when
                // parsing fails.
                TeleportConfig.SPEC.save();
                com.tortavik.bsp_teleport.BSPTeleport.LOGGER.info(
                        "{} set {} to {}", player.m_36316_().getName(), id, value.trim());
                // Of all the settings, only rtpEnabled is announced through Messenger.
                if (id.equals("rtpEnabled")) {
                    // Let the other servers know.
                    com.tortavik.bsp_teleport.network.Messenger.announce(player.f_8924_);
                }
            } catch (RuntimeException e) {
                // The failure text is a plain message built from the exception, not a translation
                // key.
                player.m_5661_(Component.m_237113_(
                        "Could not set " + id + ": " + e.getMessage()), false);
            }
            // Stops after the first matching id; an unknown id changes nothing and sends no
            // message.
            return;
        }
    }

    /**
     * Builds the full panel snapshot. The read-only flag is true exactly when the player is not an
     * admin.
     */
    public static AdminData build(ServerPlayer player) {
        List<AdminData.Setting> settings = new ArrayList<>();
        for (Entry entry : SETTINGS) {
            // Reads with a null fallback; String.valueOf then shows a missing value as "null".
            Object raw = TeleportConfig.getOr(entry.value(), null);
            // Lists are joined with commas, the same format the LIST branch of setSetting parses
            // back.
            String shown = raw instanceof List<?> list
                    ? String.join(",", list.stream().map(String::valueOf).toList())
                    : String.valueOf(raw);
            settings.add(new AdminData.Setting(entry.id(), shown, entry.kind(),
                    entry.min(), entry.max(), entry.step()));
        }
        List<AdminData.WarpRow> warps = new ArrayList<>();
        for (Warp warp : TeleportData.get(player.f_8924_).warps()) {
            warps.add(new AdminData.WarpRow(warp.name(), warp.position().server(), warp.cost(),
                    warp.restricted(), warp.icon(), warp.portal(), warp.rules(), warp.pieces()));
        }
        List<AdminData.ServerRow> servers = new ArrayList<>();
        List<String> here = new ArrayList<>();
        // This server's row comes from its live player list and is added first with both flags
        // true.
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            here.add(other.m_36316_().getName());
        }
        servers.add(new AdminData.ServerRow(TeleportConfig.serverName(), true, true, here));
        // Other servers come from the PlayerDirectory snapshot. This server's name is skipped
        // there so it does not appear twice.
        for (Map.Entry<String, List<String>> entry : PlayerDirectory.snapshot().entrySet()) {
            if (!entry.getKey().equals(TeleportConfig.serverName())) {
                servers.add(new AdminData.ServerRow(entry.getKey(), PlayerDirectory.isOnline(entry.getKey()),
                        false, entry.getValue()));
            }
        }

        List<AdminData.PortalEntry> portals = new ArrayList<>();
        for (com.tortavik.bsp_teleport.data.PortalRow row : Portals.rows()) {
            // leads collects the targets of the destinations that are themselves portals.
            List<String> leads = new ArrayList<>();
            for (com.tortavik.bsp_teleport.portal.PortalDestination dest : row.destinations()) {
                if (dest.isPortal()) {
                    leads.add(dest.target());
                }
            }
            // Suffixes are added to the summary text, so an arrive-only row with warm-up 5 reads
            // "... (arrive only), warm-up 5 s".
            portals.add(new AdminData.PortalEntry(row.id(), row.name(), row.server(), row.world(),
                    row.x(), row.y(), row.z(),
                    Portals.summary(row.destinations())
                            + (row.arriveOnly() ? " (arrive only)" : "")
                            + (row.warmup() > 0 ? ", warm-up " + row.warmup() + " s" : ""),
                    row.linkId(), row.status(), row.doors(), leads));
        }
        // Own server first, then by server, then by name within a server.
        portals.sort((a, b) -> a.server().equals(b.server())
                ? a.name().compareToIgnoreCase(b.name())
                : a.server().equals(TeleportConfig.serverName()) ? -1
                : b.server().equals(TeleportConfig.serverName()) ? 1 : a.server().compareTo(b.server()));
        // One row per code from 1 to COUNT. Unassigned codes get empty rows with TokenPrice.NONE,
        // so the panel always receives COUNT rows.
        List<AdminData.TokenRow> tokens = new ArrayList<>();
        Map<Integer, com.tortavik.bsp_teleport.access.TokenAssignment> assigned =
                com.tortavik.bsp_teleport.access.AccessService.tokens(player.f_8924_);
        for (int code = 1; code <= TokenAssignment.COUNT; code++) {
            com.tortavik.bsp_teleport.access.TokenAssignment token = assigned.get(code);
            tokens.add(token == null
                    ? new AdminData.TokenRow(code, "", "", 0, "",
                            com.tortavik.bsp_teleport.access.TokenPrice.NONE)
                    : new AdminData.TokenRow(code, token.kind().name().toLowerCase(Locale.ROOT),
                            token.target(), token.rentHours(), token.hint(), token.price()));
        }
        // The restricted-server collection is copied into a new ArrayList before it goes into the
        // snapshot.
        return new AdminData(TeleportConfig.serverName(), !Permissions.isAdmin(player),
                Storage.status(player.f_8924_), Messenger.status(), settings, warps, servers,
                portals, tokens, new ArrayList<>(
                com.tortavik.bsp_teleport.access.AccessService.restricted(player.f_8924_)),
                com.tortavik.bsp_teleport.access.AccessService.enabled(),
                TeleportConfig.singlePlayer());
    }

    /**
     * Trims the value before parsing; text that is not a number gives the fallback, e.g. " 12 "
     * gives 12 and "x" gives the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Prefixes the key with "message.bsp_teleport." and passes args to the translatable message.
     */
    private static void tell(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_("message.bsp_teleport." + key, args), false);
    }
}
