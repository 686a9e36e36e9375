package ads.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Base stub that receives calls on a binder interface. */
public class RemoteInterfaceStub extends Binder implements IInterface {

  /** Attaches this stub under the given interface descriptor. */
  protected RemoteInterfaceStub(String descriptor) {
    this.attachInterface(this, descriptor);
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // Codes above the user range go to the system handler first.
    if (code > IBinder.LAST_CALL_TRANSACTION) {
      // System codes the base Binder does not handle still reach onCustomTransact, without any
      // token check.
      if (super.onTransact(code, data, reply, flags)) {
        return true;
      }
    } else {
      // User-range calls must begin with this stub's token, or enforceInterface throws
      // SecurityException.
      data.enforceInterface(getInterfaceDescriptor());
    }
    return onCustomTransact(code, data, reply, flags);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  /**
   * Returns false for every code unless a subclass overrides it.
   */
  protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) {
    return false;
  }
}
