/*
 * Declares the binder contract for reading the advertising ID and for reading or setting the
 * limit-ad-tracking flag.
 */
package ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    boolean setLimitAdTracking(boolean enabled) throws RemoteException;

    String getAdId() throws RemoteException;

    boolean isLimitAdTracking() throws RemoteException;
}
