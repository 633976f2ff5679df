package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.DateTime;

/**
 * The display's network state, and the decoder of the messages pushed to it.
 */
public final class NetworkStatus {
    /** Since when the network has been down; null while it is up. */
    public static DateTime disconnectedSince;

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    /**
     * Decodes a pushed message. The message is Base64 text of a 12-byte nonce followed by the
     * AES-GCM encryption of the UTF-8 JSON text (with its 128-bit tag), under the SHA-256 hash of
     * the key, with the channel as additional authenticated data: a message sent on another
     * channel, under another key or altered does not decode and throws.
     */
    public static String decodeMessage(String message, String channel, String key) throws Exception {
        ByteBuffer sealed = ByteBuffer.wrap(Base64.decode(message, Base64.DEFAULT));
        byte[] nonce = new byte[12];
        sealed.get(nonce);
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(channel.getBytes(StandardCharsets.UTF_8));
        byte[] plain = cipher.doFinal(sealed.array(), sealed.position(), sealed.remaining());
        return new String(plain, StandardCharsets.UTF_8);
    }
}
