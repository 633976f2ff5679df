package renderer;

import buffers.PriorityBuffer;

import channel.ChannelHandler;

import protocol.FlashWidget;
import protocol.PacketBuffer;
import protocol.ProtocolContext;

/**
 * Thin adapter over PriorityBuffer. As in FifoRenderer, buffer stays null until super() returns.
 */
public final class PriorityRenderer extends FlashWidget
{
    public final PriorityBuffer buffer;



    @Override
    public final boolean isReady()
    {
        return buffer.isIdle();
    }

    @Override
    public final void removeItem(ChannelHandler handler)
    {
        buffer.discard(handler);
    }

    @Override
    public final boolean fillPacket(PacketBuffer packet)
    {
        return buffer.fill(packet, source, null);
    }

    @Override
    public final void resetItem(ChannelHandler handler)
    {
        buffer.reset(handler);
    }

    @Override
    public final void addItem(ChannelHandler handler, boolean flag, boolean secondFlag)
    {
        // The handler is marked unqueued, appended directly to items, then reset; both flags are
        // ignored.
        handler.queued = false;
        PriorityBuffer queue = buffer;
        queue.items.add(handler);
        queue.reset(handler);
    }



    public PriorityRenderer(ProtocolContext context, int surfaceViewId, int overlayViewId)
    {
        super(context, surfaceViewId, overlayViewId, false);
        settings.mode = 8;
        buffer = new PriorityBuffer();
    }
}
