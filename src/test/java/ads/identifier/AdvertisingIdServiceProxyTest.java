/*
 * Checks AdvertisingIdServiceProxy against a stub Binder that reads raw parcels. The stub enforces
 * the interface token and answers code 1 with an id. It answers code 2 by echoing the flag it
 * read, answers code 6 with 1, and refuses any other code. The test calls each proxy method and
 * checks both what the stub received and what came back.
 */
package ads.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdServiceProxyTest {

    @Test
    public void proxyTalksToTheServiceBinder() throws Exception {
        // Records the flag the stub read, so the test can see what crossed the binder.
        final boolean[] hint = new boolean[1];
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Throws if the proxy didn't write the matching interface token first.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("ad-id-1");
                } else if (code == 2) {
                    hint[0] = data.readInt() != 0;
                    reply.writeInt(hint[0] ? 1 : 0);
                } else if (code == 6) {
                    reply.writeInt(1);
                } else {
                    // Returning false marks the transaction code as unknown.
                    return false;
                }
                return true;
            }
        };
        AdvertisingIdServiceProxy proxy = new AdvertisingIdServiceProxy(service);

        assertEquals("ad-id-1", proxy.getAdId());
        // The argument reaches the service as it was given.
        assertFalse(proxy.setLimitAdTracking(false));
        assertFalse(hint[0]);
        assertTrue(proxy.setLimitAdTracking(true));
        // The stub always answers code 6 with 1, whatever was set before.
        assertTrue(proxy.isLimitAdTracking());
    }
}
