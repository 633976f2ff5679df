package app.trie;

import java.util.ArrayList;
import java.util.Collections;

import app.channel.ChannelHandler;
import app.protocol.PacketBuffer;

/**
 * Keeps items in nested prefixes: indices below selectedCount are selected, below visibleCount
 * visible, below activeCount active. Moves use swaps, so order inside a range is not kept.
 */
public final class PartitionedList {
    public final ArrayList<ChannelHandler> items = new ArrayList<>();
    public int selectedCount = 0;
    public int visibleCount = 0;
    public int activeCount = 0;
    public boolean connected = false;

    /**
     * handler must be in items and not yet active; indexOf gives -1 for an absent handler and the
     * swap then throws IndexOutOfBoundsException.
     */
    public void activate(final ChannelHandler handler) {
        if (activeCount < items.size()) {
            // Move the element to the end of the active range
            Collections.swap(items, items.indexOf(handler), activeCount);
            activeCount++;
        }

        // Runs after the increment above, so activeCount - 1 is the slot just activated.
        if (!connected && visibleCount < items.size()) {
            // Outside the connected state, the element also joins the visible range
            Collections.swap(items, activeCount - 1, visibleCount);
            visibleCount++;
        }
    }

    public void add(final ChannelHandler handler) {
        if (connected) {
            items.add(handler);
            // Move the new element to the end of the active range

            Collections.swap(items, activeCount, items.size() - 1);
            activeCount++;
        } else {
            items.add(handler);
            // Move the new element to the end of the visible range

            Collections.swap(items, visibleCount, items.size() - 1);
            visibleCount++;
            activeCount++;
        }
    }

    /**
     * indexOf's -1 for an absent handler is below selectedCount, so unknown handlers return here
     * like already selected ones.
     */
    public void select(final ChannelHandler handler) {
        final int index = items.indexOf(handler);
        if (index < selectedCount) {
            return;
        }

        // Only active elements can be selected.
        if (index >= activeCount) {
            return;
        }

        // Move to the last selected element
        Collections.swap(items, index, selectedCount);
        selectedCount++;
    }

    /**
     * Writes the packet to the selected elements. Elements that do not accept it are moved
     * out of the selected, visible and active ranges.
     */
    public void update(final PacketBuffer packet) {
        // Read before the loop; the final connected state uses this value.
        final boolean newState = packet.isConnected();

        if (selectedCount != 0) {
            for (int i = 0; i < selectedCount; i++) {
                final ChannelHandler handler = items.get(i);
                boolean written;

                // A rejected handler leaves all three ranges, each by a swap to that range's last
                // slot followed by a decrement.
                if (!handler.matches(packet)) {
                    Collections.swap(items, items.indexOf(handler), selectedCount - 1);
                    selectedCount--;
                    Collections.swap(items, items.indexOf(handler), visibleCount - 1);
                    visibleCount--;
                    Collections.swap(items, visibleCount, activeCount - 1);
                    activeCount--;
                    written = false;
                } else {
                    if (!packet.isConnected()) {
                        handler.flush();
                    }
                    written = true;
                }

                // The current slot now holds another element
                if (!written) {
                    // Example: selected A, B, C with B rejected at i = 1 puts C at index 1 and
                    // selectedCount at 2; i-- makes the next pass check C.
                    i--;
                }
            }
        }

        // After a disconnected packet every active element becomes visible.
        if (!newState) {
            this.visibleCount = this.activeCount;
        }

        this.connected = newState;
    }

    /**
     * Shrinks each range in turn by swapping handler to its last slot, keeping the prefixes
     * contiguous; handler must be in items.
     */
    public void remove(final ChannelHandler handler) {
        if (items.indexOf(handler) < selectedCount) {
            Collections.swap(items, items.indexOf(handler), selectedCount - 1);
            selectedCount--;
        }

        if (items.indexOf(handler) < visibleCount) {
            Collections.swap(items, items.indexOf(handler), visibleCount - 1);
            visibleCount--;
        }

        if (items.indexOf(handler) < activeCount) {
            Collections.swap(items, items.indexOf(handler), activeCount - 1);
            activeCount--;
        }

        items.remove(handler);
    }
}
