// Stand-in for Brigadier's CommandDispatcher: parses a typed command against the registered tree, runs it, completes it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parse(root, new StringReader(input), source, new HashMap<>());
        if (parsed.node().getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return parsed.node().getCommand().run(new CommandContext<>(source, parsed.arguments()));
    }

    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        CommandSyntaxException error = reader.error("Unknown or incomplete command");
        // The first usable child that reads through wins, and if none does, the last child's error
        // is thrown; Brigadier parses every relevant child and picks the best result.
        for (CommandNode<S> child : node.relevant(reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader r = new StringReader(reader);
            Map<String, Object> args = new HashMap<>(arguments);
            try {
                child.parse(r, args);
                if (!r.canRead()) {
                    return new Parsed<>(child, args);
                }
                if (!r.canRead(2) || r.peek() != ' ') {
                    throw r.error("Expected whitespace to end one argument, but found trailing data");
                }
                r.skip();
                return parse(child, r, source, args);
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        throw error;
    }

    /** Completions for the last word of the input, from every node the source may use there. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<String> out = new ArrayList<>();
        suggest(root, new StringReader(input), source, new HashMap<>(), out);
        return CompletableFuture.completedFuture(new Suggestions(out.stream().distinct().toList()));
    }

    private void suggest(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
            List<String> out) {
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader r = new StringReader(reader);
            Map<String, Object> args = new HashMap<>(arguments);
            try {
                child.parse(r, args);
                if (r.canRead() && r.peek() == ' ') {
                    r.skip();
                    suggest(child, r, source, args, out);
                    continue;
                }
                if (r.canRead()) {
                    continue;
                }
            } catch (CommandSyntaxException e) {
                if (reader.getRemaining().contains(" ")) {
                    continue;
                }
            }
            try {
                out.addAll(child.listSuggestions(new CommandContext<>(source, args),
                        new SuggestionsBuilder(reader.getString(), reader.getCursor())).join().getList());
            } catch (CommandSyntaxException e) {
                // A provider that can't read its context offers nothing.
            }
        }
    }
}
