/*
 * A binder contract for delivering a SyncMessage to a subscriber-side listener. The stub checks
 * the descriptor and reads a presence flag. If the flag is non-zero it rebuilds the message from
 * the parcel, then passes the message, or null, to the abstract deliverMessage. The proxy mirrors
 * this, writing 1 plus the message fields, or 0 for null, and blocks until the reply arrives so
 * remote exceptions are rethrown.
 */
package uk.org.galrivio.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A helper class for sending SyncMessages to a listener
 */
public interface ISyncSubscriberActivity extends IInterface {
    /** Local-side IPC implementation stub class. */
    abstract class SyncSubscriberActivityStub extends Binder implements ISyncSubscriberActivity {
        private static final int NO_FLAGS = 0;
        private static final String DESCRIPTOR = "uk.org.galrivio.sync.ISyncSubscriberActivity";
        /** Construct the stub at attach it to the interface. */
        public SyncSubscriberActivityStub() {
            // Registering the descriptor lets a same-process lookup return this stub itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_deliverMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    SyncMessage _arg0;
                    // Any non-zero flag counts as present; the proxy writes exactly 1.
                    if ((0 != data.readInt())) {
                        _arg0 = SyncMessage.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    // Implementations receive null when the caller delivered null, so they must
                    // handle it.
                    this.deliverMessage(_arg0);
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

        public static final class SyncSubscriberActivityProxy implements ISyncSubscriberActivity {
            public IBinder remote;

            public SyncSubscriberActivityProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override public void deliverMessage(SyncMessage message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null message is encoded as a 0 flag with no fields after it.
                    if ((message != null)) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }

                    // With no flags the caller waits until deliverMessage has finished on the
                    // other side.
                    remote.transact(TRANSACTION_deliverMessage, data, reply, NO_FLAGS);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * The single transaction, numbered as the first user code.
         */
        static final int TRANSACTION_deliverMessage = (IBinder.FIRST_CALL_TRANSACTION);
    }

    /**
     * The stub's deliver transaction dispatches to this method.
     */
    void deliverMessage(SyncMessage message) throws RemoteException;
}
