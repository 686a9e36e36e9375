package app.tabs.ipc;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback side of the Custom Tabs Binder protocol. The descriptor string must match the sender's
 * exactly, or enforceInterface rejects every call.
 */
public interface CustomTabsCallback extends IInterface {
    Bundle requestExtras(String string, Bundle bundle);

    void onExtraEvent(String string, Bundle bundle);

    void onMessage(String string, Bundle bundle);

    void onValidationResult(int n, Uri uri, boolean bl, Bundle bundle);

    void onEventCode(int n, Bundle bundle);

    void onReadyMessage(Bundle bundle);

    public static abstract class Stub
    extends Binder
    implements CustomTabsCallback {
        /**
         * Registering this object under the descriptor lets queryLocalInterface return it directly
         * to callers in the same process.
         */
        public Stub() {
            this.attachInterface(this, "android.support.customtabs.ICustomTabsCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Arguments are read in the exact order the sender wrote them. A nullable Bundle or Uri
         * arrives as an int flag, non-zero meaning present, followed by its contents, so
         * reordering any read misaligns everything after it.
         */
        public boolean onTransact(int n, Parcel parcel, Parcel parcel2, int n2) throws RemoteException {
            boolean bl;
            Bundle bundle;
            switch (n) {
                default: {
                    return super.onTransact(n, parcel, parcel2, n2);
                }
                case IBinder.INTERFACE_TRANSACTION: {
                    // Interface descriptor query
                    parcel2.writeString("android.support.customtabs.ICustomTabsCallback");
                    return true;
                }
                case 7: {
                    parcel.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    // Code 7 is the only call that returns a value. The reply holds the
                    // no-exception marker, then a presence flag, then the Bundle, and write flag 1
                    // marks it as a return value.
                    bundle = this.requestExtras(parcel.readString(), parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    if (bundle != null) {
                        parcel2.writeInt(1);
                        bundle.writeToParcel(parcel2, 1);
                        return true;
                    }
                    parcel2.writeInt(0);
                    return true;
                }
                case 6: {
                    parcel.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    int n3 = parcel.readInt();
                    Uri uri = parcel.readInt() != 0 ? Uri.CREATOR.createFromParcel(parcel) : null;
                    bl = parcel.readInt() != 0;
                    bundle = parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
                    this.onValidationResult(n3, uri, bl, bundle);
                    parcel2.writeNoException();
                    return true;
                }
                case 5: {
                    parcel.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    String string = parcel.readString();
                    bundle = parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
                    this.onExtraEvent(string, bundle);
                    parcel2.writeNoException();
                    return true;
                }
                case 4: {
                    parcel.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    bundle = parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
                    this.onReadyMessage(bundle);
                    parcel2.writeNoException();
                    return true;
                }
                case 3: {
                    parcel.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    String string = parcel.readString();
                    bundle = parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
                    this.onMessage(string, bundle);
                    parcel2.writeNoException();
                    return true;
                }
                // Code 2 has no body inside the switch, so it drops out and is handled by the
                // statements below. Any code not listed, including 1, goes to the Binder default.
                case 2: 
            }
            parcel.enforceInterface("android.support.customtabs.ICustomTabsCallback");
            // The transaction code is no longer needed here, so n now holds the event code read
            // from the parcel.
            n = parcel.readInt();
            bundle = parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
            this.onEventCode(n, bundle);
            parcel2.writeNoException();
            return true;
        }
    }
}
