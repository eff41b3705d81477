package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the host's brigadier library: a tree of literal commands, run word by word.
 * The builder doubles as the tree node; the command and its context are folded in here.
 */
public class CommandDispatcher<S> {

    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.literal, command);
    }

    /** Runs the last node's command; an unknown, refused or incomplete line fails. */
    public int execute(String input, S source) {
        Map<String, LiteralArgumentBuilder<S>> nodes = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = nodes.get(word);
            if (node == null || !node.requirement.test(source)) {
                // Brigadier's execute throws its checked CommandSyntaxException for an unknown,
                // refused or incomplete line; this stub throws IllegalArgumentException instead.
                throw new IllegalArgumentException("Unknown or incomplete command: " + input);
            }
            nodes = node.children;
        }
        if (node.command == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.command.run(new CommandContext<>(source));
    }

    @FunctionalInterface
    public interface Command<S> {
        int run(CommandContext<S> context);
    }

    public static class CommandContext<S> {
        private final S source;

        CommandContext(S source) {
            this.source = source;
        }

        public S getSource() {
            return source;
        }
    }

    public static class LiteralArgumentBuilder<S> {
        private final String literal;
        private final Map<String, LiteralArgumentBuilder<S>> children = new LinkedHashMap<>();
        private Predicate<S> requirement = source -> true;
        private Command<S> command;

        public LiteralArgumentBuilder(String literal) {
            this.literal = literal;
        }

        public LiteralArgumentBuilder<S> requires(Predicate<S> requirement) {
            this.requirement = requirement;
            return this;
        }

        public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
            children.put(child.literal, child);
            return this;
        }

        public LiteralArgumentBuilder<S> executes(Command<S> command) {
            this.command = command;
            return this;
        }
    }
}
