/*
 * A binder contract through which a client asks the publishing service to send text on a channel
 * and registers a callback for errors. The stub dispatches two codes. For registerCallback it
 * reads a binder and passes it on only when that binder resolves locally to an
 * ISyncPublisherActivity. For sendMessage it reads two strings in order and calls the abstract
 * method. The proxy writes the same fields in the same order, sends them as a two-way call and
 * rethrows any exception found in the reply. Subclasses supply the two abstract methods.
 */
package uk.org.galrivio.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISyncPublisherService extends IInterface {

    abstract void registerCallback(PublisherCallback publisherCallback) throws RemoteException;
    abstract void sendMessage(String channel, String txtToSend) throws RemoteException;

    public static abstract class SyncPublisherServiceStub extends Binder implements ISyncPublisherService {
        /**
         * Zero means an ordinary two-way call: transact blocks until the stub's onTransact has
         * returned.
         */
        private static final int NO_FLAGS = 0;
        private static final String DESCRIPTOR = "uk.org.galrivio.sync.ISyncPublisherService";

        /** Construct the stub at attach it to the interface. */
        public SyncPublisherServiceStub() {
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
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _arg0;
                    // The binder is null when the proxy was given a null callback.
                    _arg0 = data.readStrongBinder();

                    if ((_arg0 != null)) {
                        // queryLocalInterface returns an object only for a binder living in this
                        // process that was attached with this descriptor; otherwise it returns
                        // null and no callback is registered.
                        IInterface iin = _arg0.queryLocalInterface("uk.org.galrivio.sync.ISyncPublisherActivity");

                        if (null != iin && iin instanceof ISyncPublisherActivity) {
                            this.registerCallback((PublisherCallback) iin);
                        }
                    }

                    // The reply reports success whether or not a callback was registered.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // The stub reads channel first, then text, in the order the proxy writes them.
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.sendMessage(_arg0, _arg1);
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

        public static final class SyncPublisherServiceProxy implements ISyncPublisherService {
            public IBinder remote;

            public SyncPublisherServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(PublisherCallback publisherCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is written as a null binder, which the stub skips.
                    data.writeStrongBinder((publisherCallback == null) ? null : publisherCallback);
                    remote.transact(TRANSACTION_registerCallback, data, reply, NO_FLAGS);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendMessage(String channel, String txtToSend) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(channel);
                    data.writeString(txtToSend);
                    // The call is synchronous, so sendMessage returns only after the service has
                    // handled the message.
                    remote.transact(TRANSACTION_sendMessage, data, reply, NO_FLAGS);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * registerCallback takes the first user code and sendMessage the next; both sides read
         * these constants, so renumbering changes the wire format for both together.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_sendMessage = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
