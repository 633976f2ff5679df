package renderer;

import buffers.FifoBuffer;

import channel.ChannelHandler;

import protocol.FlashWidget;
import protocol.PacketBuffer;
import protocol.ProtocolContext;

/**
 * Thin adapter over FifoBuffer. buffer is assigned only after super() returns, so these overrides
 * see null if the FlashWidget constructor calls them.
 */
public final class FifoRenderer extends FlashWidget
{
    public final FifoBuffer buffer;



    @Override
    public final boolean hasNext()
    {
        return buffer.hasQueued();
    }

    @Override
    public final void removeItem(ChannelHandler handler)
    {
        buffer.remove(handler);
    }

    @Override
    public final void completeItem(ChannelHandler handler)
    {
        buffer.complete(handler);
    }

    @Override
    public final PacketBuffer nextPacket()
    {
        return buffer.next(source, null);
    }

    @Override
    public final void addItem(ChannelHandler handler, boolean flag, boolean secondFlag)
    {
        // Both flags are ignored.
        buffer.add(handler);
    }



    public FifoRenderer(ProtocolContext context, int surfaceViewId, int overlayViewId)
    {
        super(context, surfaceViewId, overlayViewId, false);
        settings.mode = 7;
        buffer = new FifoBuffer();
    }
}
