/*
 * Holds a remote binder and its interface descriptor for proxy subclasses. It creates request
 * parcels that start with that descriptor and runs a synchronous transaction, returning the reply
 * only after any exception the remote side wrote into it has been rethrown.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class IdentifierServiceProxyBase implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected final Parcel transactAndReadReply(int code, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();

        try {
            this.binder.transact(code, parcel, reply, 0);
            // Runs before the caller reads any result value, so a remote failure surfaces as an
            // exception and is not misread as data.
            reply.readException();
        } catch (RuntimeException e) {
            // The caller never receives the reply on this path, so it is recycled here. The
            // finally block recycles the request in every case.
            reply.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }

        return reply;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    protected IdentifierServiceProxyBase(IBinder binder, String interfaceDescriptor) {
        this.binder = binder;
        this.descriptor = interfaceDescriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
