/*
 * Sets up the mod's common side: registers the network payload types, hooks the video command into
 * command registration, registers the preload manager and logs where the server's videos live. The
 * videos folder is looked up once before any command or preload handler is registered, and that
 * first result is discarded.
 */
package ralnolia.screen;

import ralnolia.screen.command.VideoCommand;
import ralnolia.screen.network.VideoNetworking;
import ralnolia.screen.server.VideoPreloadManager;
import ralnolia.screen.video.VideoDirectory;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main implements ModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger(ScreenMod.MOD_ID);

	@Override
	public void onInitialize() {
		VideoNetworking.registerPayloads();
		VideoDirectory.getVideosFolder();

		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> VideoCommand.register(dispatcher));
		VideoPreloadManager.register();

		LOGGER.info("LarpingScreen listo. Videos del servidor en: {}", VideoDirectory.getVideosFolder());
		LOGGER.info("Los clientes reciben los videos por red y los cachean en videos/cache/");
		LOGGER.info("Los videos se precargan al conectar para reproduccion instantanea");
	}
}
