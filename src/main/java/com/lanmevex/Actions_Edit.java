package com.lanmevex;

import android.os.Bundle;

import com.eclipsedroidfree.R;

import app.actions.EclipseService;

import app.astro2.FileUtils;

import sylelor.forms.Text_Edit;

/**
 * Editor for the actions file
 */
public class Actions_Edit extends Text_Edit {

	/**
	 * Selects which sample text a missing file is shown with.
	 */
	public static boolean emergencyMode = false;
	public static String defaultText = EclipseService.eventListFileName;
	
	/**
	 * shows a sample text if the file does not exist
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show a sample if the file does not exist
		if(!FileUtils.fileExists(fileName)){	
			if(emergencyMode)
				textEditor.setText(getText(R.string.emergencySample));
			else
				textEditor.setText(getText(R.string.actionsSample));			
		}
	 }
}
