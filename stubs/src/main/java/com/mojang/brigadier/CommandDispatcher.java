// Stand-in for Brigadier's CommandDispatcher: runs and completes commands by walking the tree word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S> node = root;
        String rest = input.strip();
        while (node != null && !rest.isEmpty()) {
            ArgumentBuilder<S> parent = node;
            node = null;
            for (ArgumentBuilder<S> child : parent.children) {
                String word = word(child, rest);
                // Children are tried in registration order and the first that matches wins, with
                // no backtracking, unlike Brigadier, which parses each branch that could match and
                // keeps the best result.
                if (child.requirement.test(source) && matches(child, word, arguments)) {
                    node = child;
                    rest = rest.substring(word.length()).strip();
                    break;
                }
            }
        }
        if (node == null || node.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }

    /** Completes the last word of the input from the nodes that could take it. */
    public List<String> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<String> result = new ArrayList<>();
        ArgumentBuilder<S> node = root;
        String rest = input.stripLeading();
        walk:
        while (true) {
            for (ArgumentBuilder<S> child : node.children) {
                if (!child.requirement.test(source)) {
                    continue;
                }
                String word = word(child, rest);
                if (word.length() == rest.length()) {
                    if (child.type == null && child.name.startsWith(word)) {
                        result.add(child.name);
                    } else if (child.suggestions != null) {
                        result.addAll(child.suggestions.getSuggestions(
                                new CommandContext<>(source, arguments), new SuggestionsBuilder(word)));
                    }
                } else if (matches(child, word, arguments)) {
                    node = child;
                    rest = rest.substring(word.length() + 1);
                    continue walk;
                }
            }
            return result;
        }
    }

    private static String word(ArgumentBuilder<?> node, String rest) {
        int space = rest.indexOf(' ');
        return space < 0 || node.type != null && node.type.greedy() ? rest : rest.substring(0, space);
    }

    private static boolean matches(ArgumentBuilder<?> node, String word, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (node.type == null) {
            return node.name.equals(word);
        }
        // An argument that fails to parse throws here rather than letting a sibling branch try the
        // same word.
        arguments.put(node.name, node.type.parse(word));
        return true;
    }
}
