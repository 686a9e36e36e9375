/*
 * Robolectric test that picking the map mode on the Location_Input_Map screen starts EclipseOSM
 * for a result with request code 7. It also checks that the reply sent back becomes
 * LocationInputActivity.currentLocation, a static field that stays set after the test.
 */
package sylelor.eclipse_utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Spinner;

import app.ar.LocationInputActivity;

import com.eclipsedroidfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Location_Input_MapTest {

    @Test
    public void modeSevenPicksThePlaceOnTheMap() {
        Location_Input_Map screen = Robolectric.buildActivity(Location_Input_Map.class).setup().get();
        // The user touches the mode list and picks its third mode, "pick on map" (mode 7).
        Spinner modes = screen.findViewById(R.id.modeSpinner);
        // A down event comes before setSelection, as it would with a real tap on the list.
        modes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        modes.setSelection(3);
        // Runs the selection callback, which the spinner posts to the main looper rather than
        // calling at once.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(EclipseOSM.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(7, opened.requestCode);

        // Delivers the reply to the screen's onActivityResult under the same request code; COUNTRY
        // is sent but not checked.
        shadowOf(screen).receiveResult(opened.intent, Activity.RESULT_OK, new Intent()
                .putExtra("LAT", 48.14).putExtra("LON", 11.58).putExtra("NAME", "München").putExtra("COUNTRY", "Germany"));
        assertEquals(48.14, LocationInputActivity.currentLocation.getLatitude(), 1e-9);
        assertEquals(11.58, LocationInputActivity.currentLocation.getLongitude(), 1e-9);
        assertEquals("München", LocationInputActivity.currentLocation.getName());
    }
}
