// Stand-in for the game's RegistryFriendlyByteBuf: the netty buffer that play payloads are written to.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

public class RegistryFriendlyByteBuf extends WrappedByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf buffer) {
        super(buffer);
    }
}
