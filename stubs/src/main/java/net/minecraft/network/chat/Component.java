// Stand-in for the game's Component: chat text, literal or translated through the loaded lang files.
package net.minecraft.network.chat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Component {
    /** The en_us texts of the loaded mods, by key; the host fills it at start. */
    public static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>();

    private final String text;
    private final Object[] args;

    private Component(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args);
    }

    public String getString() {
        // Unlike the game, a malformed format throws here.
        return args == null ? text : String.format(LANGUAGE.getOrDefault(text, text), args);
    }
}
