package app.zalsanex;

import android.content.Context;

import app.settings.AppStatus;
import app.settings.AppSettings;

/**
 * Makes the SOAP client for the protocol version the CMS reported (AppStatus.setXmdsVersion):
 * version 3 or lower SoapClientV3, then XmdsV4, XmdsV5, SoapClientV6, and SoapClientV7 from 7 on.
 */
public final class XmdsClientFactory {
    /** A client for the CMS in the settings. */
    public static XmdsBase create(Context context) {
        return createClient(context, AppSettings.xmdsUrl, AppSettings.serverKey);
    }

    /** A client for the given XMDS address and key. */
    public static XmdsBase createClient(Context context, String xmdsUrl, String serverKey) {
        int version = AppStatus.getVersion(context, false);
        if (version >= 7) {
            return new SoapClientV7(xmdsUrl, serverKey);
        } else if (version == 6) {
            return new SoapClientV6(xmdsUrl, serverKey);
        } else if (version == 5) {
            return new XmdsV5(xmdsUrl, serverKey);
        } else if (version == 4) {
            return new XmdsV4(xmdsUrl, serverKey);
        }
        return new SoapClientV3(xmdsUrl, serverKey);
    }
}
