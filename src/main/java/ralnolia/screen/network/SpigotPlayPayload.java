/*
 * Clientbound play request on the mod's play channel whose body is just the bare UTF-8 bytes of a
 * video name, with no length prefix and no other field.
 */
package ralnolia.screen.network;

import ralnolia.screen.ScreenMod;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SpigotPlayPayload(String videoName) implements CustomPacketPayload {
    public static final Identifier PLAY_CHANNEL = ScreenMod.id("play");
    public static final Type<SpigotPlayPayload> TYPE = new Type<>(PLAY_CHANNEL);
    public static final StreamCodec<RegistryFriendlyByteBuf, SpigotPlayPayload> CODEC =
            StreamCodec.of(
                    (buf, value) -> encode(buf, value),
                    buf -> decode(buf)
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Writes only the name bytes; the end of the packet is what marks the end of the name.
     */
    private static void encode(ByteBuf buf, SpigotPlayPayload value) {
        buf.writeBytes(value.videoName().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes every remaining byte as the name, so nothing may follow it in the packet. For example,
     * the 11 bytes of " intro.mp4\n" decode to "intro.mp4" once trim strips the surrounding
     * whitespace. An empty body yields an empty name rather than an error.
     */
    private static SpigotPlayPayload decode(ByteBuf buf) {
        int length = buf.readableBytes();
        if (length <= 0) {
            return new SpigotPlayPayload("");
        }

        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new SpigotPlayPayload(new String(bytes, StandardCharsets.UTF_8).trim());
    }
}
