/*
 * Passes a sync listener to the subscriber service over Binder. Proxy.registerCallback writes the
 * interface token and the listener's binder and sends the call; Stub.onTransact checks the token,
 * turns the binder back into a listener and calls the service's registerCallback. Both sides must
 * share DESCRIPTOR and the transaction code.
 */
package uk.org.galrivio.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written Binder interface of the sync subscriber service: the caller registers the listener
 * that the subscriber's threads deliver each received SyncMessage to.
 */
public interface ISyncSubscriberService extends IInterface {

    void registerCallback(ISyncSubscriberActivity listener) throws RemoteException;

    abstract class Stub extends Binder implements ISyncSubscriberService {
        private static final int NO_FLAGS = 0;
        private static final String DESCRIPTOR = "uk.org.galrivio.sync.ISyncSubscriberService";
        /**
         * Proxy and onTransact must use the same code; starting at FIRST_CALL_TRANSACTION keeps it
         * apart from system codes such as INTERFACE_TRANSACTION.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION);

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Makes queryLocalInterface(DESCRIPTOR) return this object, so a caller in the same
            // process can use it without a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // Throws SecurityException unless the caller wrote DESCRIPTOR first, before
                    // any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    IBinder binder = data.readStrongBinder();
                    ISyncSubscriberActivity listener = null;
                    // A null binder registers a null listener.
                    if (binder != null) {
                        // In this process the binder is the listener itself; otherwise a proxy
                        // carries the messages to it.
                        IInterface iin = binder.queryLocalInterface("uk.org.galrivio.sync.ISyncSubscriberActivity");
                        listener = iin instanceof ISyncSubscriberActivity
                                ? (ISyncSubscriberActivity) iin
                                : new ISyncSubscriberActivity.SyncSubscriberActivityStub.SyncSubscriberActivityProxy(binder);
                    }
                    this.registerCallback(listener);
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

        public static final class Proxy implements ISyncSubscriberService {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(ISyncSubscriberActivity listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener crosses as a null binder and reaches the service as null.
                    data.writeStrongBinder((listener == null) ? null : listener.asBinder());
                    remote.transact(TRANSACTION_registerCallback, data, reply, NO_FLAGS);
                    // Throws here any exception recorded in the reply; after writeNoException it
                    // returns normally.
                    reply.readException();
                } finally {
                    // Parcel.obtain takes parcels from a pool, so both go back even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
