/*
 * Tests the CustomTabsService Binder proxy and its Stub. Browser, a raw Binder, acts as the remote
 * side: it checks the interface token and decodes the arguments of three transaction codes. It
 * then replies with no exception followed by a boolean written as an int, which the proxy turns
 * back into its return value. The second test shows that asInterface hands back a stub from the
 * same process as itself.
 */
package app.tabs.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsServiceTest {

    /** A browser's side: answers warmUp (2), newSession (3) and newSessionWithBundle (10). */
    static class Browser extends Binder {
        long warmedUpWith;
        android.os.IBinder session;
        String extra;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws if the proxy wrote a different interface token first, so a mismatch fails the
            // test rather than being misread as arguments.
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            boolean result = true;
            switch (code) {
                case 2:
                    warmedUpWith = data.readLong();
                    break;
                case 3:
                    session = data.readStrongBinder();
                    // A null callback arrives as a null binder; replying 0 is what makes
                    // newSession(null) return false below.
                    result = session != null;
                    break;
                case 10:
                    session = data.readStrongBinder();
                    // A leading int tells whether a Bundle follows, with 0 meaning null; only the
                    // "k" entry is kept.
                    extra = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data).getString("k") : null;
                    break;
                default:
                    // Unknown codes return false without a reply, so the caller sees the
                    // transaction as not handled.
                    return false;
            }
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }
    }

    @Test
    public void proxyTalksToTheServiceBinder() throws Exception {
        Browser browser = new Browser();
        CustomTabsService service = CustomTabsService.Stub.asInterface(browser);

        assertTrue(service.warmUp(7L));
        assertEquals(7L, browser.warmedUpWith);

        CustomTabsCallback.Stub callback = new CustomTabsCallback.Stub() {
            public void onExtraEvent(String s, Bundle b) {}
            public Bundle requestExtras(String s, Bundle b) { return null; }
            public void onMessage(String s, Bundle b) {}
            public void onValidationResult(int n, android.net.Uri u, boolean ok, Bundle b) {}
            public void onEventCode(int n, Bundle b) {}
            public void onReadyMessage(Bundle b) {}
        };
        assertTrue(service.newSession(callback));
        // The binder written into the parcel comes back as the same local object, so the callback
        // itself, not a proxy, reaches the browser.
        assertSame(callback, browser.session);
        assertFalse(service.newSession(null));

        Bundle extras = new Bundle();
        extras.putString("k", "v");
        assertTrue(service.newSessionWithBundle(callback, extras));
        assertEquals("v", browser.extra);
    }

    @Test
    public void stubInTheSameProcessIsItsOwnInterface() throws Exception {
        long[] warmedUpWith = {0};
        CustomTabsService.Stub local = new CustomTabsService.Stub() {
            public boolean newSession(CustomTabsCallback c) { return false; }
            public boolean newSessionWithBundle(CustomTabsCallback c, Bundle b) { return false; }
            public boolean warmUp(long flags) { warmedUpWith[0] = flags; return true; }
            public android.os.IBinder asBinder() { return this; }
        };
        CustomTabsService service = CustomTabsService.Stub.asInterface(local);
        // asInterface must return the stub itself here rather than a proxy, so warmUp below runs
        // directly on it.
        assertSame(local, service);
        assertTrue(service.warmUp(5L));
        assertEquals(5L, warmedUpWith[0]);
    }
}
