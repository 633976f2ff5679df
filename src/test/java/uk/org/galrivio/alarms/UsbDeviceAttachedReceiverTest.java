/*
 * Checks what UsbDeviceAttachedReceiver logs when a USB device is attached. A Timber tree is
 * planted before each test and uprooted after it, and it records every logged message in order.
 * attach creates a UsbDevice through Robolectric and sets its name, vendor and product fields by
 * reflection. It then delivers the USB_DEVICE_ATTACHED intent with the device in the "device"
 * extra.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class UsbDeviceAttachedReceiverTest {
    private final List<String> logged = new ArrayList<>();
    /**
     * Collects only the message text, ignoring priority, tag and throwable, so assertions match on
     * wording alone.
     */
    private final Timber.Tree tree = new Timber.Tree() {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            logged.add(message);
        }
    };

    @Before
    public void plant() {
        Timber.plant(tree);
    }

    @After
    public void uproot() {
        Timber.uproot(tree);
    }

    private void attach(int vendorId, int productId) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", vendorId);
        ReflectionHelpers.setField(device, "mProductId", productId);
        // The device goes in the "device" extra, the key under which the receiver is expected to
        // read it.
        Intent intent = new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED").putExtra("device", device);
        new UsbDeviceAttachedReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void knownSerialAdapterIsLoggedAsSupported() {
        // An FTDI FT232R.
        attach(0x0403, 0x6001);
        // One attach must produce exactly one message. The vendor ID appears in decimal: 0x0403 =
        // 4 × 256 + 3 = 1027.
        assertEquals(1, logged.size());
        assertTrue(logged.get(0), logged.get(0).startsWith("onReceive: Supported USB Device attached: vendorId = 1027"));
    }
}
