/*
 * Registers the /video command tree and runs its four actions. The play action resolves a
 * requested name against the video folder and hands the file to the preload manager for each
 * targeted player. The stop action sends an empty stop payload to chosen players or to every
 * online player, and the list action prints the folder's videos. Each handler reports back to the
 * command source and returns the number of players or videos affected, which Brigadier uses as the
 * command result, with 0 on every failure path.
 */
package ralnolia.screen.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import ralnolia.screen.ScreenMod;
import ralnolia.screen.network.StopVideoPayload;
import ralnolia.screen.server.VideoPreloadManager;
import ralnolia.screen.video.VideoDirectory;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.permission.v1.PermissionPredicates;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;

public final class VideoCommand {
    /**
     * Tab completion for the name argument calls listVideos on every suggestion request, so
     * completions follow the current listing rather than a snapshot taken when the class loads.
     */
    private static final SuggestionProvider<CommandSourceStack> VIDEO_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.suggest(VideoDirectory.listVideos(), builder);

    private VideoCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The whole tree sits behind one permission check keyed by the mod's video.command
        // identifier, with gamemaster level as the level requirement. greedyString on the name
        // consumes the rest of the input, so a name may contain spaces.
        dispatcher.register(Commands.literal("video")
                .requires(PermissionPredicates.require(ScreenMod.id("video.command"), PermissionLevel.GAMEMASTERS))
                .then(Commands.literal("play")
                        .then(Commands.argument("objetivo", EntityArgument.players())
                                .then(Commands.argument("nombre", StringArgumentType.greedyString())
                                        .suggests(VIDEO_SUGGESTIONS)
                                        .executes(VideoCommand::playForTargets))
                                .executes(context -> {
                                    // Reached when players are given but no name follows. It
                                    // reports the missing name itself and returns 0, instead of
                                    // leaving Brigadier to reject an incomplete command.
                                    context.getSource().sendFailure(Component.translatable("command.screen.video.play.missing_name"));
                                    return 0;
                                })))
                .then(Commands.literal("stop")
                        .executes(VideoCommand::stopForAll)
                        .then(Commands.argument("objetivo", EntityArgument.players())
                                .executes(VideoCommand::stopForTargets)))
                .then(Commands.literal("list")
                        .executes(VideoCommand::listVideos)));
    }

    /**
     * Resolves the targets first and then the video. A name that does not resolve aborts before
     * anything is sent to any player.
     */
    private static int playForTargets(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "objetivo");
        if (targets.isEmpty()) {
            source.sendFailure(Component.translatable("command.screen.video.no_players"));
            return 0;
        }

        // The raw argument is normalized before lookup, and the not-found message shows this
        // normalized form rather than the typed text.
        String requestedVideo = VideoDirectory.normalizeVideoName(StringArgumentType.getString(context, "nombre"));
        Optional<Path> videoFile = VideoDirectory.resolveVideo(requestedVideo);
        if (videoFile.isEmpty()) {
            source.sendFailure(Component.translatable(
                    "command.screen.video.not_found",
                    requestedVideo,
                    VideoDirectory.getVideosFolder()
            ));
            return 0;
        }

        // Uses the resolved file's own name rather than the typed text, so the success message and
        // every player receive the name the file actually has.
        String videoName = videoFile.get().getFileName().toString();
        for (ServerPlayer player : targets) {
            VideoPreloadManager.playForPlayer(player, videoFile.get(), videoName);
        }

        // Passing true also broadcasts the feedback to other operators. The result equals the
        // number of players, for example 3 for @a with three players online.
        source.sendSuccess(() -> Component.translatable(
                "command.screen.video.play.success",
                videoName,
                targets.size()
        ), true);
        return targets.size();
    }

    private static int stopForTargets(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "objetivo");
        // The payload has no fields, so one instance is shared by every send.
        StopVideoPayload payload = new StopVideoPayload();
        for (ServerPlayer player : targets) {
            ServerPlayNetworking.send(player, payload);
        }

        source.sendSuccess(() -> Component.translatable(
                "command.screen.video.stop.success",
                targets.size()
        ), true);
        return targets.size();
    }

    private static int stopForAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        StopVideoPayload payload = new StopVideoPayload();
        // Targets every player connected at this moment. With nobody online the loop does nothing,
        // yet success is still reported with a count of 0 and the command result is 0.
        Collection<ServerPlayer> targets = source.getServer().getPlayerList().getPlayers();
        for (ServerPlayer player : targets) {
            ServerPlayNetworking.send(player, payload);
        }

        source.sendSuccess(() -> Component.translatable(
                "command.screen.video.stop.success",
                targets.size()
        ), true);
        return targets.size();
    }

    /**
     * Feedback here goes only to the caller (false): a header with the folder and count, then one
     * line per video in the order listVideos returns them. An empty listing gets its own message
     * and result 0.
     */
    private static int listVideos(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        List<String> videos = VideoDirectory.listVideos();
        Path videosFolder = VideoDirectory.getVideosFolder();

        if (videos.isEmpty()) {
            source.sendSuccess(
                    () -> Component.translatable("command.screen.video.list.empty", videosFolder),
                    false
            );
            return 0;
        }

        source.sendSuccess(
                () -> Component.translatable(
                        "command.screen.video.list.header",
                        videosFolder,
                        videos.size()
                ),
                false
        );
        for (String video : videos) {
            source.sendSuccess(() -> Component.literal(" - " + video), false);
        }
        return videos.size();
    }
}
