// Stand-in for the game's ByteBufCodecs: VarInt, VarLong, booleans, strings, byte arrays and collections.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.function.IntFunction;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVarLong, ByteBufCodecs::readVarLong);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buffer, value) -> writeVarLong(buffer, value & 0xFFFFFFFFL), buffer -> (int) readVarLong(buffer));
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buffer, bytes) -> {
            checkSize(bytes.length, maxSize);
            VAR_INT.encode(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }, buffer -> {
            byte[] bytes = new byte[checkSize(VAR_INT.decode(buffer), maxSize)];
            buffer.readBytes(bytes);
            return bytes;
        });
    }

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        StreamCodec<ByteBuf, byte[]> bytes = byteArray(maxLength * 3);
        return StreamCodec.of((buffer, text) -> {
            checkSize(text.length(), maxLength);
            bytes.encode(buffer, text.getBytes(StandardCharsets.UTF_8));
        }, buffer -> {
            String text = new String(bytes.decode(buffer), StandardCharsets.UTF_8);
            checkSize(text.length(), maxLength);
            return text;
        });
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buffer, items) -> {
            VAR_INT.encode(buffer, items.size());
            for (V item : items) {
                codec.encode(buffer, item);
            }
        }, buffer -> {
            int count = VAR_INT.decode(buffer);
            C items = factory.apply(count);
            for (int i = 0; i < count; i++) {
                items.add(codec.decode(buffer));
            }
            return items;
        });
    }

    /**
     * Throws IllegalArgumentException for both writing and reading, where the game's codecs throw
     * Netty EncoderException or DecoderException.
     */
    private static int checkSize(int size, int maxSize) {
        if (size > maxSize) {
            throw new IllegalArgumentException("Too long: " + size + " > " + maxSize);
        }
        return size;
    }

    private static void writeVarLong(ByteBuf buffer, long value) {
        while ((value & ~0x7FL) != 0) {
            buffer.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
    }

    /**
     * No byte limit here: reading goes on until a byte without the high bit, where the game's
     * VarInt and VarLong readers throw past 5 and 10 bytes.
     */
    private static long readVarLong(ByteBuf buffer) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte part = buffer.readByte();
            value |= (long) (part & 0x7F) << shift;
            if ((part & 0x80) == 0) {
                return value;
            }
        }
    }
}
