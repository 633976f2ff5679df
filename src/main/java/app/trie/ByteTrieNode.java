package app.trie;

import java.util.HashSet;

import app.channel.ChannelHandler;
import app.protocol.PacketBuffer;
import app.utils.ArrayUtils;

/**
 * Trie node keyed by bytes. children covers the byte range [offset, offset + length); with length
 * 1 the single child sits at children[0] and offset is its byte. nodeCount counts the non-null
 * children.
 */
public final class ByteTrieNode {
    // Handlers registered at this node
    public HashSet<ChannelHandler> values = null;

    public int offset = 0;
    // Total amount of children (non-null and null)
    public int length = 0;
    public int nodeCount = 0;
    public ByteTrieNode[] children = null;

    /**
     * Walks length bytes of bytes starting at index i. Returns true when the end node had no
     * handler set before this call.
     */
    public boolean insert(final PacketBuffer bytes, final int i, final int length,
                          final ChannelHandler handler) {
        // We've reached the end :)
        if (length == 0) {
            final boolean b = values == null;

            if (values == null) {
                values = new HashSet<>();
            }

            values.add(handler);
            return b;
        }

        // Keys compare as signed bytes, so ranges run from -128 to 127.
        final byte b = bytes.getByte(i);

        // Check if the byte lies outside the current range
        if (b < offset || b >= offset + this.length) {
            if (this.length == 0) {
                offset = b;
                this.length = 1;
                this.children = null;
            }
            // We need to create a new array
            else if (this.length == 1) {
                // Separate value. Move it to the new array at its offset

                final ByteTrieNode temp = this.children[0];
                // Example: single child at offset 5 and new byte 2: length 4, lower 2, the old
                // child lands at index 3 and offset becomes 2.
                this.length = Math.abs(offset < b ? Math.abs(b - offset) : Math.abs(offset - b)) + 1;
                this.children = new ByteTrieNode[this.length];
                final int lower = Math.min(offset, b);
                this.children[offset - lower] = temp;
                offset = lower;
            }

            // We need to expand the array in either ways
            else {
                if (offset < b) {
                    // Example: range 2..4 (length 3) and byte 7 give length 6, covering 2..7.
                    this.length = Math.abs(b - offset) + 1;
                    this.children = ArrayUtils.resizeArray(ByteTrieNode.class, this.children, this.length, true);
                } else {

                    // Same as the above, but we need to also set the offset to the new min byte value
                    this.length = Math.abs((offset + this.length) - b);
                    // Example: range 5..7 (length 3) and byte 2 give length 8 - 2 = 6, covering
                    // 2..7 with offset 2.
                    this.children = ArrayUtils.resizeArray(ByteTrieNode.class, this.children, this.length, false);
                    offset = b;
                }
            }
        }

        // If there's only one byte value, we're going to treat it separately.
        if (this.length == 1) {
            // children is null here only right after the empty-node case above.
            if (this.children == null) {
                this.children = new ByteTrieNode[1];
                this.children[0] = new ByteTrieNode();
                nodeCount++;
            }

            return this.children[0].insert(bytes, i + 1, length - 1, handler);
        }

        if (this.children[b - offset] == null) {
            this.children[b - offset] = new ByteTrieNode();
            nodeCount++;
        }

        return this.children[b - offset].insert(bytes, i + 1, length - 1, handler);
    }

    /**
     * Removes handler from this node and every descendant, writing the key prefix into packed[0,
     * offset). Each node that lost its last handler is emitted with a null handler and the prefix
     * length; empty children are then pruned and arrays trimmed.
     */
    public void collect(final ChannelHandler handler, byte[] packed, final int offset,
                        int length, final EmitCallback callback, final ChannelBase subscriptionService) {
        // Drop the handler; report the node once it has no handlers left
        if (values != null && values.remove(handler) && values.isEmpty()) {
            callback.emit(null, packed, offset, subscriptionService);

            // And remove the leaf again.
            values = null;
        }

        // Example: offset 256 with a 256-byte buffer grows it to 512. The new array is local to
        // this branch; callers keep their own, which works because each level writes only its own
        // slot.
        if (offset >= length) {
            final int newLength = offset + 256;
            length = newLength;
            final byte[] buffer = new byte[newLength];
            System.arraycopy(packed, 0, buffer, 0, packed.length);
            packed = buffer;
        }

        if (this.length == 0) {
            return;
        }

        // Just one element; store it.
        if (this.length == 1) {
            packed[offset] = (byte) this.offset;
            children[0].collect(handler, packed, offset + 1, length, callback, subscriptionService);

            // A child with no handlers and no children is dropped, leaving this node empty.
            if (children[0].values == null && children[0].nodeCount == 0) {
                children = null;
                this.length = 0;
                nodeCount--;
            }

            return;
        }

        // Min and max children stored
        int minFound = this.offset + this.length - 1;
        int maxFound = this.offset;

        // Iterate over the entire array and transform the element
        for (int i = 0; i != this.length; i++) {
            packed[offset] = (byte) (this.offset + i);

            if (children[i] != null) {
                // Traverse into the next child
                children[i].collect(handler, packed, offset + 1, length, callback, subscriptionService);

                if (children[i].values == null && children[i].nodeCount == 0) {
                    // We can remove the child--the child has no value _and_ no children
                    children[i] = null;
                    nodeCount--;
                } else {
                    if (i + this.offset < minFound) {
                        minFound = i + this.offset;
                    }

                    if (i + this.offset > maxFound) {
                        maxFound = i + this.offset;
                    }
                }
            }
        }

        if (nodeCount == 0) {
            this.children = null;
            this.length = 0;
        } else if (nodeCount == 1) {
            // With one child left, minFound is that child's byte.
            this.children = new ByteTrieNode[]{this.children[minFound - this.offset]};
            this.length = 1;
            this.offset = minFound;
        } else {
            // Bound the children array to min and max values
            if (minFound > this.offset || maxFound < this.offset + this.length - 1) {
                // Example: range 10..15 with survivors at 12 and 14 becomes length 3, copied from
                // index 2, offset 12.
                final ByteTrieNode[] newChildren = new ByteTrieNode[maxFound - minFound + 1];
                final int sourceStartIndex = minFound - this.offset;
                System.arraycopy(this.children, sourceStartIndex, newChildren, 0, newChildren.length);

                this.length = newChildren.length;
                this.children = newChildren;
                this.offset = minFound;
            }
        }
    }

    /**
     * Returns true when the key's end node has no handlers left, including when it had none; false
     * when the path does not exist.
     */
    public boolean remove(final PacketBuffer name,
                          final int i, final int length,
                          final ChannelHandler handler) {
        if (length == 0) {
            if (values != null) {
                values.remove(handler);

                if (values.isEmpty()) {
                    values = null;
                }
            }

            // Reports whether no handler is left at this node
            return values == null;
        }

        final byte b = name.getByte(i);

        // Check if the entry could possibly exist
        final ByteTrieNode remove;
        // The range test runs first, so children is indexed only in bounds; with length 1 it
        // already forces b == offset.
        if (this.length == 0 || b < offset || b >= offset + this.length ||
                (remove = this.length == 1 ? children[0] : children[b - offset]) == null) return false;

        final boolean remove1 = remove.remove(name, i + 1, length - 1, handler);

        // Drop the child once it has neither handlers nor children
        if (remove.values == null && remove.nodeCount == 0) {
            if (this.length == 1) {
                this.children = null;
                this.length = 0;
                nodeCount--;
                return remove1;
            }

            // A removed middle child leaves a null hole; only removals at either end shrink the
            // array.
            children[b - this.offset] = null;

            nodeCount--;

            if (nodeCount == 1) {
                // One value left, raise the value at the node
                int j;
                // Example: offset 3, length 4, survivor at index 2: offset becomes 5 and length 1.
                for (j = 0; j < this.length && children[j] == null; j++) { }

                offset += j;

                // Resize the array just for sake so to save memory.
                this.length = 1;
                this.children = new ByteTrieNode[]{children[j]};
            }
            // Shrink the array from the side of the removed child.
            else if (b == offset) {
                // Counts the removed slot plus the nulls after it; [removed, null, C] gives 2 and
                // moves offset up by 2.
                int lastFree = 1;

                for (int i1 = 1; i1 < this.length; i1++) {
                    if (children[i1] != null) {
                        break;
                    }

                    lastFree = i1 + 1;
                }

                offset += lastFree;
                this.length -= lastFree;
                children = ArrayUtils.resizeArray(ByteTrieNode.class, children, this.length, true);

            } else if (b == offset + this.length - 1) {
                // Mirror of the front case, counting the removed slot plus the nulls before it,
                // from the end.
                int lastFree = 1;

                for (int i1 = 1; i1 < this.length; i1++) {
                    if (children[this.length - 1 - i1] != null) {
                        break;
                    }

                    lastFree = i1 + 1;
                }

                // Shrink the array from the end
                this.length -= lastFree;
                children = ArrayUtils.resizeArray(ByteTrieNode.class, children, this.length, false);
            }
        }

        return remove1;
    }

    /**
     * length is the number of valid key bytes at the start of target.
     */
    public interface EmitCallback {
        void emit(ChannelHandler handler, final byte[] target, int length, ChannelBase subscriptionService);
    }
}
