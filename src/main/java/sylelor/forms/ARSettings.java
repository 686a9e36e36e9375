/*
 * Builds a scrollable settings form in code from the static settings in ARActivity and
 * ArCameraView, then writes the edited values back to those fields when the screen pauses.
 * onCreate loads the current values into several widgets: a checkbox for point display, a
 * digits-only averaging window field, an automatic field-of-view checkbox and a manual
 * field-of-view entry. onPause clamps the numbers and stores them. The static label strings must
 * be set before the activity is created, because each widget reads its text from them. No value is
 * stored until onPause runs.
 */
package sylelor.forms;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ar.ARActivity;

import java.util.Locale;

import app.astro2.ArCameraView;
import app.astro2.AstronomyMath;
import app.astro2.SystemUtils;

// Settings screen for the AR view: point display, averaging window and field of view.
public class ARSettings extends Activity 
{
	public static String logTag = "ARSettings";

	/**
	 * The label texts are static so the caller can fill them before starting this screen. They are
	 * read only in onCreate, so changing them later does not change the form on display.
	 */
	public static String title;
	public static String pointsLabel;
	public static String pointsUnitLabel;
	public static String eclipticLabel;
	public static String fovValueText;
	public static String autoLabel;
	public static String shiftFactorLabel;
	
	EditText pointsEdit;
	EditText fovEdit;
	CheckBox eclipticCheckBox;
	CheckBox autoCheckBox;
	TextView fovValueLabel;

	/**
	 * Adds a one-pixel gray line as wide as the display, used between groups of settings.
	 */
	protected void addSeparator(LinearLayout layout)
	{
		View separator = new View(this);
		separator.setBackgroundColor(Color.GRAY);
		separator.setLayoutParams(new ViewGroup.LayoutParams(getWindowManager()
					.getDefaultDisplay().getWidth(), 1));
		layout.addView(separator);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Switches this screen's resources to the locale chosen in ARActivity before any view is
		// built, so resource strings match the AR view.
		if (ARActivity.locale != Locale.getDefault()) 
		{
		     Configuration conf = new Configuration();
		     conf.locale = ARActivity.locale;
		     getBaseContext().getResources().updateConfiguration(conf,
		                getBaseContext().getResources().getDisplayMetrics());
	    }

        setTitle(title);
        
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
    	setContentView(mainLayout);

    	ScrollView scroller = new ScrollView(this);
    	mainLayout.addView(scroller);
    	
        LinearLayout phoneView = new LinearLayout(this);
        phoneView.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(phoneView);
        
        eclipticCheckBox = new CheckBox(this);
        eclipticCheckBox.setText(eclipticLabel);
        // The checkbox text comes from eclipticLabel but its state is ARActivity.showPoints, which
        // onPause writes back.
        eclipticCheckBox.setChecked(ARActivity.showPoints);
        phoneView.addView(eclipticCheckBox);
        addSeparator(phoneView);
    	
    	LinearLayout pointsRow = new LinearLayout(this);
    	pointsRow.setOrientation(LinearLayout.HORIZONTAL);
    	phoneView.addView(pointsRow);

    	TextView pointsTitle = new TextView(this);
        pointsTitle.setText(pointsLabel + "  ");
        pointsTitle.setTextColor(Color.WHITE);
        pointsRow.addView(pointsTitle);
        
        pointsEdit = new EditText(this);
        // DigitsKeyListener(false,false) accepts digits only, with no sign or decimal point, so
        // both number fields take whole non-negative values. The same listener is shared with
        // fovEdit.
        DigitsKeyListener digitsOnly = new DigitsKeyListener(false,false);
        pointsEdit.setKeyListener(digitsOnly);
        pointsEdit.setText(ARActivity.averageWindow + "");
        pointsRow.addView(pointsEdit);

        TextView pointsUnit = new TextView(this);
        pointsUnit.setText(pointsUnitLabel);
        phoneView.addView(pointsUnit);
        addSeparator(phoneView);
    	
        autoCheckBox = new CheckBox(this);
        autoCheckBox.setText(autoLabel);
        Log.d(logTag, "ARSettings.onCreate: Chk visibility: " + (autoCheckBox.getVisibility() == View.VISIBLE) + ", auto: " + ArCameraView.autoFov);
        autoCheckBox.setChecked(ArCameraView.autoFov);
        phoneView.addView(autoCheckBox);
        
    	LinearLayout fovRow = new LinearLayout(this);
    	fovRow.setOrientation(LinearLayout.HORIZONTAL);
    	phoneView.addView(fovRow);

        fovValueLabel = new TextView(this);
        fovValueLabel.setText(fovValueText);
        fovValueLabel.setTextColor(Color.WHITE);
        fovRow.addView(fovValueLabel);
        
        fovEdit = new EditText(this);
        fovEdit.setKeyListener(digitsOnly);
        // The stored field of view is a double and is shown truncated. For example, 62.7 appears
        // as 62 and is saved as 62 on pause unless automatic mode is on.
        fovEdit.setText(((int) ArCameraView.horizontalFov) + "");
        fovRow.addView(fovEdit);

        Log.d(logTag, "Automatic: " + autoCheckBox.isChecked());
        // Hides the manual field-of-view row at start when automatic mode is already on, matching
        // what the click listener does later.
        if (autoCheckBox.isChecked()&&(autoCheckBox.getVisibility()==View.VISIBLE))
        {
        	fovValueLabel.setVisibility(View.GONE);
        	fovEdit.setVisibility(View.GONE);
        }

        // Toggling automatic mode only shows or hides the manual row; the choice itself is stored
        // in onPause.
        autoCheckBox.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                	if (autoCheckBox.isChecked())
                	{
                		fovValueLabel.setVisibility(View.GONE);
                		fovEdit.setVisibility(View.GONE);
                	}
                	else
                	{
                		fovValueLabel.setVisibility(View.VISIBLE);
                		fovEdit.setVisibility(View.VISIBLE);
                	}
            	}
	        }
        );

        addSeparator(phoneView);
    	
        SystemUtils.applyDefaultActionBarStyle(this);
	}
	
	@Override
    protected void onPause() 
	{
        super.onPause();

        // Clamps the averaging window to 1..200, so an entry of 0 becomes 1 and 350 becomes 200.
        int win = (int) AstronomyMath.parseNumber(pointsEdit.getText().toString());
        if (win <= 0) win = 1;
        if (win >= 200) win = 200;
    	ARActivity.averageWindow = win;
    	
    	// The typed field of view is used only in manual mode. Out-of-range values are reset
    	// rather than clamped to the edge: 3 becomes 10 degrees and 170 becomes 80 degrees, while
    	// 4 through 150 are kept.
    	if ((fovEdit != null)&&(!autoCheckBox.isChecked()))
    	{
    		ArCameraView.horizontalFov = AstronomyMath.parseNumber(fovEdit.getText().toString());

	    	if (ArCameraView.horizontalFov < 4)
	    		ArCameraView.horizontalFov = 10.;

	    	if (ArCameraView.horizontalFov > 150)
	    		ArCameraView.horizontalFov = 80.;
    	}

    	// autoFov is written after the field of view, so turning automatic mode on leaves the last
    	// manual value in horizontalFov.
    	ArCameraView.autoFov = autoCheckBox.isChecked();
    	ARActivity.showPoints = eclipticCheckBox.isChecked();

        Log.d(logTag, String.format("ARSettings.onPause, set FoV %1.0f deg, Auto: "+ArCameraView.autoFov, ArCameraView.horizontalFov));
    }
}
