/*
 * Classifies and logs USB devices as they attach. For a USB_DEVICE_ATTACHED broadcast that carries
 * a device, it first matches the vendor and product IDs against four range tables through
 * DeviceFilter. If none match, it scans the device's interfaces for a CDC data class interface,
 * which could be a serial port. Either match marks the device supported, and the result is logged
 * with vendor ID, device ID and, when supported, the device name; it takes no other action and
 * ignores other broadcasts.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import timber.log.Timber;

import usb.DeviceFilter;

import app.ranges.ExtendedRanges;
import ranges.MiscRanges;
import ranges.ExtraRanges;
import app.ranges.PrimaryRanges;

/**
 * Receiver that listens to USB device attached and logs information.
 */
public class UsbDeviceAttachedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
            // "device" is the value of UsbManager.EXTRA_DEVICE, the extra that holds the attached
            // UsbDevice.
            UsbDevice usbDevice = intent.getParcelableExtra("device");

            if (usbDevice != null) {
                // The tables are checked in the order Misc, Extended, Extra, Primary, and || stops
                // at the first table that matches.
                final var vendorId = usbDevice.getVendorId();
                final var productId = usbDevice.getProductId();

                // First check against a list of known/supported devices based on the VID and PID
                var knownDevice = DeviceFilter.contains(MiscRanges.RANGES, vendorId, productId)
                        || DeviceFilter.contains(ExtendedRanges.RANGES, vendorId, productId)
                        || DeviceFilter.contains(ExtraRanges.RANGES, vendorId, productId)
                        || DeviceFilter.contains(PrimaryRanges.RANGES, vendorId, productId);

                var supported = knownDevice;

                // If we didn't find a VID/PID, then check all interfaces on this device
                // for one of class 10 (CDC data), which could be a Serial Port
                if (!knownDevice) {
                    int count = usbDevice.getInterfaceCount();
                    boolean serialPort = false;

                    // Covers indexes 0 to count - 1; a device with no interfaces gives count 0, so
                    // the loop is skipped and the device stays unsupported.
                    for (int i = 0; i <= count - 1; i++) {
                        UsbInterface usbInterface = usbDevice.getInterface(i);
                        var interfaceClass = usbInterface.getInterfaceClass();

                        // USB_CLASS_CDC_DATA is interface class 10; the first such interface ends
                        // the scan.
                        if (interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                            serialPort = true;
                            break;
                        }
                    }

                    supported = serialPort;
                }


                if (supported) {
                    // The second value logged is getDeviceId, the system-assigned device number,
                    // not the product ID used for matching.
                    Timber.tag("UsbDeviceAttachedReceiver").i("onReceive: Supported USB Device attached: vendorId = %s, deviceId = %s, name = %s", usbDevice.getVendorId(), usbDevice.getDeviceId(), usbDevice.getDeviceName());
                } else {
                    Timber.tag("UsbDeviceAttachedReceiver").i("onReceive: Unsupported USB Device attached: vendorId = %s, deviceId = %s", usbDevice.getVendorId(), usbDevice.getDeviceId());
                }
            } else {
                // Reached when the attach broadcast has no "device" extra.
                Timber.tag("UsbDeviceAttachedReceiver").i("onReceive: No USB Device");
            }
        }
    }
}
