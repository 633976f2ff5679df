/*
 * Holds six long entries, all passing 0x0403 first, each with a distinct second argument to id.
 */
package app.ranges;

import static usb.DeviceFilter.id;

/** FTDI USB-to-serial adapters. */
public final class PrimaryRanges {
    public static final long[] RANGES = {
            id(0x0403, 0x6001),
            id(0x0403, 0x6006),
            id(0x0403, 0x6010),
            id(0x0403, 0x6011),
            id(0x0403, 0x6014),
            id(0x0403, 0x6015),
    };
}
