package app.trie;

import app.channel.ChannelHandler;
import app.protocol.PacketBuffer;
import app.utils.ArrayUtils;

/**
 * Reference-counted byte trie node: refCount counts inserts of the key ending here, childCount the
 * non-null children, and children covers bytes [offset, offset + length), with children[0] alone
 * when length is 1.
 */
public final class CompactTrieNode {
    public int refCount = 0;
    public byte offset = 0;
    // Total amount of children (non-null and null)
    public int length = 0;
    public int childCount = 0;
    public CompactTrieNode[] children = null;

    /**
     * Returns true only when refCount goes from 0 to 1, that is on the key's first insert.
     */
    public boolean insert(final PacketBuffer name, final int i, final int length) {
        // We've reached the end :)
        if (length == 0) {
            final int old = refCount;
            refCount++;
            return old == 0;
        }

        // offset is a signed byte, so ranges run from -128 to 127; offset + length is computed as
        // int.
        final byte b = name.getByte(i);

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

                final CompactTrieNode temp = this.children[0];
                this.length = Math.abs(offset < b ? Math.abs(b - offset) : Math.abs(offset - b)) + 1;
                this.children = new CompactTrieNode[this.length];
                final int lower = Math.min(offset, b);
                this.children[offset - lower] = temp;
                // Both inputs are bytes, so lower fits and the cast keeps its value.
                offset = (byte) lower;
            }

            // We need to expand the array in either ways
            else {
                if (offset < b) {
                    this.length = Math.abs(b - offset) + 1;
                    this.children = ArrayUtils.resizeArray(CompactTrieNode.class, this.children, this.length, true);
                } else {

                    // Same as the above, but we need to also set the offset to the new min byte value
                    this.length = Math.abs((offset + this.length) - b);
                    // Example: range 5..7 and byte 2 give length 6 with offset 2.
                    this.children = ArrayUtils.resizeArray(CompactTrieNode.class, this.children, this.length, false);
                    offset = b;
                }
            }
        }

        // If there's only one byte value, we're going to treat it separately.
        if (this.length == 1) {
            if (this.children == null) {
                this.children = new CompactTrieNode[1];
                this.children[0] = new CompactTrieNode();

                childCount++;
            }

            return this.children[0].insert(name, i + 1, length - 1);
        }

        if (this.children[b - offset] == null) {
            this.children[b - offset] = new CompactTrieNode();
            childCount++;
        }

        return this.children[b - offset].insert(name, i + 1, length - 1);
    }

    /**
     * Visits every node without pruning. Each referenced node hands the channel a packet of flag
     * byte 1 followed by the key prefix packed[0, offset).
     */
    public void collect(byte[] packed, final int offset,
                        int bufLen, final ChannelWriter.ChannelWriteListener handler,
                        final ChannelHandler channel) {
        // A referenced node writes its prefix to the channel
        if (refCount > 0) {
            final PacketBuffer packetBuffer = new PacketBuffer(offset + 1);
            packetBuffer.writeByte((byte) 1).writeBytes(packed, offset);

            channel.matches(packetBuffer);
        }

        // The first pass may get a null packed and then allocates offset + 256 bytes. Growth stays
        // local to this branch, as each level writes only its own slot.
        if (offset >= bufLen) {
            final int newLength = offset + 256;
            bufLen = newLength;
            final byte[] buffer = new byte[newLength];
            if (packed != null)
                System.arraycopy(packed, 0, buffer, 0, packed.length);
            packed = buffer;
        }

        if (this.length == 0) {
            return;
        }

        // Just one element; store it.
        if (this.length == 1) {
            packed[offset] = this.offset;
            children[0].collect(packed, offset + 1, bufLen, handler, channel);
            return;
        }

        // Iterate over the entire array and transform the element
        for (int i = 0; i != this.length; i++) {
            packed[offset] = (byte) (this.offset + i);

            if (children[i] != null) {
                // Traverse into the next child
                children[i].collect(packed, offset + 1, bufLen, handler, channel);
            }
        }
    }

    /**
     * Returns true only when this call brings the key's count to 0; false for a missing path or a
     * count already at 0.
     */
    public boolean remove(final PacketBuffer name,
                          final int i, final int length) {
        if (length == 0) {
            if (refCount == 0) return false;

            refCount--;
            return refCount == 0;
        }

        final byte b = name.getByte(i);

        // Check if the entry could possibly exist
        final boolean b2;
        final CompactTrieNode remove;
        // The range test guards the index; with length 1 it already forces b == offset.
        if (this.length == 0 || b < offset || b >= offset + this.length ||
                (remove = this.length == 1 ? children[0] : children[b - offset]) == null) return false;

        b2 = remove.remove(name, i + 1, length - 1);

        if (remove.refCount == 0 && remove.childCount == 0) {
            if (this.length == 1) {
                this.children = null;
                this.length = 0;
                childCount--;
                return b2;
            }

            // A removed middle child leaves a null hole; only removals at either end shrink the
            // array.
            children[b - this.offset] = null;
            childCount--;

            if (childCount == 1) {

                // One value left, raise the value at the node
                // The remaining child sits at the opposite end of the removed one
                CompactTrieNode value = null;

                if (b == this.offset) {
                    value = children[this.length - 1];
                    // Example: offset 2, length 4, removed byte 2: the survivor at index 3 is kept
                    // and offset becomes 5.
                    this.offset += this.length - 1;

                } else if (b == this.offset + this.length - 1) {
                    value = children[0];
                }

                this.length = 1;
                this.children = new CompactTrieNode[this.length];
                this.children[0] = value;

            }
            // Shrink the array from the side of the removed child.
            else if (b == this.offset) {
                // Example: offset 4, length 5 with the next child at index 2: minFound 6, length
                // 3, offset 6.
                int minFound = this.offset;
                int count = 1;

                while (count < this.length) {
                    if (children[count] != null) {
                        minFound = count + this.offset;
                        break;
                    }

                    count++;
                }

                this.length = this.length - (minFound - this.offset);
                this.children = ArrayUtils.resizeArray(CompactTrieNode.class, this.children, this.length, true);
                this.offset = (byte) minFound;

            } else if (b == this.offset + this.length - 1) {
                // Example: length 5 with the last remaining child at index 2: length becomes 3.
                int maxFound = this.length - 1;
                int count = 1;

                while (count < this.length) {
                    if (children[this.length - 1 - count] != null) {
                        maxFound = this.length - 1 - count;
                        break;
                    }

                    count++;
                }

                // Shrink the array from the end
                this.length = maxFound + 1;
                this.children = ArrayUtils.resizeArray(CompactTrieNode.class, this.children, this.length, false);
            }
        }

        return b2;
    }
}
