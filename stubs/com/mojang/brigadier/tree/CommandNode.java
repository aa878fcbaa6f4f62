// Stand-in for Brigadier's command tree node: a literal word or a named argument, with its command and children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/**
 * Literal and argument nodes share this one class, told apart by a null type, where Brigadier uses
 * separate node classes.
 */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type; // null for a literal
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestions;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement,
            SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.suggestions = suggestions;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public void addChild(CommandNode<S> child) {
        CommandNode<S> old = children.get(child.name);
        if (old == null) {
            children.put(child.name, child);
            return;
        }
        if (child.command != null) {
            old.command = child.command;
        }
        child.children.values().forEach(old::addChild);
    }

    /** The children worth trying at the reader: the literal that the next word names, else every argument. */
    public Collection<CommandNode<S>> relevant(StringReader reader) {
        String rest = reader.getRemaining();
        int end = rest.indexOf(' ');
        CommandNode<S> literal = children.get(end < 0 ? rest : rest.substring(0, end));
        if (literal != null && literal.type == null) {
            return List.of(literal);
        }
        return children.values().stream().filter(c -> c.type != null).toList();
    }

    /** Reads this node's part of the input; an argument's value is stored under its name. */
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (type != null) {
            arguments.put(name, type.parse(reader));
            return;
        }
        String rest = reader.getRemaining();
        if (!rest.startsWith(name) || rest.length() > name.length() && rest.charAt(name.length()) != ' ') {
            // Brigadier's literal node fails here with its own expected-literal error, not this
            // message.
            throw reader.error("Unknown or incomplete command");
        }
        reader.setCursor(reader.getCursor() + name.length());
    }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException {
        if (type == null) {
            // This prefix test is case-sensitive; Brigadier's literal node compares lower-cased
            // text.
            if (name.startsWith(builder.getRemaining())) {
                builder.suggest(name);
            }
            return builder.buildFuture();
        }
        return suggestions != null ? suggestions.getSuggestions(context, builder)
                : type.listSuggestions(context, builder);
    }
}
