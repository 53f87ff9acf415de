// Stand-in for the game's and Fabric Loader's start: loads the mods on the class path, joins one player,
// renders the HUD and reads console lines.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;

public final class Game {
    private final MinecraftServer server = new MinecraftServer();
    public final ServerPlayer player;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSourceStack source;
    private final PrintStream out;
    private volatile GuiGraphicsExtractor frame = new GuiGraphicsExtractor(480, 270);

    /** Arguments: [--gameDir DIR] [--datagen] [player name]. */
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("");
        String name = "Player";
        boolean datagen = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--datagen" -> datagen = true;
                default -> name = args[i];
            }
        }
        if (datagen) {
            initialize(gameDir);
            FabricDataGenerator generator = new FabricDataGenerator();
            for (Object entrypoint : entrypoints("fabric-datagen")) {
                ((DataGeneratorEntrypoint) entrypoint).onInitializeDataGenerator(generator);
            }
            System.out.println("Data generation done: " + generator.packs.size() + " pack(s) without providers, nothing written");
            return;
        }
        Game game = start(gameDir, name, System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.strip().equals("quit"); ) {
            game.handle(line);
        }
        game.quit();
        System.exit(0);
    }

    /** Runs the mods' main and client entrypoints, loads their lang files and joins the player. */
    public static Game start(Path gameDir, String name, PrintStream out) throws Exception {
        initialize(gameDir);
        for (Object entrypoint : entrypoints("client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        for (JsonObject mod : mods()) {
            // Only assets/<mod id>/lang/en_us.json is read, while the game loads the en_us file of
            // every namespace found under assets.
            URL lang = Game.class.getClassLoader().getResource("assets/" + mod.get("id").getAsString() + "/lang/en_us.json");
            if (lang != null) {
                read(lang).entrySet().forEach(entry -> Component.LANGUAGE.put(entry.getKey(), entry.getValue().getAsString()));
            }
        }
        return new Game(name, out);
    }

    /** Sets the game directory and runs the mods' main entrypoints, as every start does. */
    private static void initialize(Path gameDir) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        for (Object entrypoint : entrypoints("main")) {
            ((ModInitializer) entrypoint).onInitialize();
        }
    }

    private Game(String name, PrintStream out) {
        this.out = out;
        player = new ServerPlayer(server, new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        source = new CommandSourceStack(server, player, PermissionLevel.GAMEMASTERS, out);
        // The build context and environment arguments are null here, where the game passes real
        // ones.
        CommandRegistrationCallback.EVENT.invoke(callback -> callback.register(dispatcher, null, null));
        Minecraft client = Minecraft.getInstance();
        onServer(() -> {
            server.getPlayerList().getPlayers().add(player);
            // The packet sender is null here, unlike Fabric API, which passes one to join
            // listeners.
            ServerPlayConnectionEvents.JOIN.invoke(listener -> listener.onPlayReady(player.connection, null, server));
        });
        client.execute(() -> {
            client.player = new LocalPlayer(player, out);
            // Handler and packet sender are both null here, where Fabric API passes the client's.
            ClientPlayConnectionEvents.JOIN.invoke(listener -> listener.onPlayReady(null, null, client));
        });
        Thread.ofPlatform().name("Render thread").daemon().start(() -> client.run(this::render));
        out.println(name + " joined the game");
    }

    /** The GUI as it was last rendered. */
    public GuiGraphicsExtractor frame() {
        return frame;
    }

    /** Handles a console line: a command, a completion (ending in a Tab), screenshot or packet. */
    public void handle(String line) throws IOException {
        if (line.endsWith("\t")) {
            String input = line.substring(line.startsWith("/") ? 1 : 0, line.length() - 1);
            onServer(() -> out.println("Completions: " + String.join(", ", dispatcher.getCompletionSuggestions(input, source))));
        } else if (line.startsWith("/")) {
            onServer(() -> dispatcher.execute(line.substring(1), source));
        } else if (line.strip().equals("screenshot")) {
            GuiGraphicsExtractor shown = frame;
            BufferedImage image = new BufferedImage(shown.guiWidth(), shown.guiHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < shown.guiHeight(); y++) {
                for (int x = 0; x < shown.guiWidth(); x++) {
                    image.setRGB(x, y, shown.getPixel(x, y));
                }
            }
            // Names carry milliseconds here; the game names screenshots to the second and adds a
            // numeric suffix when the file exists.
            Path file = FabricLoader.getInstance().getGameDir().resolve("screenshots").resolve(
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss.SSS")) + ".png");
            Files.createDirectories(file.getParent());
            ImageIO.write(image, "png", file.toFile());
            out.println("Saved screenshot as " + file);
        } else if (line.startsWith("packet ")) {
            // packet <namespace:path> <text>: the body is the raw UTF-8 text, as a plugin without the mod sends it.
            String[] parts = line.split(" ", 3);
            String[] channel = parts[1].split(":", 2);
            byte[] body = parts.length > 2 ? parts[2].getBytes(StandardCharsets.UTF_8) : new byte[0];
            onServer(() -> ClientPlayNetworking.receive(Identifier.fromNamespaceAndPath(channel[0], channel[1]),
                    new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(body))));
        } else if (!line.isBlank()) {
            out.println("Unknown console line: " + line);
        }
    }

    /** Disconnects the player, as closing the game does. */
    public void quit() {
        // The player stays in the player list here, while the game removes a player who leaves.
        onServer(() -> {
            player.disconnect();
            ServerPlayConnectionEvents.DISCONNECT.invoke(listener -> listener.onPlayDisconnect(player.connection, server));
        });
        out.println(player.getGameProfile().name() + " left the game");
    }

    private void render() {
        // A fixed 480 by 270 GUI here, while the game's GUI size follows the window and GUI scale.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(480, 270);
        HudElementRegistry.render(graphics, DeltaTracker.ZERO);
        frame = graphics;
    }

    /** Runs the task on the server thread and waits for it; a command error goes to the chat. */
    private void onServer(ServerTask task) {
        CompletableFuture.runAsync(() -> {
            try {
                task.run();
            } catch (CommandSyntaxException exception) {
                out.println("[error] " + exception.getMessage());
            }
        }, server::execute).join();
    }

    private interface ServerTask {
        void run() throws CommandSyntaxException;
    }

    private static List<Object> entrypoints(String key) throws Exception {
        List<Object> entrypoints = new ArrayList<>();
        for (JsonObject mod : mods()) {
            JsonArray classes = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints").getAsJsonArray(key) : null;
            for (int i = 0; classes != null && i < classes.size(); i++) {
                // Each entry must be a class name string with a no-argument constructor; Fabric
                // Loader also accepts adapter objects and Class::member references, which fail
                // here.
                entrypoints.add(Class.forName(classes.get(i).getAsString()).getDeclaredConstructor().newInstance());
            }
        }
        return entrypoints;
    }

    private static List<JsonObject> mods() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(Game.class.getClassLoader().getResources("fabric.mod.json"))) {
            mods.add(read(url));
        }
        return mods;
    }

    private static JsonObject read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
