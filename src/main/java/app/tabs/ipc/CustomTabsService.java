/*
 * Defines the custom-tabs service interface a client calls, and a Proxy that sends each call as a
 * Binder transaction: warmUp uses code 2, newSession 3 and newSessionWithBundle 10. asInterface
 * returns a direct reference when the binder lives in this process and wraps a remote binder in a
 * Proxy. Each proxy call writes the interface token and its arguments, transacts, then reads an
 * exception header and an int result, where nonzero means true. If the transaction reports failure
 * and a default implementation is set, the call goes to that implementation instead.
 */
package app.tabs.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CustomTabsService
extends IInterface {
    public boolean newSession(CustomTabsCallback callback) throws RemoteException;

    public boolean newSessionWithBundle(CustomTabsCallback callback, Bundle extras) throws RemoteException;

    public boolean warmUp(long flags) throws RemoteException;

    public static abstract class Stub
    extends Binder
    implements CustomTabsService {
        public Stub() {
            this.attachInterface(this, "android.support.customtabs.ICustomTabsService");
        }

        /**
         * A null binder gives null; a local object that implements the interface is returned as
         * is, with no marshalling.
         */
        public static CustomTabsService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            if (local instanceof CustomTabsService) {
                return (CustomTabsService) local;
            }
            return new Proxy(binder);
        }

        public static CustomTabsService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy
        implements CustomTabsService {
            /**
             * Fallback used when transact returns false; it is read through Stub.getDefaultImpl.
             */
            public static CustomTabsService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public boolean newSession(CustomTabsCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // Sends the callback's binder so the service can call back; a null callback is
                    // written as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // The reply is read when transact succeeded or when no fallback is set;
                    // readException rethrows an error sent back by the service.
                    if (this.mRemote.transact(3, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().newSession(callback);
                }
                finally {
                    // Both parcels come from a pool and go back in finally on every path,
                    // including the fallback call and exceptions.
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean newSessionWithBundle(CustomTabsCallback callback, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Same nullable-Bundle layout as the callback: an int flag, then the Bundle
                    // when present.
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Same fallback rule with the test inverted: a failed transact with a default
                    // implementation delegates to it; otherwise the reply is read.
                    if (!this.mRemote.transact(10, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().newSessionWithBundle(callback, extras);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean warmUp(long flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeLong(flags);
                    if (this.mRemote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().warmUp(flags);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
