// Stand-in for the game's DeltaTracker: the frame timing that HUD elements are given.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
    };
}
