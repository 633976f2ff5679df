/*
 * Holds fixed display frames, hands one out by code to PhilipsCommandHandler, and checks replies
 * for SicpConnection's reader. getCommand and checkResponse both rely on computeChecksum:
 * getCommand writes its value into a frame's last byte, and checkResponse compares it with a
 * reply's last byte. getCommand stores the checksum in the shared static array and returns that
 * same array.
 */
package pelvolin;

import timber.log.Timber;

import java.util.Arrays;

public final class SicpCommands
{
    /**
     * The last byte of each frame is the checksum slot, written by getCommand and skipped by
     * computeChecksum.
     */
    public static final byte[]
    queryStatus = new byte[] { 5, 1, 0, 25, 0 },
    screenOff = new byte[] { 6, 1, 0, 24, 1, 0 },
    screenOn = new byte[] { 6, 1, 0, 24, 2, 0 },
    backlightOn = new byte[] { 6, 1, 0, 114, 0, 0 },
    backlightOff = new byte[] { 6, 1, 0, 114, 1, 0 },
    muteOn = new byte[] { 6, 1, 0, 71, 1, 0 },
    muteOff = new byte[] { 6, 1, 0, 71, 0, 0 },
    queryVolume = new byte[] { 5, 1, 0, -12, 0 },
    ledWhite = new byte[] { 9, 1, 0, -13, 1, -1, -1, -1, 0 },
    ledRed = new byte[] { 9, 1, 0, -13, 1, -1, 0, 0, 0 },
    ledGreen = new byte[] { 9, 1, 0, -13, 1, 0, -1, 0, 0 },
    ledBlue = new byte[] { 9, 1, 0, -13, 1, 0, 0, -1, 0 },
    ledOn = new byte[] { 9, 1, 0, -13, 1, 16, 85, 85, 0 },
    ledOff = new byte[] { 9, 1, 0, -13, 0, -1, -1, -1, 0 };



    public static boolean checkResponse(byte[] response)
    {
        // A one-byte reply throws in computeChecksum, and a reply under five bytes with a matching
        // checksum throws at response[4]; SicpConnection's reader catches these and stops reading.
        if (response[response.length - 1] != computeChecksum(response))
        {
                Timber.tag("SICPDef").w("checkSICPCallback, checkSum Error...");
        }
        else
        {
            byte type = response[4];

            // Only type 6, logged as ACK, returns true; 21 (NACK), 24 (NAV), other types and
            // checksum mismatches all give false.
            if (type == 6)
            {
                    Timber.tag("SICPDef").d("checkSICPCallback, Acknowledge (ACK)");
                    return true;
            }

            if (type == 21)
            {
                    Timber.tag("SICPDef").w("checkSICPCallback, Not Acknowledge (NACK)");
            }
            else if (type == 24)
            {
                    Timber.tag("SICPDef").w("checkSICPCallback, Not Available (NAV). Command not available, not relevant or cannot execute");
            }
            else
            {
                    Timber.tag("SICPDef").w("checkSICPCallback, unknown data: %s", Arrays.toString(response));
            }
        }
        return false;
    }

    public static byte[] getCommand(int cmdCode)
    {
        // throw null raises NullPointerException, so code 0 fails instead of returning null as
        // codes above 14 do.
        if (cmdCode == 0)
        {
            throw null;
        }

        byte[] data;

        // Codes are 1-based; the chosen frame gets its checksum written into the last byte.
        switch (cmdCode - 1)
        {
        case 0:
            data = queryStatus;
            break;

        case 1:
            data = screenOff;
            break;

        case 2:
            data = screenOn;
            break;

        case 3:
            data = backlightOff;
            break;

        case 4:
            data = backlightOn;
            break;

        case 5:
            data = muteOff;
            break;

        case 6:
            data = muteOn;
            break;

        case 7:
            data = queryVolume;
            break;

        case 8:
            data = ledOn;
            break;

        case 9:
            data = ledOff;
            break;

        case 10:
            data = ledWhite;
            break;

        case 11:
            data = ledRed;
            break;

        case 12:
            data = ledGreen;
            break;

        case 13:
            data = ledBlue;
            break;

        default:
            return null;
        }

        // Example: getCommand(3) takes case 2, screenOn, and sets its last byte before returning
        // it.
        data[data.length - 1] = computeChecksum(data);
        return data;
    }

    // region Helpers
    public static byte computeChecksum(byte[] data)
    {
        // Each step is masked to 0..255 because negative bytes sign-extend, e.g. 0 ^ -1 is -1 as
        // int, masked to 255; for {5, 1, 0, 2, 0}: 5^1=4, 4^0=4, 4^2=6, so 6.
        int checksum = (data[0] ^ data[1]) & 0xff;

        for (int i = 2; i < data.length - 1; i++)
        {
            checksum = (checksum ^ data[i]) & 0xff;
        }

        Timber.tag("SICPDef").d("getDataCheckSum: checksum is %s", checksum);
        return (byte)(checksum & 0xff);
    }

    public static void dumpHex(byte[] data)
    {
        Timber.tag("SICPDef").d("========== toHexString ==========");
        Timber.tag("SICPDef").d("data size = %s", data.length);

        for (int i = 0; i < data.length; i++)
        {
            // & 255 drops the sign so -1 prints as FF.
            Timber.tag("SICPDef").d("sicpData[%s]: 0x %s", i, String.format("%02X", data[i] & 255));
        }

        Timber.tag("SICPDef").d("=====================================");
    }
    // endregion
}
