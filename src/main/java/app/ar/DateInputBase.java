/*
 * Lets the user edit a moment in time through six date fields and a UTC-offset field, and keeps
 * the static Julian day and offset in step with every edit. onCreate wires the fields and the plus
 * and minus buttons, then fills them through setDate. setDate raises the showing flag so that its
 * own setText calls do not come back through afterTextChanged. An edit to a date field recomputes
 * the Julian day in the current offset, and an edit to the offset shows the same instant in the
 * new zone. A button click steps one field and then calls setDate to show the result with any
 * carry done.
 */
package app.ar;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.eclipsedroidfree.R;

import app.astro2.JulianDateUtils;

/**
 * Date and time input. The fields show year, month, day, hours, minutes and seconds in the zone of
 * the UTC-offset field; each has a plus and a minus button. The date (Julian day, UT) and the UTC
 * offset (hours) are static: the caller sets them before starting the screen and reads them on
 * its return. They follow every edit, so a subclass can read them before okBtnClick.
 */
public class DateInputBase extends Activity implements TextWatcher, View.OnClickListener {
	/**
	 * Set once when the class loads, so it keeps the last value across screens until setDateTime
	 * or an edit changes it.
	 */
	private static double dateTime = JulianDateUtils.getCurrentJulianDay();
	private static double utcOffset = 0;

	/** plus and minus button of each field: 0 and 1 year, 2 and 3 month, ... 10 and 11 seconds */
	public Button[] valueButtons = new Button[12];
	public EditText timeZoneInput;
	protected EditText[] dateInputs = new EditText[6];
	/**
	 * True while this code writes the fields itself, so afterTextChanged skips those writes
	 * instead of reading half-updated values back.
	 */
	private boolean showing = false;

	public static double getDateTime() {
		return dateTime;
	}

	public static void setDateTime(double jd) {
		dateTime = jd;
	}

	public static double getUtcOffset() {
		return utcOffset;
	}

	public static void setUtcOffset(double tz) {
		utcOffset = tz;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_input);
		int[] inputIds = {R.id.yearInput, R.id.monthInput, R.id.dayInput, R.id.hourInput, R.id.minuteInput, R.id.secondInput};
		int[] plusIds = {R.id.plusBtn1, R.id.plusBtn2, R.id.plusBtn3, R.id.plusBtn4, R.id.plusBtn5, R.id.plusBtn6};
		int[] minusIds = {R.id.minusBtn1, R.id.minusBtn2, R.id.minusBtn3, R.id.minusBtn4, R.id.minusBtn5, R.id.minusBtn6};
		for (int i = 0; i < 6; i++) {
			dateInputs[i] = (EditText) findViewById(inputIds[i]);
			valueButtons[2 * i] = (Button) findViewById(plusIds[i]);
			valueButtons[2 * i + 1] = (Button) findViewById(minusIds[i]);
			valueButtons[2 * i].setOnClickListener(this);
			valueButtons[2 * i + 1].setOnClickListener(this);
		}
		timeZoneInput = (EditText) findViewById(R.id.utcOffsetInput);
		// The fields are filled before the listeners are added, so this first fill triggers no
		// reads.
		setDate(dateTime, utcOffset);
		for (EditText e : dateInputs)
			e.addTextChangedListener(this);
		timeZoneInput.addTextChangedListener(this);
		addEventButtons();
		// Leaving by back reports a cancel.
		setResult(RESULT_CANCELED);
	}

	/**
	 * Hook for subclasses that add their own buttons to the LL01 row.
	 */
	public void addEventButtons() {
	}

	/**
	 * Accepts a comma as the decimal mark. Empty or unparsable text reads as 0.
	 */
	public double parseInput(TextView view) {
		String s = view.getText().toString().replace(",", ".").trim();
		try {
			return Double.valueOf(s);
		} catch (Throwable e) {
			return 0;
		}
	}

	/**
	 * Shows the Julian day jd (UT) in the zone tz and makes both the current date and offset.
	 */
	public void setDate(double jd, double tz) {
		showDate(jd, tz);
		showing = true;
		// The offset is shown with a sign and one decimal: 2 gives "+2.0" and -5.5 gives "-5.5".
		// String.format uses the default locale, which may write a comma, and parseInput accepts a
		// comma.
		timeZoneInput.setText(String.format("%+.1f", tz));
		showing = false;
		dateTime = jd;
		utcOffset = tz;
	}

	private void showDate(double jd, double tz) {
		double[] parts = new double[6];
		JulianDateUtils.toDateTimeParts(jd, tz, 0, parts);
		showing = true;
		for (int i = 0; i < 6; i++)
			dateInputs[i].setText(String.format(i == 0 ? "%.0f" : "%02.0f", parts[i]));
		showing = false;
	}

	/**
	 * The Julian day (UT) of the date fields read in the zone tz. Values out of range carry over,
	 * so month 13 is January of the next year and minute 60 the next hour.
	 */
	private double readDate(double tz) {
		// Year through minutes are cut to whole numbers by the casts, so 10.9 reads as 10; only
		// the seconds keep their fraction.
		return JulianDateUtils.julianDayFromDateTime((int) parseInput(dateInputs[0]), (int) parseInput(dateInputs[1]),
				(int) parseInput(dateInputs[2]), (int) parseInput(dateInputs[3]), (int) parseInput(dateInputs[4]),
				parseInput(dateInputs[5]), tz);
	}

	/**
	 * A value button steps its field by one; the fields are then shown again with the carry done.
	 */
	@Override
	public void onClick(View v) {
		for (int i = 0; i < valueButtons.length; i++)
			if (v == valueButtons[i]) {
				EditText field = dateInputs[i / 2];
				// Even indexes are plus buttons and odd ones minus, and i / 2 picks the field, so
				// button 5 lowers the day by one. setText fires afterTextChanged, which updates
				// dateTime before setDate redraws.
				field.setText(String.format("%.0f", parseInput(field) + (i % 2 == 0 ? 1 : -1)));
				// Redrawing from dateTime shows the carry in the fields, so stepping month 12 up
				// shows month 1 of the next year.
				setDate(dateTime, utcOffset);
			}
	}

	/**
	 * A date field edit sets the date; a UTC-offset edit keeps the moment and shows it in the new
	 * zone.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (showing)
			return;
		// All seven fields share this listener, so the Editable is compared by identity to tell
		// the offset field from the date fields.
		if (s == timeZoneInput.getText()) {
			utcOffset = parseInput(timeZoneInput);
			// showDate sets the showing flag while it writes, so this redraw does not loop back
			// into this method.
			showDate(dateTime, utcOffset);
		} else
			dateTime = readDate(utcOffset);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void okBtnClick(View v) {
		// The caller reads the static getters after this; they are already current because every
		// edit updated them.
		setResult(RESULT_OK);
		finish();
	}
}
