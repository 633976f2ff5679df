/*
 * A Parcelable carrying an error flag, a channel and message text across binder calls.
 * writeToParcel writes the flag as an int, then the two strings, and the Parcel constructor used
 * by CREATOR reads them back in that same order.
 */
package uk.org.galrivio.sync;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncMessage implements Parcelable {

    /**
     * Defaults to false; senders set it explicitly to mark a report as an error.
     */
    public boolean error = false;
    public String channel;
    public String message;

    @Override
    public int describeContents() {
        return 0;
    }

    public SyncMessage() {

    }

    public SyncMessage(String channel, String message) {
        this.channel = channel;
        this.message = message;
    }

    @Override
    public String toString()
    {
        // For example, channel "T" and message "" give "[SUCCESS]T/".
        return ((error) ? "[ERROR]" : "[SUCCESS]") + channel + "/" + message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the reads in the Parcel constructor.
        dest.writeInt((error) ? 1 : 0);
        dest.writeString(channel);
        dest.writeString(message);
    }

    public static final Parcelable.Creator<SyncMessage> CREATOR
            = new Parcelable.Creator<SyncMessage>() {
        public SyncMessage createFromParcel(Parcel in) {
            return new SyncMessage(in);
        }

        public SyncMessage[] newArray(int size) {
            return new SyncMessage[size];
        }
    };

    public SyncMessage(Parcel in) {
        // Only the value 1 maps to true.
        error = (in.readInt() == 1);
        channel = in.readString();
        message = in.readString();
    }
}
