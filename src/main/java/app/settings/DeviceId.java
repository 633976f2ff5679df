package app.settings;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

/** The identity of this device. */
public final class DeviceId {
    /**
     * A new hardware key: the MD5 hex of the device's Android id, maker and model, so that a
     * reinstall on the same device comes back with the same key (a random id when the device has
     * none). The Player stores it once as AppSettings.hardwareKey.
     */
    public static String getHardwareKey(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (Strings.isNullOrEmpty(androidId)) {
            androidId = UUID.randomUUID().toString();
        }
        return Hashing.md5().hashString(androidId + Build.MANUFACTURER + Build.MODEL, StandardCharsets.UTF_8).toString();
    }

    /** The hardware address of the first network interface that has one ("" when none does). */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = nic.getHardwareAddress();
                if (nic.isLoopback() || address == null || address.length != 6) {
                    continue;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02X", b));
                }
                return mac.toString();
            }
        } catch (Exception ignored) {
            // No interface can be read: no address
        }
        return "";
    }
}
