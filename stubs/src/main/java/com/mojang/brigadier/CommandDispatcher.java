// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: holds the command tree, parses
// a typed line against it (literals before arguments, no redirects), runs the command it reaches
// and lists completions.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns the node the root holds under that name; Brigadier returns the newly built node
        // even when addChild merged it into an existing one.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    /** Parses the line for the source and runs the command it names; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Failure failure = new Failure();
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parse(root, reader, source, arguments, failure);
        if (command == null) {
            if (failure.error != null) {
                throw failure.error;
            }
            boolean incorrect = failure.position > 0 && failure.position < input.length();
            // Brigadier's own messages are "Unknown command" and "Incorrect argument for command";
            // the second text here is Minecraft's wording.
            throw new CommandSyntaxException(incorrect ? "Incorrect argument for command"
                    : "Unknown or incomplete command, see below for error", input, failure.position);
        }
        return command.run(new CommandContext<>(source, input, arguments, command));
    }

    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                             Failure failure) {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                failure.note(reader.getCursor(), null);
            }
            return node.getCommand();
        }
        if (node != root) {
            if (reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                failure.note(reader.getCursor(), CommandSyntaxException.at(reader,
                        "Expected whitespace to end one argument, but found trailing data"));
                return null;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        // The first child that leads to a command wins; Brigadier parses every relevant child and
        // keeps the best result.
        for (CommandNode<S> child : relevantNodes(node, reader, source)) {
            reader.setCursor(start);
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            try {
                if (!child.parse(reader, parsed)) {
                    continue;
                }
            } catch (CommandSyntaxException e) {
                failure.note(e.getCursor() < 0 ? start : e.getCursor(), e);
                continue;
            }
            if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                failure.note(reader.getCursor(), CommandSyntaxException.at(reader,
                        "Expected whitespace to end one argument, but found trailing data"));
                continue;
            }
            Command<S> command = parse(child, reader, source, parsed, failure);
            if (command != null) {
                arguments.clear();
                arguments.putAll(parsed);
                return command;
            }
        }
        failure.note(start, null);
        return null;
    }

    /** The literal child the next word names, if any; otherwise every argument child. */
    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader, S source) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(ARGUMENT_SEPARATOR_CHAR);
        String word = space < 0 ? rest : rest.substring(0, space);
        List<CommandNode<S>> nodes = new ArrayList<>();
        CommandNode<S> literal = node.getChild(word);
        // Here a literal the source cannot use falls through to the argument children; in
        // Brigadier a matching literal is the only candidate even when its requirement fails.
        if (literal instanceof LiteralCommandNode<S> && literal.canUse(source)) {
            nodes.add(literal);
            return nodes;
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S>) && child.canUse(source)) {
                nodes.add(child);
            }
        }
        return nodes;
    }

    /** The completions for the last word of the line, as typed by the source. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Takes raw text and re-parses it up to the last space, where Brigadier takes parse
        // results and a cursor.
        int start = input.lastIndexOf(ARGUMENT_SEPARATOR_CHAR) + 1;
        List<Map.Entry<CommandNode<S>, Map<String, Object>>> reached = new ArrayList<>();
        collect(root, new StringReader(input), source, new LinkedHashMap<>(), Math.max(0, start - 1), reached);
        List<Suggestions> all = new ArrayList<>();
        for (Map.Entry<CommandNode<S>, Map<String, Object>> at : reached) {
            CommandContext<S> context = new CommandContext<>(source, input, at.getValue(), null);
            for (CommandNode<S> child : at.getKey().getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                try {
                    all.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
                } catch (CommandSyntaxException e) {
                    // no completions from a provider that cannot read its context
                }
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }

    private void collect(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, int end,
                         List<Map.Entry<CommandNode<S>, Map<String, Object>>> reached) {
        if (reader.getCursor() >= end) {
            if (reader.getCursor() == end) {
                reached.add(Map.entry(node, arguments));
            }
            return;
        }
        if (node != root) {
            if (reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                return;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        for (CommandNode<S> child : relevantNodes(node, reader, source)) {
            reader.setCursor(start);
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            try {
                if (child.parse(reader, parsed)) {
                    collect(child, reader, source, parsed, end, reached);
                }
            } catch (CommandSyntaxException e) {
                // this child cannot read the text; it offers nothing
            }
        }
    }

    /** The furthest point the parse reached, and the error found there. */
    private static final class Failure {
        int position;
        CommandSyntaxException error;

        void note(int at, CommandSyntaxException e) {
            if (at > position || at == position && error == null && e != null) {
                position = at;
                error = e;
            }
        }
    }
}
