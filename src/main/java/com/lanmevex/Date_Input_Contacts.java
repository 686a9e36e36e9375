/*
 * Adds one button for each eclipse contact that has a time, under the date fields; touching a
 * button fills the date input with that contact's time.
 */
package com.lanmevex;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.eclipsedroidfree.R;

import app.actions.EclipseService;

import app.astro.EclipseFinder;

import app.ar.DateInputBase;

public class Date_Input_Contacts extends DateInputBase {
	private Button[] dateButtons = new Button[7];

	@Override
	public void addEventButtons() {
		LinearLayout baseLayout = (LinearLayout) findViewById(R.id.LL01);
		ViewGroup.LayoutParams lp;
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		Resources res = getResources();
		CharSequence[] labels = res.getTextArray(R.array.eventText);
		LinearLayout firstRow = new LinearLayout(this);
		LinearLayout secondRow = new LinearLayout(this);
		baseLayout.addView(firstRow);
		baseLayout.addView(secondRow);
		// Each new button gets the width of the first value button.
		lp = valueButtons[0].getLayoutParams();
		int width = lp.width;
		// visits the contacts in the order 1, 2, 0, 3, 4, 5, 6
 		for (int i = 1; i <= 6; i++) {
			if (EclipseService.contactTimes[i] != EclipseFinder.noContact) {
				dateButtons[i] = new Button(this);
				dateButtons[i].setId(10 + i);
				dateButtons[i].setText(((String) labels[i]).replace(":", "").trim());
				// In portrait, contacts 5 and 6 go on a second row.
				if (i > 4 && res.getConfiguration().orientation ==
						Configuration.ORIENTATION_PORTRAIT) {
					secondRow.addView(dateButtons[i]);
				} else {
					firstRow.addView(dateButtons[i]);
				}
				dateButtons[i].setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The date set is the contact time minus deltaUTC, minus 11 s more, using
						// the current time zone field.
						double x = EclipseService.contactTimes[v.getId() - 10] - EclipseService.deltaUTC;
						x -= 11.0 / 3600 / 24;
						setDate(x, parseInput(timeZoneInput));
						// Returning false lets the button's normal touch handling continue.
						return false;
					}
				});
				lp = dateButtons[i].getLayoutParams();
				lp.width = width;
				dateButtons[i].setLayoutParams(lp);
			}
			if (i == 2) {
				i = -1;
			} else if (i == 0) {
				i = 2;
			}
		}
	}
}
