// Stand-in for Brigadier's SuggestionsBuilder: what has been typed of the argument being completed.
package com.mojang.brigadier.suggestion;

public record SuggestionsBuilder(String remaining) {
}
