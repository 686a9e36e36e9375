/*
 * When OK is pressed, saves the chosen UTC offset and the simulation offset, which is the entered
 * date minus the current time in days, before the base OK handler runs.
 */
package com.lanmevex;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import app.actions.EclipseService;

import app.ar.DateInputBase;

import app.astro2.JulianDateUtils;

public class Date_Input extends Date_Input_Contacts {

	@Override
	public void okBtnClick(View v) {
		SharedPreferences values = getSharedPreferences(EclipseService.settingsName, MODE_PRIVATE);
		SharedPreferences.Editor editor = values.edit();
		double simOffset = DateInputBase.getDateTime() - JulianDateUtils.getCurrentJulianDay();
		// Offsets under half a second count as zero, so "now" is stored as no offset.
		if (Math.abs(simOffset) < 0.5 / 86400)
			simOffset = 0;
		editor.putFloat("timeZone", (float)(DateInputBase.getUtcOffset()));
		editor.putFloat("simulationOffset", (float)simOffset);
		editor.commit();
	    Log.d(LanmeVex.appLogTag, "Simulation offset setted");
	    super.okBtnClick(v);
	} 
}
