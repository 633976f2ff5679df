/*
 * Binder plumbing that passes a SyncMessage to the publishing client. The stub answers descriptor
 * queries. For the deliver transaction it reads a presence flag and an optional message, logs the
 * message if its error flag is set, and replies with no exception. The nested proxy writes the
 * matching parcel: the descriptor token, flag 1, then the message fields, and it waits for the
 * reply so remote exceptions surface. Proxy and stub share DESCRIPTOR and the transaction code,
 * which must stay the same on both sides.
 */
package uk.org.galrivio.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import timber.log.Timber;

public interface ISyncPublisherActivity extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class SyncPublisherActivityStub extends Binder implements ISyncPublisherActivity {
        private static final String DESCRIPTOR = "uk.org.galrivio.sync.ISyncPublisherActivity";
        /**
         * The only transaction, so it takes the first user code; the proxy sends this same
         * constant.
         */
        static final int TRANSACTION_deliverSyncMessage = (IBinder.FIRST_CALL_TRANSACTION);

        /** Construct the stub at attach it to the interface. */
        public SyncPublisherActivityStub() {
            // attachInterface lets queryLocalInterface with this descriptor return this object for
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_deliverSyncMessage: {
                    // enforceInterface rejects a parcel whose leading token is not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    SyncMessage syncMessage;
                    // A zero flag means no message follows; any non-zero value means the
                    // SyncMessage fields come next.
                    if ((0 != data.readInt())) {
                        syncMessage = SyncMessage.CREATOR.createFromParcel(data);
                    }
                    else {
                        syncMessage = null;
                    }

                    // Only messages flagged as errors are acted on; other messages, and a null
                    // message, are consumed silently.
                    if (syncMessage != null && syncMessage.error) {
                        Timber.tag("XFA:SyncManager").e("mSyncPublisherActivity: error = %s ", syncMessage.message);
                    }

                    // The reply carries no payload, only the no-exception marker that the proxy's
                    // readException checks.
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

        /** Sends a message to the stub, in the encoding its onTransact reads. */
        public static final class SyncPublisherActivityProxy {
            public final IBinder remote;

            public SyncPublisherActivityProxy(IBinder remote) {
                this.remote = remote;
            }

            public void deliverSyncMessage(SyncMessage message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The flag is written unconditionally and the message is dereferenced next, so
                    // the argument must be non-null.
                    data.writeInt(1);
                    message.writeToParcel(data, 0);
                    remote.transact(TRANSACTION_deliverSyncMessage, data, reply, 0);
                    // readException rethrows an exception that the remote side wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
