/*
 * Wraps a remote binder as a proxy: subclasses get a request parcel stamped with the descriptor
 * from obtainParcelWithToken, write their arguments, then hand it to transactAndRead for the
 * reply.
 */
package ads.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Base proxy for calls to a remote binder interface. */
public class RemoteInterfaceProxy implements IInterface {

  private final IBinder remote;

  /** Interface token written at the start of every request parcel. */
  private final String descriptor;

  protected RemoteInterfaceProxy(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override
  public final IBinder asBinder() {
    return remote;
  }

  protected final Parcel obtainParcelWithToken() {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(this.descriptor);
    return parcel;
  }

  protected final Parcel transactAndRead(int code, Parcel parcel) throws RemoteException {
    Parcel result = Parcel.obtain();
    try {
      remote.transact(code, parcel, result, 0);
      // Rethrows any exception the remote side wrote into the reply; on a runtime exception the
      // reply is recycled first, otherwise the caller owns the returned reply.
      result.readException();
    } catch (RuntimeException e) {
      result.recycle();
      throw e;
    } finally {
      // The request is recycled on every path, so callers must not touch it after this call.
      parcel.recycle();
    }
    return result;
  }
}
