/*
 * Checks the video transfers between the game's server and client: the cache report and preload on
 * join, streaming a video on play, how VideoStreamReceiver treats cache files, the plain-text
 * plugin packets and the payload codecs. start sets up the folders, starts one game and waits
 * until the preload has filled the cache; every test then shares that game, its cache and the one
 * player. The disconnect test is ordered last because it fires the disconnect event for that
 * player, whom the other tests still need.
 */
package ralnolia.screen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ralnolia.screen.TestGame.onClient;
import static ralnolia.screen.TestGame.run;
import static ralnolia.screen.TestGame.waitFor;

import ralnolia.screen.client.video.VideoPlaybackManager;
import ralnolia.screen.client.video.VideoStreamReceiver;
import ralnolia.screen.network.CachedVideoEntry;
import ralnolia.screen.network.PlayVideoPayload;
import ralnolia.screen.network.SpigotPlayPayload;
import ralnolia.screen.network.SpigotStopPayload;
import ralnolia.screen.network.StopVideoPayload;
import ralnolia.screen.network.VideoCacheReportPayload;
import ralnolia.screen.network.VideoStreamChunkPayload;
import ralnolia.screen.network.VideoStreamEndPayload;
import ralnolia.screen.network.VideoStreamStartPayload;
import ralnolia.screen.server.VideoPreloadManager;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cache report, the preload and the streams between the server and the client of the stand-in game.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VideoTransferTest {
    @TempDir
    static Path gameDir;
    static Path videos;
    static Path cache;
    /**
     * The server side of the connected client, passed straight to VideoPreloadManager.
     */
    static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        videos = gameDir.resolve("videos");
        cache = Files.createDirectories(videos.resolve("cache"));
        // 100,000 bytes from a seeded Random: not a playable video, only data the preload must
        // copy byte for byte.
        byte[] large = new byte[100_000];
        new Random(1).nextBytes(large);
        Files.write(videos.resolve("large.mkv"), large);
        // An identical copy in the cache, so ready.mp4 needs no transfer.
        Files.copy(TestGame.makeVideo(videos.resolve("ready.mp4"), 64, 64, 50, 2, 0xFF0000), cache.resolve("ready.mp4"));
        TestGame.makeVideo(videos.resolve("stale.webm"), 64, 64, 2, 0, 0x0000FF);
        // The cached stale.webm is a short text file, so its size differs from the server's and it
        // is sent again.
        Files.writeString(cache.resolve("stale.webm"), "an older download");
        // A video too big to send is passed over, and the preload goes on with the next one.
        try (RandomAccessFile huge = new RandomAccessFile(videos.resolve("huge.mkv").toFile(), "rw")) {
            // Only the length is set; no contents are written.
            huge.setLength(300_000_000);
        }
        TestGame.start(gameDir);
        player = TestGame.game.player;
        // A stop cancels the transfers in progress, so the tests start once the preload has landed.
        for (String name : List.of("large.mkv", "stale.webm")) {
            // Each wait needs both the full size on disk and the server counting the video as
            // ready.
            waitFor(name, () -> cache.resolve(name).toFile().length() == videos.resolve(name).toFile().length()
                    && VideoPreloadManager.isReady(player, name));
        }
    }

    @AfterAll
    static void quit() {
        TestGame.quit();
    }

    @Test
    void joinPreloadsEveryVideoThatIsNotCached() throws Exception {
        for (String name : List.of("large.mkv", "stale.webm")) {
            assertArrayEquals(Files.readAllBytes(videos.resolve(name)), Files.readAllBytes(cache.resolve(name)));
        }
        // ready.mp4 is ready from the report alone.
        assertTrue(VideoPreloadManager.isReady(player, "ready.mp4"));
    }

    @Test
    void playStreamsWhatIsMissingAndPlaysTheRestFromTheCache() throws Exception {
        // Filled on the client thread and read on the test thread, hence a thread-safe list.
        List<String> streamed = new CopyOnWriteArrayList<>();
        // Fetches the handler the mod registered, then wraps it so each stream start is recorded
        // before being handled as before.
        @SuppressWarnings("unchecked")
        var receiver = (ClientPlayNetworking.PlayPayloadHandler<VideoStreamStartPayload>)
                ClientPlayNetworking.RECEIVERS.get(VideoStreamStartPayload.STREAM_START_ID);
        ClientPlayNetworking.registerGlobalReceiver(VideoStreamStartPayload.TYPE, (payload, context) -> {
            streamed.add(payload.fileName());
            receiver.receive(payload, context);
        });

        // Stopping first makes getCurrentPlayer null, so the wait below only passes for the new
        // play.
        onClient(VideoPlaybackManager::stop);
        run("/video play @a ready.mp4");
        waitFor("playback of ready.mp4", () -> VideoPlaybackManager.getCurrentPlayer() != null);
        // The cached copy played without any stream starting.
        assertEquals(List.of(), streamed);

        // Made after the join, so it was never preloaded and must be streamed before it plays.
        TestGame.makeVideo(videos.resolve("late.mp4"), 64, 64, 50, 0, 0x00FF00);
        onClient(VideoPlaybackManager::stop);
        run("/video play @a late.mp4");
        waitFor("playback of late.mp4", () -> VideoPlaybackManager.getCurrentPlayer() != null);
        assertEquals(List.of("late.mp4"), streamed);
        assertArrayEquals(Files.readAllBytes(videos.resolve("late.mp4")), Files.readAllBytes(cache.resolve("late.mp4")));

        // Sent on the server thread for a name that exists nowhere, so the client can only wait
        // and say so in chat.
        CompletableFuture.runAsync(() -> ServerPlayNetworking.send(player, new PlayVideoPayload("missing.mp4")),
                player.level().getServer()::execute).join();
        waitFor("the waiting message", () -> TestGame.chat().contains("Esperando a que llegue el video missing.mp4"));

        // A play that comes while another video is preloading is streamed after that one, not alongside it.
        byte[] big = new byte[20_000_000];
        // Twenty million bytes, so big.mkv is still streaming when the play for next.mp4 arrives.
        new Random(2).nextBytes(big);
        Files.write(videos.resolve("big.mkv"), big);
        TestGame.makeVideo(videos.resolve("next.mp4"), 64, 64, 50, 0, 0x00FF00);
        onClient(VideoPlaybackManager::stop);
        CompletableFuture.runAsync(() -> {
            // An empty report says the client caches nothing; both calls run in one server task,
            // so nothing else runs between them.
            VideoPreloadManager.handleCacheReport(player, List.of());
            VideoPreloadManager.playForPlayer(player, videos.resolve("next.mp4"), "next.mp4");
        }, player.level().getServer()::execute).join();
        waitFor("playback of next.mp4", () -> VideoPlaybackManager.getCurrentPlayer() != null);
        // When next.mp4 is playing, big.mkv has already arrived whole.
        assertArrayEquals(big, Files.readAllBytes(cache.resolve("big.mkv")));
        // The stop also cancels whatever transfers are still running.
        run("/video stop");
    }

    @Test
    void receiverKeepsTheCacheConsistent() {
        // Every receiver call here runs on the client thread.
        onClient(() -> {
            // A cached file of the right size is kept as it is.
            byte[] cached = read(cache.resolve("ready.mp4"));
            // Begin gets the size the cache already has and the chunk is all zeros, yet the file
            // keeps its bytes.
            VideoStreamReceiver.begin("ready.mp4", cached.length);
            VideoStreamReceiver.writeChunk("ready.mp4", 0, new byte[cached.length]);
            VideoStreamReceiver.finish("ready.mp4", false);
            assertArrayEquals(cached, read(cache.resolve("ready.mp4")));

            // Resolved from the cache, this name would land in the videos folder, so nothing may
            // appear there.
            VideoStreamReceiver.begin("../outside.mp4", 4);
            assertFalse(Files.exists(videos.resolve("outside.mp4")));

            // Four of ten declared bytes: finish keeps those 4 bytes on disk but starts no player,
            // even with true.
            VideoStreamReceiver.begin("short.mp4", 10);
            VideoStreamReceiver.writeChunk("short.mp4", 0, new byte[4]);
            VideoStreamReceiver.finish("short.mp4", true);
            assertEquals(4, read(cache.resolve("short.mp4")).length);
            assertNull(VideoPlaybackManager.getCurrentPlayer());

            VideoStreamReceiver.begin("partial.mp4", 10);
            VideoStreamReceiver.writeChunk("partial.mp4", 0, new byte[4]);
            // A stop during an unfinished transfer deletes the partial file.
            VideoPlaybackManager.stop();
            assertFalse(Files.exists(cache.resolve("partial.mp4")));
        });
    }

    @Test
    void pluginWithoutTheModPlaysAndStops() throws Exception {
        onClient(VideoPlaybackManager::stop);
        // The plugin's play packet carries a bare name; one that climbs out of the cache plays
        // nothing.
        run("packet screen:play ../ready.mp4");
        onClient(() -> assertNull(VideoPlaybackManager.getCurrentPlayer()));
        // Surrounding spaces are trimmed before the name is looked up.
        run("packet screen:play  ready.mp4  ");
        waitFor("playback", () -> VideoPlaybackManager.getCurrentPlayer() != null);
        run("packet screen:stop");
        waitFor("the stop", () -> VideoPlaybackManager.getCurrentPlayer() == null);
    }

    @Test
    void payloadsSurviveTheirCodecs() {
        // Five billion exceeds the int range, so the size must travel as a long.
        List<CachedVideoEntry> entries = List.of(new CachedVideoEntry("a.mp4", 5_000_000_000L));
        assertEquals(new VideoCacheReportPayload(entries), roundTrip(VideoCacheReportPayload.CODEC, new VideoCacheReportPayload(entries)));
        assertEquals(new PlayVideoPayload("a.mp4"), roundTrip(PlayVideoPayload.CODEC, new PlayVideoPayload("a.mp4")));
        assertEquals(new StopVideoPayload(), roundTrip(StopVideoPayload.CODEC, new StopVideoPayload()));
        assertEquals(new SpigotStopPayload(), roundTrip(SpigotStopPayload.CODEC, new SpigotStopPayload()));
        assertEquals(new VideoStreamStartPayload("a.mp4", 3), roundTrip(VideoStreamStartPayload.CODEC, new VideoStreamStartPayload("a.mp4", 3)));
        assertEquals(new VideoStreamEndPayload("a.mp4", true), roundTrip(VideoStreamEndPayload.CODEC, new VideoStreamEndPayload("a.mp4", true)));
        // The chunk is compared field by field because a record's equals compares its byte array
        // by reference.
        VideoStreamChunkPayload chunk = roundTrip(VideoStreamChunkPayload.CODEC, new VideoStreamChunkPayload("a.mp4", 7, new byte[] {1, 2}));
        assertEquals(List.of("a.mp4", 7), List.of(chunk.fileName(), chunk.chunkIndex()));
        assertArrayEquals(new byte[] {1, 2}, chunk.data());

        // Raw UTF-8 with no length prefix: the leading space and the newline are trimmed and the
        // accented name survives.
        RegistryFriendlyByteBuf raw = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(" vídeo.mp4\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(new SpigotPlayPayload("vídeo.mp4"), SpigotPlayPayload.CODEC.decode(raw));
        // An empty buffer decodes to an empty name rather than failing.
        assertEquals(new SpigotPlayPayload(""), SpigotPlayPayload.CODEC.decode(new RegistryFriendlyByteBuf(Unpooled.buffer())));
    }

    /**
     * OrderAnnotation places unannotated tests at Integer.MAX_VALUE / 2, so this one runs after
     * all others.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void leavingForgetsThePlayerAndAReportNeedsMatchingSizes() {
        CompletableFuture.runAsync(() -> {
            // Fires the disconnect listeners directly with a null server; the player's cache state
            // must then be gone.
            ServerPlayConnectionEvents.DISCONNECT.invoke(listener -> listener.onPlayDisconnect(player.connection, null));
            assertFalse(VideoPreloadManager.isReady(player, "ready.mp4"));
            // A fresh report: ready.mp4 with the server's size counts as ready, while large.mkv
            // claiming 1 byte does not.
            VideoPreloadManager.handleCacheReport(player, List.of(
                    new CachedVideoEntry("ready.mp4", videos.resolve("ready.mp4").toFile().length()),
                    new CachedVideoEntry("large.mkv", 1)));
            assertTrue(VideoPreloadManager.isReady(player, "ready.mp4"));
            assertFalse(VideoPreloadManager.isReady(player, "large.mkv"));
        }, player.level().getServer()::execute).join();
    }

    /**
     * Encodes into a new buffer and decodes back from the same one, whose read index starts at 0.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, value);
        return codec.decode(buffer);
    }

    /**
     * Turns IOException into AssertionError so the reads fit inside the Runnable passed to
     * onClient.
     */
    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
    }
}
