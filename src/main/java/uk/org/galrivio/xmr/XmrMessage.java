package uk.org.galrivio.xmr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable carrier for one push message: the type ("H" for a heartbeat), the channel it came on,
 * its payload, and an error flag set when the subscriber reports a failure instead.
 */
public class XmrMessage implements Parcelable {

    public boolean error = false;
    public String type;
    public String channel;
    public String payload;

    public XmrMessage() {
    }

    public XmrMessage(String type, String channel, String payload) {
        this.type = type;
        this.channel = channel;
        this.payload = payload;
    }

    public XmrMessage(Parcel in) {
        // Read in the order writeToParcel writes.
        error = (in.readInt() == 1);
        type = in.readString();
        channel = in.readString();
        payload = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt((error) ? 1 : 0);
        dest.writeString(type);
        dest.writeString(channel);
        dest.writeString(payload);
    }

    @Override
    public String toString() {
        return ((error) ? "[ERROR]" : "[" + type + "]") + channel + "/" + payload;
    }

    public static final Parcelable.Creator<XmrMessage> CREATOR = new Parcelable.Creator<XmrMessage>() {
        public XmrMessage createFromParcel(Parcel in) {
            return new XmrMessage(in);
        }

        public XmrMessage[] newArray(int size) {
            return new XmrMessage[size];
        }
    };
}
