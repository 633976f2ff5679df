/*
 * Carries each push message across Binder to the listener that registered for it. asInterface
 * turns a received binder into a listener: the object itself when it lives in this process,
 * otherwise a Proxy. Proxy.onMessage writes the token, a presence flag and the message, then sends
 * the call; Stub.onTransact reads them back in the same order and calls the listener's onMessage.
 */
package uk.org.galrivio.xmr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The listener that the push-message subscriber hands each received message to.
 */
public interface XmrListener extends IInterface {

    void onMessage(XmrMessage message) throws RemoteException;

    abstract class Stub extends Binder implements XmrListener {
        private static final String DESCRIPTOR = "uk.org.galrivio.xmr.IXmrListener";
        static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION);

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The listener behind a binder: itself in this process, a proxy otherwise. */
        public static XmrListener asInterface(IBinder binder) {
            // A null binder gives null rather than a proxy, so registering null reaches the
            // service as null.
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // Finds the object only because the Stub constructor attached it under DESCRIPTOR; a
            // binder from another process returns null here and is wrapped instead.
            return iin instanceof XmrListener ? (XmrListener) iin : new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    // 0 means no message was written.
                    XmrMessage message = (0 != data.readInt()) ? XmrMessage.CREATOR.createFromParcel(data) : null;
                    this.onMessage(message);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static final class Proxy implements XmrListener {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onMessage(XmrMessage message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The int flag lets a null message cross; the stub reads it first and reads
                    // the message fields only when it is not 0.
                    if (message != null) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make the call wait until the listener's onMessage returns, so a slow
                    // listener holds up the subscriber thread that calls deliver.
                    remote.transact(TRANSACTION_onMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
