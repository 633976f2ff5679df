package app.trie;

import app.channel.ChannelHandler;
import app.protocol.PacketBuffer;
import app.protocol.ProtocolContext;
import app.utils.ErrorLog;

/**
 * Channel that cannot create packets and registers its handlers as not writable.
 */
public final class ReadOnlyChannel extends ChannelBase {
    public ReadOnlyChannel(final ProtocolContext context,
                           final int heartbeatPeriod, final int startByte) {
        super(context, heartbeatPeriod, startByte);
        this.state.mode = 1;
    }

    @Override
    public PacketBuffer createPacket() {
        // Always throws after logging; this channel never builds packets.
        ErrorLog.logError(45);
        throw new UnsupportedOperationException();
    }

    @Override
    public void register(final ChannelHandler handler, final boolean reset, final boolean pendingDelete) {
        // Cleared before delegating so the base registration already sees a non-writable handler.
        handler.writable = false;
        super.register(handler, reset, pendingDelete);
    }

    @Override
    public boolean canWrite() {
        return false;
    }
}
