// Stand-in for Brigadier's CommandDispatcher: registers literal trees and parses and runs command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Registers a top-level literal; one already registered under the same name is replaced. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses a command line (without a leading slash) from the root and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Failure failure = new Failure();
        Match<S> match = matchChildren(root, reader, source, Map.of(), failure);
        if (match == null) {
            if (failure.message == null) {
                throw new CommandSyntaxException("Unknown command: " + input);
            }
            int from = Math.max(0, failure.cursor - 10);
            throw new CommandSyntaxException(failure.message + " at position " + failure.cursor + ": "
                    + (from > 0 ? "..." : "") + input.substring(from, failure.cursor) + "<--[HERE]");
        }
        return match.command.run(new CommandContext<>(source, match.arguments));
    }

    /** Tries the usable children of a node at the reader's cursor: literals first, then arguments. */
    private Match<S> matchChildren(CommandNode<S> node, StringReader reader, S source,
            Map<String, Object> arguments, Failure failure) {
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = arguments;
            if (child instanceof LiteralCommandNode<S> literal) {
                if (!matchLiteral(literal.getLiteral(), reader)) {
                    continue;
                }
            } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                Object value;
                try {
                    value = argument.getType().parse(reader);
                } catch (CommandSyntaxException exception) {
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    continue;
                }
                childArguments = new LinkedHashMap<>(arguments);
                childArguments.put(argument.getName(), value);
            } else {
                continue;
            }
            Match<S> match = matchAfter(child, reader, source, childArguments, failure);
            if (match != null) {
                return match;
            }
        }
        // The first word matching nothing at the root is an unknown command; that is the default failure.
        if (node != root) {
            failure.offer("Incorrect argument for command", start);
        }
        return null;
    }

    /** Continues after a matched node: ends there if the input is used up, else goes on past the space. */
    private Match<S> matchAfter(CommandNode<S> node, StringReader reader, S source,
            Map<String, Object> arguments, Failure failure) {
        CommandNode<S> target = node.getRedirect();
        if (!reader.canRead()) {
            Command<S> command = node.getCommand();
            if (command == null) {
                failure.offer("Unknown or incomplete command", reader.getCursor());
                return null;
            }
            return new Match<>(command, arguments);
        }
        reader.skip();
        return matchChildren(target != null ? target : node, reader, source, arguments, failure);
    }

    private static boolean matchLiteral(String literal, StringReader reader) {
        String input = reader.getString();
        int start = reader.getCursor();
        int end = start + literal.length();
        if (!input.startsWith(literal, start) || end < input.length() && input.charAt(end) != ' ') {
            return false;
        }
        reader.setCursor(end);
        return true;
    }

    private record Match<S>(Command<S> command, Map<String, Object> arguments) {
    }

    /** The failure that got furthest into the input; that one is reported. */
    private static final class Failure {
        private String message;
        private int cursor = -1;

        private void offer(String message, int cursor) {
            if (cursor > this.cursor) {
                this.message = message;
                this.cursor = cursor;
            }
        }
    }
}
