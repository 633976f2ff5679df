package usb;

/**
 * Looks a USB device up in a table of known USB-to-serial adapters. Each entry packs a vendor id
 * and a product id as (vendorId << 16) | productId.
 */
public final class DeviceFilter {
    public static long id(int vendorId, int productId) {
        return ((long) vendorId << 16) | productId;
    }

    public static boolean contains(long[] ranges, int vendorId, int productId) {
        long wanted = id(vendorId, productId);
        for (long entry : ranges) {
            if (entry == wanted) {
                return true;
            }
        }
        return false;
    }
}
