/*
 * Builds the brigadier trees for server-region access: a player command to pick one's own main
 * server, and an admin subtree that edits restricted servers, per-player grants and numbered token
 * assignments. Each handler reads its arguments from the context, normalises the target where the
 * kind needs it, calls AccessService to read or change state, and reports through tell. The grant,
 * revoke and token subtrees are filled in one loop over AccessGrant.Kind, so each kind gets its
 * literal in all three. Refusals and unknown tokens return 0, and successful handlers return 1.
 */
package com.tortavik.bsp_teleport.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.access.TokenPrice;
import com.tortavik.bsp_teleport.item.AccessTokenItem;
import com.tortavik.bsp_teleport.network.PlayerDirectory;
import com.tortavik.bsp_teleport.registry.ModItems;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Server-region access commands: the {@code mainserver} player command plus everything under
 * {@code /bsptp access} (servers, server, list, main, grant, revoke, tokens, stack, token).
 * {@code mainserver} is only for players and fails in single-player mode.
 */
public final class AccessCommands {
    /**
     * Holds only static builders and handlers, so it is never instantiated.
     */
    private AccessCommands() {
    }

    /**
     * Lists this server's own name first, then every server PlayerDirectory reports; distinct
     * drops the duplicate when the directory also lists this server. Any SERVER target argument
     * uses it, so any known server can be offered.
     */
    private static final SuggestionProvider<CommandSourceStack> SERVERS = (ctx, b) -> SharedSuggestionProvider.m_82981_(
            Stream.concat(Stream.of(TeleportConfig.serverName()), PlayerDirectory.servers().stream()).distinct(), b);

    /**
     * Offers only the names AccessService.restricted returns, the same set that the access server
     * subcommand switches on and off.
     */
    private static final SuggestionProvider<CommandSourceStack> RESTRICTED = (ctx, b) -> SharedSuggestionProvider
            .m_82970_(AccessService.restricted(ctx.getSource().m_81377_()), b);

    /** {@code /mainserver <server>} - the player picks their own main server. */
    public static LiteralArgumentBuilder<CommandSourceStack> mainServer() {
        // Only sources whose entity is a ServerPlayer see this command, so the handler takes the
        // source's player without handling a console or command block.
        return Commands.m_82127_("mainserver").requires(src -> src.m_81373_() instanceof ServerPlayer)
                .then(Commands.m_82129_("server", StringArgumentType.word()).suggests(RESTRICTED).executes(ctx -> {
                    // The refusal is sent as an error before AccessService is called, so nothing
                    // changes in single-player mode.
                    if (TeleportConfig.singlePlayer()) {
                        ctx.getSource().m_81352_(Component.m_237115_("message.bsp_teleport.single_player"));
                        return 0;
                    }
                    // The typed word goes to chooseMain unchanged; its boolean becomes the command
                    // result 1 or 0.
                    return AccessService.chooseMain(ctx.getSource().m_81375_(),
                            StringArgumentType.getString(ctx, "server")) ? 1 : 0;
                }));
    }

    /** {@code /bsptp access ...} - the whole admin tree. */
    public static LiteralArgumentBuilder<CommandSourceStack> access() {
        // Subcommands with no per-kind branches go here. The two rent literals under stack merge
        // into one node, so rent alone uses 0 hours and rent <hours> uses the typed value. Grant,
        // revoke and token are attached at the end, once the Kind loop has filled them.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("access")
                .then(Commands.m_82127_("servers").executes(AccessCommands::servers))
                .then(Commands.m_82127_("server").then(Commands.m_82129_("server", StringArgumentType.word())
                        .suggests(SERVERS).then(Commands.m_82129_("on", BoolArgumentType.bool()).executes(ctx -> {
                            // Unlike grant and main, this subcommand does not run the typed name
                            // through properName before it is stored.
                            String name = StringArgumentType.getString(ctx, "server");
                            boolean on = BoolArgumentType.getBool(ctx, "on");
                            // Both true and false return 1, so turning off a server that was never
                            // restricted still reports success.
                            AccessService.setRestricted(ctx.getSource().m_81377_(), name, on);
                            tell(ctx, on ? "access.server_on" : "access.server_off", name);
                            return 1;
                        }))))
                .then(Commands.m_82127_("list").then(Commands.m_82129_("player", EntityArgument.player())
                        .executes(AccessCommands::list)))
                .then(Commands.m_82127_("main").then(Commands.m_82129_("player", EntityArgument.player())
                        .then(Commands.m_82129_("server", StringArgumentType.word()).suggests(RESTRICTED)
                                .executes(ctx -> {
                                    // Forcing a main server is two calls in a fixed order: the old
                                    // main SERVER grant is revoked, then the new one is granted,
                                    // so grant never sees the old main still in place.
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    // properName gives the stored form of the name, and that form
                                    // is used both for the grant and for the message.
                                    String server = AccessService.properName(ctx.getSource().m_81377_(),
                                            StringArgumentType.getString(ctx, "server"));
                                    // Forcing the main server replaces the previous one.
                                    AccessService.revoke(ctx.getSource().m_81377_(), target.m_20148_(),
                                            AccessGrant.Kind.SERVER, AccessService.mainServer(target) == null ? ""
                                                    : AccessService.mainServer(target));
                                    // Only RENT grants carry hours in this file, so MAIN passes 0.
                                    // A non-null result is a message key, and it is reported in
                                    // place of access.granted.
                                    String refusal = AccessService.grant(ctx.getSource().m_81377_(), target.m_20148_(),
                                            AccessGrant.Kind.SERVER, server, AccessGrant.Tier.MAIN, 0);
                                    tell(ctx, refusal == null ? "access.granted" : refusal, server,
                                            Component.m_237115_("message.bsp_teleport.access.tier_main"));
                                    // A refused grant returns 0 even though the previous main
                                    // server has already been revoked.
                                    return refusal == null ? 1 : 0;
                                }))))
                .then(Commands.m_82127_("tokens").executes(AccessCommands::tokens))
                .then(Commands.m_82127_("stack").then(Commands.m_82129_("n",
                                IntegerArgumentType.integer(1, TokenAssignment.COUNT))
                        .then(Commands.m_82127_("full").executes(ctx -> stack(ctx, AccessGrant.Tier.FULL, 0)))
                        .then(Commands.m_82127_("rent").executes(ctx -> stack(ctx, AccessGrant.Tier.RENT, 0)))
                        .then(Commands.m_82127_("rent").then(
                                Commands.m_82129_("hours", IntegerArgumentType.integer(1, 24 * 365))
                                        .executes(ctx -> stack(ctx, AccessGrant.Tier.RENT,
                                                IntegerArgumentType.getInteger(ctx, "hours")))))));

        // grant <player> <kind> <target> <main|full|rent [hours]>: one subtree per kind.
        LiteralArgumentBuilder<CommandSourceStack> grant = Commands.m_82127_("grant")
                .then(Commands.m_82129_("player", EntityArgument.player()));
        // Starts as a bare literal. As with grant, the loop adds one player argument per kind, and
        // brigadier merges these into a single player node.
        LiteralArgumentBuilder<CommandSourceStack> revoke = Commands.m_82127_("revoke");
        // The range 1..TokenAssignment.COUNT keeps n within the token slots that stack indexes as
        // ACCESS_TOKENS[n - 1]. Hint with no text stores an empty hint, and the kind literals are
        // added in the loop below.
        RequiredArgumentBuilder<CommandSourceStack, Integer> token = Commands.m_82129_("n",
                IntegerArgumentType.integer(1, TokenAssignment.COUNT))
                        .then(Commands.m_82127_("clear").executes(ctx -> {
                            // The slot number is shown as a Roman numeral in replies, the same
                            // form the tokens listing uses.
                            int n = IntegerArgumentType.getInteger(ctx, "n");
                            AccessService.clearToken(ctx.getSource().m_81377_(), n);
                            tell(ctx, "access.token_cleared", TokenAssignment.roman(n));
                            return 1;
                        }))
                        .then(Commands.m_82127_("hours").then(
                                Commands.m_82129_("hours", IntegerArgumentType.integer(1, 24 * 365))
                                        .executes(ctx -> editToken(ctx, t -> t.withHours(
                                                IntegerArgumentType.getInteger(ctx, "hours")),
                                                "access.token_hours"))))
                        .then(Commands.m_82127_("hint").executes(ctx -> editToken(ctx, t -> t.withHint(""),
                                "access.token_hint")))
                        .then(Commands.m_82127_("hint").then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                .executes(ctx -> editToken(ctx,
                                        t -> t.withHint(StringArgumentType.getString(ctx, "text")),
                                        "access.token_hint"))));

        // Each kind adds its lowercased name as a literal under grant, revoke and token <n>.
        // Locale.ROOT keeps the literal the same on every server locale. Each pass adds another
        // "player" argument to grant, and brigadier merges these, so all kinds hang off one player
        // node.
        for (AccessGrant.Kind kind : AccessGrant.Kind.values()) {
            String word = kind.name().toLowerCase(Locale.ROOT);
            // StringArgumentType.string() accepts a quoted string, but unquoted it allows only
            // letters, digits and _ - . +. A region target such as hub:spawn must therefore be
            // typed in quotes.
            RequiredArgumentBuilder<CommandSourceStack, String> targetArg = Commands.m_82129_("target",
                    StringArgumentType.string());
            // Only SERVER targets get suggestions; every other kind takes free text.
            if (kind == AccessGrant.Kind.SERVER) {
                targetArg = targetArg.suggests(SERVERS);
            }
            // Plain rent uses TeleportConfig.getOr(ACCESS_RENT_HOURS, 168), where 168 is 7 × 24
            // hours. An explicit hours value is limited to 1..8760 (24 × 365).
            grant.then(Commands.m_82129_("player", EntityArgument.player())
                    .then(Commands.m_82127_(word).then(targetArg
                            .then(Commands.m_82127_("main").executes(ctx -> grant(ctx, kind, AccessGrant.Tier.MAIN, 0)))
                            .then(Commands.m_82127_("full").executes(ctx -> grant(ctx, kind, AccessGrant.Tier.FULL, 0)))
                            .then(Commands.m_82127_("rent").executes(ctx -> grant(ctx, kind, AccessGrant.Tier.RENT,
                                    TeleportConfig.getOr(TeleportConfig.ACCESS_RENT_HOURS, 168))))
                            .then(Commands.m_82127_("rent").then(
                                    Commands.m_82129_("hours", IntegerArgumentType.integer(1, 24 * 365))
                                            .executes(ctx -> grant(ctx, kind, AccessGrant.Tier.RENT,
                                                    IntegerArgumentType.getInteger(ctx, "hours"))))))));
            // As in grant: SERVER targets go through properName and a REGION without ":" gets this
            // server's prefix. Every other kind is revoked exactly as typed.
            revoke.then(Commands.m_82129_("player", EntityArgument.player()).then(Commands.m_82127_(word)
                    .then(Commands.m_82129_("target", StringArgumentType.string()).executes(ctx -> {
                        // Revoke has no tier, so it needs only the player, the kind and the
                        // target.
                        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                        String what = StringArgumentType.getString(ctx, "target");
                        boolean ok = AccessService.revoke(ctx.getSource().m_81377_(), target.m_20148_(), kind,
                                kind == AccessGrant.Kind.SERVER
                                        ? AccessService.properName(ctx.getSource().m_81377_(), what)
                                        : kind == AccessGrant.Kind.REGION && !what.contains(":")
                                        ? TeleportConfig.serverName() + ":" + what : what);
                        // The reply echoes the target as typed, not its normalised form. For
                        // example, revoke Steve region spawn on server hub removes hub:spawn but
                        // reports spawn.
                        tell(ctx, ok ? "access.revoked" : "access.none", what);
                        return ok ? 1 : 0;
                    }))));
            // Token targets get their own argument builder with the same SERVER-only suggestions
            // as the grant target.
            RequiredArgumentBuilder<CommandSourceStack, String> tokenTarget = Commands.m_82129_("target",
                    StringArgumentType.string());
            if (kind == AccessGrant.Kind.SERVER) {
                tokenTarget = tokenTarget.suggests(SERVERS);
            }
            // token <n> <kind> <target> [hours]; without hours the slot gets the same configured
            // default rent as grant.
            token.then(Commands.m_82127_(word).then(tokenTarget
                    .executes(ctx -> assign(ctx, kind, TeleportConfig.getOr(TeleportConfig.ACCESS_RENT_HOURS, 168)))
                    .then(Commands.m_82129_("hours", IntegerArgumentType.integer(1, 24 * 365))
                            .executes(ctx -> assign(ctx, kind, IntegerArgumentType.getInteger(ctx, "hours"))))));
        }
        // The three loop-filled builders are attached only now, so every kind's branch is present
        // when brigadier builds the nodes.
        return root.then(grant).then(revoke).then(Commands.m_82127_("token").then(token));
    }

    /**
     * Gives the admin one stack of token item n. n - 1 maps the 1-based slot to the 0-based
     * ACCESS_TOKENS array, and the cast requires each entry to be an AccessTokenItem. The second
     * call on admin runs only when the first returns false. Hours is 0 for full and for plain
     * rent, which the reply shows as "rent default"; stack 3 rent 12 shows "rent 12 h".
     */
    private static int stack(CommandContext<CommandSourceStack> ctx, AccessGrant.Tier tier, int hours)
            throws CommandSyntaxException {
        ServerPlayer admin = ctx.getSource().m_81375_();
        int n = IntegerArgumentType.getInteger(ctx, "n");
        AccessTokenItem item = (AccessTokenItem) ModItems.ACCESS_TOKENS[n - 1].get();
        ItemStack stack = item.stack(tier, hours);
        if (!admin.m_150109_().m_36054_(stack)) {
            admin.m_36176_(stack, false);
        }
        tell(ctx, "access.stack_given", TokenAssignment.roman(n),
                tier == AccessGrant.Tier.FULL ? "full" : "rent " + (hours > 0 ? hours + " h" : "default"));
        return 1;
    }

    /**
     * Edits apply only to an assigned slot; an unassigned one gets access.token_unknown and 0. The
     * value returned by apply is what gets stored, so each edit must return the changed
     * assignment. The reply always passes rentHours, even for a hint edit.
     */
    private static int editToken(CommandContext<CommandSourceStack> ctx, TokenEdit edit, String key) {
        int n = IntegerArgumentType.getInteger(ctx, "n");
        TokenAssignment existing = AccessService.tokens(ctx.getSource().m_81377_()).get(n);
        if (existing == null) {
            tell(ctx, "access.token_unknown", TokenAssignment.roman(n));
            return 0;
        }
        TokenAssignment edited = edit.apply(existing);
        AccessService.setToken(ctx.getSource().m_81377_(), edited);
        tell(ctx, key, TokenAssignment.roman(n), edited.rentHours());
        return 1;
    }

    /**
     * Lets the hours and hint subcommands pass their change as a lambda over the existing
     * assignment.
     */
    private interface TokenEdit {
        TokenAssignment apply(TokenAssignment t);
    }

    /**
     * Builds a new assignment for slot n with the given kind, target and hours, keeping the slot's
     * hint and price when one exists, otherwise an empty hint and TokenPrice.NONE. Targets are
     * normalised as in grant: token 2 region spawn on server hub stores hub:spawn.
     */
    private static int assign(CommandContext<CommandSourceStack> ctx, AccessGrant.Kind kind, int hours) {
        int n = IntegerArgumentType.getInteger(ctx, "n");
        String target = StringArgumentType.getString(ctx, "target");
        if (kind == AccessGrant.Kind.SERVER) {
            target = AccessService.properName(ctx.getSource().m_81377_(), target);
        } else if (kind == AccessGrant.Kind.REGION && !target.contains(":")) {
            target = TeleportConfig.serverName() + ":" + target;
        }
        TokenAssignment existing = AccessService.tokens(ctx.getSource().m_81377_()).get(n);
        TokenAssignment token = new TokenAssignment(n, kind, target, hours, existing == null ? "" : existing.hint(),
                existing == null ? TokenPrice.NONE : existing.price());
        AccessService.setToken(ctx.getSource().m_81377_(), token);
        tell(ctx, "access.token_set", TokenAssignment.roman(n), token.describe(), hours);
        return 1;
    }

    /**
     * A SERVER target goes through properName, and a REGION target without ":" gets this server's
     * prefix, so spawn becomes hub:spawn on server hub. A refusal key is reported with the
     * player's main server when one exists, otherwise with the target.
     */
    private static int grant(CommandContext<CommandSourceStack> ctx, AccessGrant.Kind kind, AccessGrant.Tier tier,
            int hours) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        String what = StringArgumentType.getString(ctx, "target");
        if (kind == AccessGrant.Kind.SERVER) {
            what = AccessService.properName(ctx.getSource().m_81377_(), what);
        } else if (kind == AccessGrant.Kind.REGION && !what.contains(":")) {
            what = TeleportConfig.serverName() + ":" + what;
        }
        String refusal = AccessService.grant(ctx.getSource().m_81377_(), target.m_20148_(), kind, what, tier, hours);
        if (refusal != null) {
            tell(ctx, refusal, AccessService.mainServer(target) == null ? what : AccessService.mainServer(target));
            return 0;
        }
        if (tier == AccessGrant.Tier.RENT) {
            // The long cast is needed: 8760 h × 3_600_000 ms is 31,536,000,000, which overflows
            // int.
            tell(ctx, "access.granted_rent", what, AccessGrant.describeLeft((long) hours * 3_600_000));
        } else {
            // The tier name is lowercased to pick the tier_main or tier_full message key.
            tell(ctx, "access.granted", what,
                    Component.m_237115_("message.bsp_teleport.access.tier_"
                            + tier.name().toLowerCase(Locale.ROOT)));
        }
        return 1;
    }

    /**
     * Reads the time once so every grant is described against the same instant. Each entry is
     * shown as "kind target (tier)", and entries are joined with commas. A player with no grants
     * still returns 1.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        long now = System.currentTimeMillis();
        Collection<AccessGrant> grants = AccessService.all(ctx.getSource().m_81377_(), target.m_20148_());
        if (grants.isEmpty()) {
            tell(ctx, "access.none");
            return 1;
        }
        String text = grants.stream()
                .map(g -> g.kind().name().toLowerCase(Locale.ROOT) + " " + g.target() + " ("
                        + AccessService.describeTier(g, now).getString() + ")")
                .collect(Collectors.joining(", "));
        tell(ctx, "access.list", target.m_36316_().getName(), text);
        return 1;
    }

    /**
     * An empty restricted set gets its own message rather than an empty list.
     */
    private static int servers(CommandContext<CommandSourceStack> ctx) {
        Set<String> servers = AccessService.restricted(ctx.getSource().m_81377_());
        if (servers.isEmpty()) {
            tell(ctx, "access.servers_none");
        } else {
            tell(ctx, "access.servers", String.join(", ", servers));
        }
        return 1;
    }

    /**
     * Each slot is shown as "Roman = description (rent N h)", for example "I = … (rent 168 h)",
     * joined with commas.
     */
    private static int tokens(CommandContext<CommandSourceStack> ctx) {
        Collection<TokenAssignment> tokens = AccessService.tokens(ctx.getSource().m_81377_()).values();
        if (tokens.isEmpty()) {
            tell(ctx, "access.tokens_none");
        } else {
            tell(ctx, "access.tokens", tokens.stream()
                    .map(t -> TokenAssignment.roman(t.token()) + " = " + t.describe() + " (rent " + t.rentHours()
                            + " h)")
                    .collect(Collectors.joining(", ")));
        }
        return 1;
    }

    /**
     * Every key gets the message.bsp_teleport. prefix, including refusal keys returned by
     * AccessService. The args fill the translation's placeholders in order, and the component is
     * built lazily through the supplier.
     */
    private static void tell(CommandContext<CommandSourceStack> ctx, String key, Object... args) {
        ctx.getSource().m_288197_(() -> Component.m_237110_("message.bsp_teleport." + key, args), false);
    }
}
