/*
 * Drives the Clock_Correction screen under Robolectric with hand-made touch events. The static
 * fields timeZone and clockCorrection seed the input fields before setup and change with each tap.
 * OK copies them to EclipseService and to the preferences named by EclipseService.settingsName.
 * The second test checks that a second finger or a cancelled touch stops the hold-to-repeat.
 * Statics are reset at the end because they outlive the test.
 */
package com.lanmevex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.eclipsedroidfree.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.actions.EclipseService;
import app.astro.EclipseCalculator;

@RunWith(RobolectricTestRunner.class)
public class ClockCorrectionTest {

	/**
	 * A press followed by a release is what a button counts as one step.
	 */
	private static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_UP);
	}

	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/**
	 * The UTC offset wraps from +12 to -12 and back; OK hands the values to the service and the
	 * preferences; the GPS updates end with the screen.
	 */
	@Test
	public void zoneWrapsOkSavesAndGpsStops() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		EclipseService.settingsName = "ClockCorrectionTest";
		EclipseService.calculator = new EclipseCalculator(0);
		Clock_Correction.timeZone = 12;
		// The correction is kept in days, so 3/86400 is 3 s; one plus step below turns it into 3.2
		// s.
		Clock_Correction.clockCorrection = 3.0 / 86400;
		ActivityController<Clock_Correction> controller = Robolectric.buildActivity(Clock_Correction.class).setup();
		Clock_Correction screen = controller.get();
		LocationManager lm = screen.getSystemService(LocationManager.class);
		// One GPS request exists while the screen is up; the end of the test checks it is gone
		// after destroy.
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		EditText zone = (EditText) screen.findViewById(R.id.input9);
		assertEquals("+12.0", zone.getText().toString());

		tap(screen.findViewById(R.id.plusBtn9));
		// Plus at +12 wraps to -12 instead of going to +13, and minus at -12 wraps back to +12.
		assertEquals("-12.0", zone.getText().toString());
		assertEquals(-12.0, Clock_Correction.timeZone, 0);
		tap(screen.findViewById(R.id.minusBtn9));
		assertEquals("+12.0", zone.getText().toString());
		tap(screen.findViewById(R.id.plusBtn8));
		// One step of the correction field adds 0.2 s: 3.0 becomes 3.2.
		assertEquals("+3.2", ((EditText) screen.findViewById(R.id.input8)).getText().toString());

		screen.findViewById(R.id.ccOkBtn).performClick();
		assertEquals(12.0, EclipseService.timeZone, 0);
		SharedPreferences prefs = screen.getSharedPreferences("ClockCorrectionTest", 0);
		assertEquals(12.0f, prefs.getFloat("timeZone", 0), 0);
		// Preferences hold floats, so 3.2/86400 comes back rounded; the 1e-9 tolerance absorbs
		// that.
		assertEquals(3.2f / 86400, prefs.getFloat("clockCorrection", 0), 1e-9);

		controller.pause().stop().destroy();
		assertEquals(0, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
	}

	/**
	 * A second finger on another button, and a touch the system cancels, end the auto-repeat: each
	 * button steps once for its own release, and nothing repeats afterwards.
	 */
	@Test
	public void repeatEndsWithTheTouch() throws InterruptedException {
		EclipseService.calculator = new EclipseCalculator(0);
		Clock_Correction.timeZone = 0;
		Clock_Correction.clockCorrection = 0;
		ActivityController<Clock_Correction> controller = Robolectric.buildActivity(Clock_Correction.class).setup();
		Clock_Correction screen = controller.get();
		View plus = screen.findViewById(R.id.plusBtn8);
		View zoneMinus = screen.findViewById(R.id.minusBtn9);

		// Plus is pressed, and zone minus is pressed and released while plus is still down. Each
		// button steps once for its own release, giving +0.2 and -1.0 from zero. The second plus
		// press is cancelled and adds nothing.
		touch(plus, MotionEvent.ACTION_DOWN);
		touch(zoneMinus, MotionEvent.ACTION_DOWN);
		touch(zoneMinus, MotionEvent.ACTION_UP);
		touch(plus, MotionEvent.ACTION_UP);
		touch(plus, MotionEvent.ACTION_DOWN);
		touch(plus, MotionEvent.ACTION_CANCEL);
		// The repeat would start 1000 ms after a press; its timer thread runs in real time.
		Thread.sleep(1500);
		// Also runs the main looper forward, so any repeat steps posted there would land before
		// the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

		assertEquals("+0.2", ((EditText) screen.findViewById(R.id.input8)).getText().toString());
		assertEquals("-1.0", ((EditText) screen.findViewById(R.id.input9)).getText().toString());
		controller.pause().stop().destroy();
		// Reset because these statics persist into later tests in the same process.
		Clock_Correction.timeZone = 0;
		Clock_Correction.clockCorrection = 0;
	}
}
