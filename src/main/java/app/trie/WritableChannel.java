package app.trie;

import app.protocol.PacketBuffer;
import app.protocol.ProtocolContext;
import app.protocol.ProtocolState;
import app.utils.ErrorLog;

/**
 * Channel that accepts values only through {@link #writeValue(int, Object)}; direct
 * sending is not supported.
 */
public final class WritableChannel extends ChannelWriter {
    public WritableChannel(final ProtocolContext context,
                           final int heartbeatPeriod, final int startByte) {
        super(context, heartbeatPeriod, startByte);
        this.state.mode = 2;
        this.state.enabled = true;
    }

    @Override
    public boolean send(final PacketBuffer packet) {
        ErrorLog.logError(45);
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean writeValue(final int mode, final Object value) {
        // Only modes 6 and 7 with a non-null value are encoded; anything else is logged and
        // reported as false rather than thrown.
        if ((mode != 6 && mode != 7)
                || value == null) {
            ErrorLog.logError(22);
            return false;
        }

        final byte[] data = ProtocolState.encode(mode, value);

        // One leading flag byte, 1 for mode 6 and 0 for mode 7, then the encoding; 4 encoded bytes
        // make a 5-byte packet.
        final PacketBuffer packet = new PacketBuffer(data.length + 1);

        if (mode == 6) {
            packet.writeByte((byte) 1);
        } else {
            packet.writeByte((byte) 0);
        }

        packet.writeBytes(data, data.length);

        // Goes to the parent send, past the override above that always throws.
        super.send(packet);
        return true;
    }
}
