/*
 * Drives the Date_Input_Contacts dialog with contact times and deltaUTC placed in EclipseService
 * statics before setup. The dialog creates one button per contact that occurs, and a slot holding
 * noContact gets none. The shared date and UTC offset live in DateInputBase statics. The dialog
 * writes them on each button press or edit, and the test reads them back.
 */
package com.lanmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.EditText;

import com.eclipsedroidfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.actions.EclipseService;
import app.ar.DateInputBase;
import app.astro.EclipseFinder;

@RunWith(RobolectricTestRunner.class)
public class DateInputContactsTest {
	private static final double NONE = EclipseFinder.noContact;

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A contact button sets the contact time minus deltaUTC minus 11 s, shown in the zone typed into
	 * the UTC-offset field; typed fields set the date the caller reads back; OK reports RESULT_OK.
	 */
	@Test
	public void contactButtonsAndTypedFieldsSetTheDate() {
		// C2 at 2025-04-08 12:00:00 (JD 2460774.0), deltaUTC 69 s; contacts 5 and 6 do not occur
		EclipseService.contactTimes = new double[] {2460774.01, 2460773.95, 2460774.0, 2460774.02, 2460774.07, NONE, NONE, 0};
		// deltaUTC is kept in days: 69 s.
		EclipseService.deltaUTC = 69.0 / 86400;
		DateInputBase.setDateTime(2460700.5);
		DateInputBase.setUtcOffset(2);
		Date_Input_Contacts dialog = Robolectric.buildActivity(Date_Input_Contacts.class).setup().get();
		assertEquals("+2.0", text(dialog, R.id.utcOffsetInput));
		// Contact buttons take id 10 plus their index; indices 5 and 6 hold NONE, so ids 15 and 16
		// are absent.
		assertNotNull(dialog.findViewById(10));
		assertNull(dialog.findViewById(15));
		assertNull(dialog.findViewById(16));

		((EditText) dialog.findViewById(R.id.utcOffsetInput)).setText("3");
		// Id 12 is the contact at index 2, which holds 2460774.0; the button acts on the press
		// alone, without a release.
		dialog.findViewById(12).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// 80 s is the 69 s deltaUTC plus 11 s. JD 2460774.0 is 12:00:00 UT, so 80 s less is
		// 11:58:40, which the +3 offset shows as 14:58:40.
		double expected = 2460774.0 - 80.0 / 86400;
		assertEquals(expected, DateInputBase.getDateTime(), 1e-8);
		assertEquals(3.0, DateInputBase.getUtcOffset(), 0);
		assertEquals("2025", text(dialog, R.id.yearInput));
		assertEquals("04", text(dialog, R.id.monthInput));
		assertEquals("08", text(dialog, R.id.dayInput));
		assertEquals("14", text(dialog, R.id.hourInput));
		assertEquals("58", text(dialog, R.id.minuteInput));
		assertEquals("40", text(dialog, R.id.secondInput));

		// 14:58:40 typed as 14:30:40 is 28 minutes earlier; 61 minutes carry into the next hour
		((EditText) dialog.findViewById(R.id.minuteInput)).setText("30");
		// 28 minutes is 28/1440 of a day.
		assertEquals(expected - 28.0 / 1440, DateInputBase.getDateTime(), 1e-8);
		dialog.findViewById(R.id.plusBtn5).performClick();
		assertEquals(expected - 27.0 / 1440, DateInputBase.getDateTime(), 1e-8);
		((EditText) dialog.findViewById(R.id.minuteInput)).setText("61");
		// 61 minutes plus one step is 62, which normalizes to 15:02.
		dialog.findViewById(R.id.plusBtn5).performClick();
		assertEquals("15", text(dialog, R.id.hourInput));
		assertEquals("02", text(dialog, R.id.minuteInput));

		dialog.okBtnClick(null);
		assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(dialog).getResultCode());
	}
}
