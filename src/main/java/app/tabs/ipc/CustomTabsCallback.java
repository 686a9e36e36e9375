/*
 * Defines the callback that a custom-tabs service uses to reach its client across Binder, plus a
 * Stub that turns incoming transactions into calls on those methods. Each transaction code maps to
 * one method: 2 onEventCode, 3 onMessage, 4 onReadyMessage, 5 onExtraEvent, 6 onValidationResult
 * and 7 requestExtras. Every handled call first checks the interface token, then reads its
 * arguments in the order the sender wrote them. A Bundle or Uri argument is preceded by an int
 * flag, where zero means null.
 */
package app.tabs.ipc;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface CustomTabsCallback extends IInterface {
    Bundle requestExtras(String name, Bundle extras);

    void onExtraEvent(String event, Bundle extras);

    void onMessage(String message, Bundle extras);

    void onValidationResult(int relation, Uri origin, boolean result, Bundle extras);

    void onEventCode(int eventCode, Bundle extras);

    void onReadyMessage(Bundle extras);

    public static abstract class Stub
    extends Binder
    implements CustomTabsCallback {
        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it directly instead of a proxy.
            this.attachInterface(this, "android.support.customtabs.ICustomTabsCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for each handled code; any other code goes to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result;
            Bundle bundle;
            switch (code) {
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                // Answers the descriptor query the framework uses to check which interface a
                // binder implements.
                case IBinder.INTERFACE_TRANSACTION: {
                    // Interface descriptor query
                    reply.writeString("android.support.customtabs.ICustomTabsCallback");
                    return true;
                }
                case 7: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    // Code 7 is the only call that returns a value. The reply holds the
                    // no-exception marker, then a presence flag, then the Bundle, written with
                    // PARCELABLE_WRITE_RETURN_VALUE as a return value.
                    bundle = this.requestExtras(data.readString(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    if (bundle != null) {
                        reply.writeInt(1);
                        bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        return true;
                    }
                    reply.writeInt(0);
                    return true;
                }
                case 6: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    // The read order has to match the sender: relation int, Uri flag and Uri,
                    // boolean as an int, then Bundle flag and Bundle.
                    int relation = data.readInt();
                    Uri uri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    result = data.readInt() != 0;
                    bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onValidationResult(relation, uri, result, bundle);
                    // Calls without a return value still write the no-exception marker, so a
                    // synchronous caller can read the reply header.
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    String event = data.readString();
                    bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onExtraEvent(event, bundle);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onReadyMessage(bundle);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    String message = data.readString();
                    bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onMessage(message, bundle);
                    reply.writeNoException();
                    return true;
                }
                // Code 2 has no body and leaves the switch; the code after it runs only for this
                // case, because every other case returns.
                case 2: 
            }
            data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
            int eventCode = data.readInt();
            bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            this.onEventCode(eventCode, bundle);
            reply.writeNoException();
            return true;
        }
    }
}
