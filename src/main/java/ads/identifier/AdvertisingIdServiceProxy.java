/*
 * Client-side binder proxy for the advertising ID service. Each method gets a request parcel
 * headed by the interface descriptor from the base class, sends it with its own transaction code
 * and reads one value from the reply.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends IdentifierServiceProxyBase implements AdvertisingIdService {
    AdvertisingIdServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean setLimitAdTracking(boolean enabled) throws RemoteException {
        // The interface token goes in first and the flag after it. The base class recycles the
        // request once the transaction is sent, and the reply is recycled here after its value is
        // read.
        Parcel request = this.obtainRequestParcel();
        ParcelUtils.writeBoolean(request, enabled);
        Parcel reply = this.transactAndReadReply(2, request);
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final String getAdId() throws RemoteException {
        Parcel reply = this.transactAndReadReply(1, this.obtainRequestParcel());
        String adId = reply.readString();
        reply.recycle();
        return adId;
    }

    @Override
    public final boolean isLimitAdTracking() throws RemoteException {
        Parcel reply = this.transactAndReadReply(6, this.obtainRequestParcel());
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
