/*
 * A constant table of seven long entries, each built by id from two numbers, all sharing the same
 * first number.
 */
package ranges;

import static usb.DeviceFilter.id;

/** Prolific PL2303 USB-to-serial adapters. */
public final class ExtraRanges {
    public static final long[] RANGES = {
            id(0x067B, 0x2303),
            id(0x067B, 0x23A3),
            id(0x067B, 0x23B3),
            id(0x067B, 0x23C3),
            id(0x067B, 0x23D3),
            id(0x067B, 0x23E3),
            id(0x067B, 0x23F3),
    };
}
