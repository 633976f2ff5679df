/*
 * Lets a client bound to the subscriber service pass it the listener for push messages.
 * Proxy.register writes the interface token and the listener's binder and sends the call;
 * Stub.onTransact checks the token, turns the binder back into a listener with
 * XmrListener.Stub.asInterface and calls the service's register.
 */
package uk.org.galrivio.xmr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written Binder interface of the push-message subscriber service: the bound client
 * registers the listener that receives the messages.
 */
public interface XmrSubscriberBinder extends IInterface {

    void register(XmrListener listener) throws RemoteException;

    abstract class Stub extends Binder implements XmrSubscriberBinder {
        private static final String DESCRIPTOR = "uk.org.galrivio.xmr.IXmrSubscriberService";
        /**
         * The only call this interface defines; it must equal the code Proxy sends.
         */
        static final int TRANSACTION_register = (IBinder.FIRST_CALL_TRANSACTION);

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR, so a client in the same process gets it back
            // from queryLocalInterface instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_register: {
                    data.enforceInterface(DESCRIPTOR);
                    // A listener from another process arrives as a Proxy, so each later onMessage
                    // becomes its own Binder call; a null binder registers null.
                    this.register(XmrListener.Stub.asInterface(data.readStrongBinder()));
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

        public static final class Proxy implements XmrSubscriberBinder {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void register(XmrListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((listener == null) ? null : listener.asBinder());
                    // Waits for the reply, so the service has run register by the time this
                    // returns.
                    remote.transact(TRANSACTION_register, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
