/*
 * A constant table of four long entries built by id from two numbers, all sharing the first.
 */
package ranges;

import static usb.DeviceFilter.id;

/** WCH CH34x USB-to-serial adapters. */
public final class MiscRanges {
    public static final long[] RANGES = {
            id(0x1A86, 0x7523),
            id(0x1A86, 0x5523),
            id(0x1A86, 0x7522),
            id(0x1A86, 0x55D4),
    };
}
