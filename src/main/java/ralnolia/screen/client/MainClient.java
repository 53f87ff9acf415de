/*
 * Starts the client side: registers handlers for incoming video packets, clears any playback and
 * warmup state, sends the cache report after each server join and adds the video frame as a HUD
 * element drawn right after the crosshair.
 */
package ralnolia.screen.client;

import ralnolia.screen.ScreenMod;
import ralnolia.screen.client.video.VideoCacheReporter;
import ralnolia.screen.client.video.VideoHudRenderer;
import ralnolia.screen.client.video.VideoPlaybackManager;
import ralnolia.screen.client.video.VideoWarmupManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;

public class MainClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		VideoClientNetworking.registerReceivers();
		VideoPlaybackManager.stop();
		VideoWarmupManager.clear();

		// Queued through client.execute so the report is built and sent on the client thread
		// rather than inside the join callback.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(VideoCacheReporter::sendReport));

		HudElementRegistry.attachElementAfter(
				VanillaHudElements.CROSSHAIR,
				ScreenMod.id("video"),
				VideoHudRenderer::render
		);
	}
}
