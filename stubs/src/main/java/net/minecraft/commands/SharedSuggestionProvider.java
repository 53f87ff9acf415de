// Stand-in for the game's SharedSuggestionProvider: keeps the names that start with what was typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public interface SharedSuggestionProvider {
    static List<String> suggest(Iterable<String> names, SuggestionsBuilder builder) {
        String typed = builder.remaining().toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String name : names) {
            if (name.toLowerCase(Locale.ROOT).startsWith(typed)) {
                matches.add(name);
            }
        }
        return matches;
    }
}
