// Stand-in for Brigadier's ArgumentType: parses the word, or with greedy() the rest of the line, that an argument takes.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String text) throws CommandSyntaxException;

    /**
     * Not part of Brigadier's ArgumentType, which parses from a StringReader.
     */
    default boolean greedy() {
        return false;
    }
}
