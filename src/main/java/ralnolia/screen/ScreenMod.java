/*
 * Holds the mod namespace and builds identifiers in it; id("video_frame") yields
 * screen:video_frame.
 */
package ralnolia.screen;

import net.minecraft.resources.Identifier;

public final class ScreenMod {
    public static final String MOD_ID = "screen";

    private ScreenMod() {
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
