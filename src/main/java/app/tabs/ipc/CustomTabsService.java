package app.tabs.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the Custom Tabs service. The descriptor and the transaction codes 2, 3 and 10
 * must match what the service-side stub expects.
 */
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
         * Returns null for a null binder and the object itself when the service lives in this
         * process. Otherwise it returns a Proxy that marshals each call across the Binder.
         */
        public static CustomTabsService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            if (iInterface != null && iInterface instanceof CustomTabsService) {
                return (CustomTabsService)iInterface;
            }
            return new Proxy(iBinder);
        }

        public static CustomTabsService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy
        implements CustomTabsService {
            /**
             * This is consulted only when the remote does not handle a transaction code. While it
             * is null, the remote reply is always read.
             */
            public static CustomTabsService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Parcels come from a shared pool. The finally block returns them on every path,
             * including when transact or readException throws.
             */
            public boolean newSession(CustomTabsCallback customTabsCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    boolean bl2;
                    parcel.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // A null callback is sent as a null binder rather than failing here.
                    IBinder iBinder = customTabsCallback != null ? customTabsCallback.asBinder() : null;
                    parcel.writeStrongBinder(iBinder);
                    // transact returns false when the remote does not handle code 3. Only then,
                    // and only if a default implementation is set, is the call delegated instead
                    // of reading the reply.
                    if (this.mRemote.transact(3, parcel, parcel2, 0) || Stub.getDefaultImpl() == null) {
                        // Rethrows any exception the remote recorded before the boolean result is
                        // read.
                        parcel2.readException();
                        bl2 = parcel2.readInt() != 0;
                        return bl2;
                    }
                    if (!(bl2 = Stub.getDefaultImpl().newSession(customTabsCallback))) return bl2;
                    return true;
                }
                finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            public boolean newSessionWithBundle(CustomTabsCallback callback, Bundle bundle) throws RemoteException {
                boolean bl = true;
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    IBinder iBinder = callback != null ? callback.asBinder() : null;
                    parcel.writeStrongBinder(iBinder);
                    // Same presence-flag layout the receiving stub reads: 1 followed by the
                    // Bundle, or 0 alone for null.
                    if (bundle != null) {
                        parcel.writeInt(1);
                        bundle.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    if (!this.mRemote.transact(10, parcel, parcel2, 0) && Stub.getDefaultImpl() != null) {
                        bl = Stub.getDefaultImpl().newSessionWithBundle(callback, bundle);
                        return bl;
                    }
                    parcel2.readException();
                    bl = parcel2.readInt() != 0;
                    return bl;
                }
                finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            public boolean warmUp(long l) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    boolean bl2;
                    parcel.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // flags is sent unchanged as a 64-bit value.
                    parcel.writeLong(l);
                    if (this.mRemote.transact(2, parcel, parcel2, 0) || Stub.getDefaultImpl() == null) {
                        parcel2.readException();
                        bl2 = parcel2.readInt() != 0;
                        return bl2;
                    }
                    if (!(bl2 = Stub.getDefaultImpl().warmUp(l))) return bl2;
                    return true;
                }
                finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
