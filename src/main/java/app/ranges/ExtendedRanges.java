/*
 * Holds five long entries, all passing 0x10C4 first and differing only in the second argument.
 */
package app.ranges;

import static usb.DeviceFilter.id;

/** Silicon Labs CP210x USB-to-serial adapters. */
public final class ExtendedRanges {
    public static final long[] RANGES = {
            id(0x10C4, 0xEA60),
            id(0x10C4, 0xEA61),
            id(0x10C4, 0xEA70),
            id(0x10C4, 0xEA71),
            id(0x10C4, 0xEA80),
    };
}
