/*
 * Lets the user pick a geographic location and hands it back to the caller as intent extras (LAT,
 * LON, ALT, NAME, COUNTRY, USE_GPS, GEOCODED). A mode spinner chooses the source: the device's own
 * fix with reverse geocoding, a favorites file, a world cities file narrowed through code, letter
 * and result spinners, a text search over files or through the geocoder, or coordinates typed by
 * hand. File reads and downloads run on a background thread that reports to messageHandler by
 * message code, and geocoder answers arrive at geocodeHandler; both Handlers belong to the thread
 * that creates the activity. Mode, spinner positions and field texts go to preferences in onPause
 * and to the bundle in onSaveInstanceState, and onCreate reads them back so setMode can rebuild
 * the spinner chain from the stored indexes.
 */
package app.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import app.astro2.AstronomyMath;
import app.astro2.FileUtils;
import app.astro2.GeoCoordinate;
import app.astro2.GeocodeTask;
import app.astro2.PermissionUtils;
import app.astro2.StorageUtil;
import app.astro2.SystemUtils;

import com.eclipsedroidfree.R;

import sylelor.forms.Text_Edit;

/** Activity for Location Input. **/

public class LocationInputActivity extends Activity implements TextWatcher, LocationListener
{

    /** Listener for the selections of the four spinners. **/

    public class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener
    {
        /**
         * Routes a selection by which of the four spinners raised it: the mode spinner switches
         * modes, the sub spinner starts a file search for the chosen code, the letter spinner
         * narrows that search by first letter, and the result spinner turns the chosen line into
         * the current location. Every branch reads the shared mode field, so setMode must have run
         * before a sub, letter or result choice can lead anywhere.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long l)
        {
            Log.d(logTag, "spinnerItemSelectedListener, pos: "+pos+"  blocked: "+spinnerBlocked );
            // Selections are ignored while the spinners are blocked after a programmatic
            // setAdapter/setSelection. The exception is the result spinner with a stored positive
            // resultIndex: it takes that position once, and the index is cleared so the next
            // blocked event returns.
            if (spinnerBlocked || parent.getItemAtPosition(pos) == null)
            {
                if(!parent.equals(resultSpinner) || resultIndex <= 0) {
                  Log.d(logTag, "onItemSelected: return without doing anything...");
                  return;
                }
                // A blocked result spinner uses the stored selection once
                pos = resultIndex;
                resultIndex = 0;
            }
            // A real choice drops all stored restore positions, so later spinner builds do not
            // reapply positions saved from an earlier session.
            resetSpinnerIndexes();
            if(parent.equals(modeSpinner)) {
              Log.d(logTag, "spinner1 ItemSelectedListener: "+parent.getItemAtPosition(pos).toString()+" Pos: "+pos + ",  ****");
              // Mode spinner positions are one ahead of modeIds, matching setMode, which selects
              // modeToSpinnerIndex + 1. With the default modeIds, position 3 gives modeIds[2],
              // which is mode 10.
              LocationInputActivity.this.setMode( modeIds[pos - 1] );
              // Opening the next spinner at once leads the user on: mode 1 goes straight to the
              // favorites list, and modes 2 to 5 and 10 to 12 go to the code or letter spinner.
              if (mode == 1) resultSpinner.performClick();
              if((mode > 1 && mode <= 5) || (mode >=  10 && mode <= 12)) subModeSpinner.performClick();
            }
            else if(parent.equals(subModeSpinner))
            {
                Log.d(logTag, "spinner2 ItemSelectedListener: " + parent.getItemAtPosition(pos).toString() + " Pos: " + pos);
                if (subModeSpinner.getTag() != null)
                  Log.d(logTag, "  TAG:  " +  subModeSpinner.getTag());
                // For modes 10 to 12, 2 and 3 the result spinner is emptied and disabled, then the
                // data file is searched for lines starting with the code plus ";" under load mode
                // 23, which may add a letter spinner. Modes 4 and 5 search their file by the
                // chosen letter under load mode 14, which fills the result spinner directly.
                switch(mode) {
                    case 10:
                    case 11:
                    case 12:
                        clearSpinner(resultSpinner);
                        resultSpinner.setEnabled(false);
                        // For an item "(DE) Germany", extractCode gives "DE" and the pattern is
                        // "DE;", which readFile matches against the start of each line.
                        readFileWithAccess(worldCitiesPath, extractCode(parent.getItemAtPosition(pos).toString())+";", 23);
                        break;
                    case 2:
                        clearSpinner(resultSpinner);
                        resultSpinner.setEnabled(false);
                        readFileWithAccess(countryFile, extractCode(parent.getItemAtPosition(pos).toString())+";", 23);
                        break;
                    case 3:
                        clearSpinner(resultSpinner);
                        resultSpinner.setEnabled(false);
                        readFileWithAccess(regionFile, extractCode(parent.getItemAtPosition(pos).toString())+";", 23);
                        break;
                    case 4:
                        readFileWithAccess(mexicoFile, parent.getItemAtPosition(pos).toString(), 14);
                        break;
                    case 5:
                        readFileWithAccess(brazilFile, parent.getItemAtPosition(pos).toString(), 14);
                        break;
                }
            }
            else if (parent.equals(subSubModeSpinner))
            {
                Log.d(logTag, "spinner3 ItemSelectedListener: " + parent.getItemAtPosition(pos).toString() + " Pos: " + pos);
                switch (mode) {
                    case 10:
                    case 11:
                    case 12:
                        // The pattern joins the sub spinner's code and the chosen letter, e.g.
                        // "DE;B", so only lines with that code whose name starts with B match.
                        readFileWithAccess(worldCitiesPath, extractCode((String)subModeSpinner.getSelectedItem())+";"+parent.getItemAtPosition(pos).toString(), 14);
                        break;
                    case 2:
                        readFileWithAccess(countryFile, extractCode((String)subModeSpinner.getSelectedItem())+";"+parent.getItemAtPosition(pos).toString(), 14);
                        break;
                    case 3:
                        readFileWithAccess(regionFile, extractCode((String)subModeSpinner.getSelectedItem())+";"+parent.getItemAtPosition(pos).toString(), 14);
                        break;
                }
            }
            else if (parent.equals(resultSpinner))
            {
               Log.d(logTag, "spinner4 ItemSelectedListener: " + parent.getItemAtPosition(pos).toString() + " Pos: " + pos);
               resultView.setVisibility(View.VISIBLE);
               // Result spinner positions are also one ahead of searchResults, so position 1 reads
               // searchResults[0]. parseSearchResult already stores and shows a valid result; the
               // lines below also copy it into the coordinate fields.
               GeoCoordinate coord = parseSearchResult(pos - 1);
               if(coord.isValid()) {
                  currentLocation = coord;
                  fillFields(coord);
               }
               showCurrentLocation("");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
           Log.d(logTag, "spinnerItemSelectedListener:  Nothing selected");
        }
    }

    /**
     * A touch-down clears spinnerBlocked, so the selection that follows counts as the user's own;
     * programmatic setAdapter or setSelection calls set it back to true. In mode 7, touching the
     * mode spinner first moves it to position 0. Returning false lets the spinner still open its
     * list.
     */
    private View.OnTouchListener spinnerTouchListener = new View.OnTouchListener()
    {
      public boolean onTouch(View view, MotionEvent event)
      {
			
          Log.d(logTag, "Spinner onTouch 0 : "+view.toString().substring(view.toString().indexOf("app:")) + ", mode: "+ mode);
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
              spinnerBlocked = false;
              Log.d(logTag, "Spinner onTouch down: "+view.toString().substring(view.toString().indexOf("app:")) + ", mode: "+ mode);
              if (mode == 7 && view.equals(modeSpinner))
                  modeSpinner.setSelection(0);
          } 
          else {
            Log.d(logTag, "Spinner onTouch: "+view.toString().substring(view.toString().indexOf("app:")) + ", mode: "+ mode + " event "+ event.getAction());
        }
        return false;
      }
     };
	
    /**
     * On key release, a synthetic touch-down is handed to spinnerTouchListener, so choosing with a
     * keyboard or directional pad unblocks selections the same way a finger does. Returning false
     * lets the spinner handle the key as usual.
     */
    private View.OnKeyListener spinnerKeyListener = new View.OnKeyListener()
    {
        public boolean onKey(View view, int keyCode, KeyEvent event)
        {
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
               Log.d(logTag, "Spinner onKey: "+view.toString().substring(view.toString().indexOf("app:"))+", mode: "+ mode + " event "+ event.getAction());
                // Only the ACTION_DOWN action matters to spinnerTouchListener; the two times,
                // position and meta state passed here are placeholders.
                MotionEvent t = MotionEvent.obtain(10, 10,
						  MotionEvent.ACTION_DOWN, 0 , 0 , 0);
                spinnerBlocked = false;
                spinnerTouchListener.onTouch(view, t);
            }
            return false;
        }
    };
	
    /** Handler for geocode Responses **/

    Handler geocodeHandler = new Handler()
    {
        // Every message first dismisses the progress display shown by btnClick. Code 1 carries an
        // Address from reverse geocoding of the device fix, 2 shows the searching text, 11 carries
        // a GeoCoordinate found for the search box text, and 12 reports a failure.
        @Override
        public void handleMessage(Message msg) 
          {
          Log.d(logTag, "locDisplayHandler Response: "+msg.what);
          SystemUtils.dismissProgress();
          switch(msg.what) {
            case 1:
                Address address = (Address) msg.obj;
                if(address != null) {
                    // The formatted address is kept for updateCurrentLocationView, which appends
                    // it in parentheses below the fix.
                    geocodedName = GeocodeTask.formatAddress(address,", ");
                    locationResolved = true;
                    // Name and country are filled in only when the current location has no name
                    // yet, as after processLocation has copied a device fix and cleared its name.
                    if(currentLocation != null && currentLocation.name == "")  
                      {
                        currentLocation.description = address.getCountryName();
                        currentLocation.name = address.getLocality();
                    }
                    updateCurrentLocationView();
                }
                break;
            case 2:
                resultView.setText(searchingText+resultSuffix);
                break;
            case 11:  // Geocode
                  currentLocation = (GeoCoordinate) msg.obj;
                  String location = currentLocation.getName(); 
                  // The description is added only when it is present and differs from the name,
                  // e.g. name "Paris" and description "France" give "Paris, France".
                  if(currentLocation.description != null && !currentLocation.description.equals("")
                      && !currentLocation.description.equals(currentLocation.getName())) 
                    location = location+", "+currentLocation.description;
                  resultView.setText( resultPrefix 
                      +formatLocation(currentLocation.getLatitude(),currentLocation.getLongitude(), location) + resultSuffix);
                  // A geocoded place replaces the device position for the OK button; flagged goes
                  // out as the GEOCODED extra through putGeocodedLocation.
                  useLastPosition = false;
                  locationResolved = true;
                  currentLocation.flagged = true;
                break;
            case 12: // failure
                try {
                      resultView.setText(failureText+resultSuffix);
                    }  catch (RuntimeException e) {
                    e.printStackTrace();
                     Log.d("Location_Input_Class", "btnClick error: "+ e.toString());
                    }
                break;
          }
        }
    };

	/**
	 * Holds the same Handler object as messageHandler, which is assigned to it in messageHandler's
	 * initializer.
	 */
	protected Handler handler;

    /** Handler for File Search Results **/

    public Handler messageHandler = handler = new Handler()
    {
        // Receives the loader thread's messages: 5 and 6 report a download, 2 means no file could
        // be read, and 12, 14, 15 and 23 repeat the load mode of a finished search and carry its
        // result list.
        public void handleMessage(Message msg) 
        {
            // The progress dialog stays open after a successful download (code 5) unless the load
            // mode is download-only 10, because the search that follows sends its own message and
            // closes it then.
            if(progressDialog != null && (msg.what != 5 || loadMode == 10))
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // A finished file search brings its result list.
            if(msg.obj != null) searchResults = (List<String>) msg.obj;
            switch(msg.what)
            {
                    case 5:
                       Toast.makeText(getApplicationContext(), getString(R.string.downloadComplete), Toast.LENGTH_LONG).show();
                       break;
                    case 6:
                       Toast.makeText(getApplicationContext(), getString(R.string.downloadFailed), Toast.LENGTH_LONG).show();
                       break;
                    case 2:
                      resultSpinner.setEnabled(false);
                                if (mode == 1) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.noFileResults), Toast.LENGTH_LONG)
                                            .show();
                                }
                                break;
                    case 12:
                      buildResultSpinner(subModeSpinner, subModeIndex);
                      break;
                    case 23:
                      // More than 70 matches for a code are narrowed first: a letter spinner A to
                      // Z appears, and a stored result position reruns the search with code and
                      // letter, e.g. "DE;" then "DE;M". With 70 or fewer the list fills the result
                      // spinner at once.
                      if(searchResults.size() > 70) {
                          buildLetterSpinner(subSubModeSpinner, subSubModeIndex);
                          if(resultIndex > 0) {
                             readFileInThread(extractCode((String) subModeSpinner.getSelectedItem())
                                  + ";" + subSubModeSpinner.getItemAtPosition(subSubModeIndex).toString(), 14);
                          }
                      } else {
                          subSubModeSpinner.setVisibility(View.GONE);
                          buildResultSpinner(resultSpinner, resultIndex);
                       }
                      break;
                    case 14:
                      // An empty list disables the result spinner; the toast is shown only in
                      // favorites mode 1.
                      if (searchResults.size() == 0)
                      {
                        resultSpinner.setEnabled(false);
                                if (mode == 1) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.noFileResults), Toast.LENGTH_LONG)
                                            .show();
                                }
                      } else {
                          buildResultSpinner(resultSpinner, resultIndex);
                       }
                      break;
                    case 15:
                            // Several matches of a free text search open dialog 15; removeDialog
                            // first makes onCreateDialog rebuild it from the current list. A
                            // single match is shown directly, and none gives a toast.
                            if (searchResults.size() > 1)
                            {
                                removeDialog(15);
                                try
                                    { showDialog(15); }
                                catch (Exception e)
                                    { e.printStackTrace(); }
                            } else {
                            	GeoCoordinate coord;
                            	if(searchResults.size() == 1) {
                                    coord = parseSearchResult(0);
                                    if(coord.isValid()) {
                                        currentLocation = coord;
                                        showCurrentLocation(resultPrefix);
                                    }
                            	} else {
                                   // The searching text, with its line breaks removed, is the
                                   // message shown when the search matched nothing.
                                   Toast.makeText(getApplicationContext(), getString(R.string.searchingText).replace("\n",""), Toast.LENGTH_LONG).show(); 
                            	}
                            }
                            break;
         }
     }
    };
	
	/**
	 * Non-null while a search or download shows progress; readFileInThread opens no second dialog
	 * while it is set, and messageHandler clears it on dismissal.
	 */
	protected ProgressDialog progressDialog = null;
	/**
	 * Text put into the mode switch question of dialog 20.
	 */
	protected String dialogMessage;
	/**
	 * Pattern handed to the loader thread; static, so it is shared by every instance and by the
	 * running thread.
	 */
	protected static String searchText;
	
	/**
	 * Prefix for downloading a missing data file; fileLoader appends the file's base name to it.
	 */
	protected static String baseUrl = "https://www.downloads.example/";
	/**
	 * subModeIndex, subSubModeIndex and resultIndex hold positions of the sub, letter and result spinners to restore.
	 * -1 means none.
	 */
	protected int previousMode, requestedMode, mode = 0, subModeIndex=-1, subSubModeIndex=-1, resultIndex=-1;
	
	/**
	 * Layout inflated by initViews.
	 */
	protected static int layoutId = R.layout.locationInput;
	/**
	 * locationFilePath is the favorites file, one record per line in the form written by
	 * formatLocationRecord, chosen by initPaths. externalLocationFile is its copy in the public
	 * folder, syncFilePath is set by hasSyncableFile, and worldCitiesPath is set in onCreate.
	 */
	public static String locationFilePath = "", externalLocationFile, syncFilePath = "", 
      countryFile, regionFile, mexicoFile, brazilFile, worldCitiesPath,
	   worldCitiesFileName = "world_cities.csv";
	
	/* Click handler for the buttons */
	public void btnClick(View view)
	{
    // One click handler serves every button, comparing the view with each field in turn. The
    // geocode branch hands the search text to a GeocodeTask whose answer arrives at
    // geocodeHandler, which also dismisses the progress shown here. getCurrentFocus may be null;
    // the exception this causes inside the try only skips hiding the keyboard.
    if (view == geocodeButton)
      {
        Log.d(logTag," Start  RequestGeoCoder: "+searchBox.getText().toString());
        new GeocodeTask(this, searchBox.getText().toString(), geocodeHandler);
        SystemUtils.showProgress(this, getString(R.string.searchingMessage));
        try {
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          if (imm != null)
             imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
          e.printStackTrace();
        }
	  }

    if (view == searchFileButton)
      {
        resultView.setText(searchingText+resultSuffix);
        // Favorites go in slot 0 and world cities in slot 1. When the favorites file is missing, i
        // is 0, so world cities take slot 0 and slot 1 stays null, which fileLoader skips.
        pendingFiles = new String[2];
        pendingFiles[0] = locationFilePath;
        // the world cities file replaces a missing location file
        int i = FileUtils.fileExists(locationFilePath) ? 1 : 0;
        if (FileUtils.fileExists(worldCitiesPath)) {
          pendingFiles[i] = worldCitiesPath;
	      }
        // Load mode 15 makes messageHandler show the matches in dialog 15 or take a single match
        // directly.
        readFileInThread(searchBox.getText().toString(), 15);
        try {
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          if (imm != null)
             imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
          e.printStackTrace();
        }
	  }
    if (view.equals(saveCheckBox))
    {
       // Unchecking save hides the name box, except in modes 6 and 8 where the box holds the
       // search text or the typed location's name.
       if(!saveCheckBox.isChecked() && mode != 6 && mode != 8)
          searchBox.setVisibility(View.GONE);
       else
          searchBox.setVisibility(View.VISIBLE);
       clearIcon.setVisibility(searchBox.getVisibility());
       searchLabelView.setVisibility(searchBox.getVisibility());
       SystemUtils.hideKeyboard(this);
    }
    if (view.equals(clearIcon))
    {
      searchBox.setText("");
      SystemUtils.showKeyboard(this, searchBox);
    }
    if (view.equals(viewFileButton))
    {

        Intent viewFileIntent = new Intent(android.content.Intent.ACTION_VIEW);
        viewFileIntent.setDataAndType(Uri.fromFile(new File(locationFilePath)),"text/plain");
        try {
              startActivity(viewFileIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    if (view.equals(favoritesButton)) {
        removeDialog(2);
        showDialog(2);
    }
    if (view == okButton)
       {
        // A hidden box is emptied first, so a stale name from an earlier mode is not sent back or
        // saved.
        if(searchBox.getVisibility() != View.VISIBLE) searchBox.setText("");
        // With save checked, the box text becomes the location's name and the record is appended
        // to the favorites file before the result is returned.
        if(saveCheckBox.isChecked()) {
          currentLocation.name = searchBox.getText().toString();
          LocationInputActivity.appendLocationLine(formatLocationRecord(currentLocation));
        }
        // USE_GPS is true only when the dialog ends in the current location mode 0.
        useLastPosition = mode == 0;
        Intent intent = new Intent();
        // putCurrentLocation writes LAT, LON, ALT, NAME, COUNTRY, USE_GPS and GEOCODED for the
        // caller.
        putCurrentLocation(intent);
        setResult(Activity.RESULT_OK, intent);
        finish();
       }
    if (view == cancelButton)
       {
        setResult(Activity.RESULT_CANCELED);
        finish();
       }
	}
	/**
	 * Adds one label per modeIds entry, in that order, and fills modeToSpinnerIndex as the inverse
	 * map from mode id to list index. The adapter is wrapped in a HeaderSpinnerAdapter; setMode
	 * and the selection listener both treat spinner positions as one ahead of this list.
	 */
	public void buildModeSpinner()
	{
		Log.d(logTag, "buildSpinner1 Start");
		// Outside mode 0 the selection event caused by setAdapter must not count as a user choice,
		// so selections are blocked until the next touch.
		if(mode != 0) spinnerBlocked = true;
		modeSpinner.setPrompt(getString(R.string.modePrompt));
        boolean use_sub_prompts = false;
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        modeAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        for(int i=0; i<modeIds.length; i++)
          {
            // When modes 11 or 12 are listed, the mode 10 label gets a letter range too, so the
            // world city entries read "A - r0", "r1 - r2" and "r3 - Z" with r0 to r3 taken from
            // the letterRanges array.
            if(modeIds[i] == 11 || modeIds[i] == 12) use_sub_prompts = true;
          }
        for(int i=0; i<modeIds.length; i++)
          {
            modeToSpinnerIndex[modeIds[i]] = i;
            switch(modeIds[i])
            {
              case 0:
                  // Without coarse location permission the label is put in parentheses.
                  if (PermissionUtils.hasCoarseLocationPermission(this))
                    { modeAdapter.add(getString(R.string.currentLocationLabel)); }
                  else modeAdapter.add("("+getString(R.string.currentLocationLabel)+")");
		              break;
              case 1:
                  modeAdapter.add(getString(R.string.fileLabel));
                  break;
              case 2:
                  modeAdapter.add(getString(R.string.modeLabel2));
                  break;
              case 3:
                  modeAdapter.add(getString(R.string.modeLabel3));
                  break;
              case 4:
                  modeAdapter.add(getString(R.string.modeLabel4));
                  break;
              case 5:
                  modeAdapter.add(getString(R.string.modeLabel5));
                  break;
              case 6:
                  modeAdapter.add(getString(R.string.modeLabel6));
                  break;
              case 7:
                  modeAdapter.add(getString(R.string.modeLabel7));
                  break;
              case 8:
                  modeAdapter.add(getString(R.string.modeLabel8));
                  break;
              case 9:
		          modeAdapter.add(customLabel);
              break;
              case 10:
                if(!use_sub_prompts)
		              modeAdapter.add(getString(R.string.modeLabel10));
                else
		              modeAdapter.add(getString(R.string.modeLabel10)+" A - "+getResources().getTextArray(R.array.letterRanges)[0]);
		            break;
              case 11:
		              modeAdapter.add(getString(R.string.modeLabel10)+" "+getResources().getTextArray(R.array.letterRanges)[1]
                                                            +" - "+getResources().getTextArray(R.array.letterRanges)[2]);
		              break;
              case 12:
		              modeAdapter.add(getString(R.string.modeLabel10)+" "+getResources().getTextArray(R.array.letterRanges)[3]+" - Z");
		              break;
            }
          }
       // The same wrapper is used for the sub and result spinners, whose positions are likewise
       // read one ahead.
       HeaderSpinnerAdapter headerSpinnerAdapter = new HeaderSpinnerAdapter(modeAdapter, R.layout.headerSpinnerItem, this);
       modeSpinner.setAdapter(headerSpinnerAdapter);
       Log.d(logTag, "buildSpinner1 finished");

    	}	

	/**
	 * Fills a code spinner for modes 10 to 12 from the matching resource array, turning two-letter
	 * codes into "(CC) Name", then wraps the list and restores selectedIndex if it is 0 or more.
	 * The spinner is blocked first, so restoring a position does not start a search.
	 */
	public void buildSubSpinner(Spinner subSpinner, int selectedIndex)
	{
	    subSpinner.setVisibility(View.VISIBLE);
        ArrayAdapter<CharSequence> modeAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        modeAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);	
		subSpinner.setAdapter(modeAdapter);

        CharSequence [] codeList = null;
		switch(mode)
		{
			case 10:
            case 11:
            case 12:
                subSpinner.setPromptId(R.string.subPrompt);
				switch (mode)
				{
					case 10: codeList =  getResources().getTextArray(R.array.countryCodes); break;
					case 11: codeList = getResources().getTextArray(R.array.regionCodes); break;
					case 12: codeList = getResources().getTextArray(R.array.cityCodes); break;
				}
                // The country name is taken from a Locale built from the display language and the
                // code. For language "en" and code "FR", getDisplayName gives "English (France)",
                // extractCode keeps "France", and the entry becomes "(FR) France".
                String display_language = displayLocale.getLanguage();
				for(int j=0; j<codeList.length; j++) {
				   if(codeList[j].length() == 2) 
                   {
                       Locale locale =  new Locale(display_language, (String) codeList[j]);
                       String loc_name = locale.getDisplayName(displayLocale);
                       loc_name = extractCode(loc_name);
                       // When the platform knows no name for the code, the display name holds only
                       // the code again, which is dropped, e.g. "(XX) ".
                       if(loc_name.equals(codeList[j])) loc_name = "";
                       codeList[j] = "("+codeList[j]+") "+loc_name;
                   }
                }
			break;
			
		}
		for(int i = 0; i < codeList.length; i++)
		{
			modeAdapter.add(codeList[i]);
		}

		// Blocked so the setAdapter and setSelection below do not trigger the selection listener's
		// search chain.
		spinnerBlocked = true;
		HeaderSpinnerAdapter headerSpinnerAdapter = new HeaderSpinnerAdapter(modeAdapter, R.layout.headerSpinnerItem, this);
        subSpinner.setAdapter(headerSpinnerAdapter);
		if(selectedIndex >= 0)
			try 
			  { 
				subSpinner.setSelection(selectedIndex);
		      } 
  		    catch (Exception e) 
  		      { e.printStackTrace(); }    
	}

    /**
     * Fills a spinner with the letters A to Z; 65 to 90 are the character codes of 'A' to 'Z'.
     * This adapter is not wrapped, so position 0 is "A" and getItemAtPosition(index) gives the
     * letter directly.
     */
    public void buildLetterSpinner(Spinner subLetterSpinner, int selectedIndex)
    {
		spinnerBlocked = true;
		subLetterSpinner.setVisibility(View.VISIBLE);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        modeAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        String[] codeList = new String [26];
		for(int ch=65; ch<=90; ch++)
		    codeList[ch - 65] = new String(""+(char)ch);
		for(int i = 0; i < codeList.length; i++)
		{
			modeAdapter.add(codeList[i]);
		}
		// The spinner is blocked at the top of this method, so setting the adapter and the stored
		// selection starts no search.
		subLetterSpinner.setAdapter(modeAdapter);
		if(selectedIndex >= 0)
			try 
			  { 
				subLetterSpinner.setSelection(selectedIndex);
		      } 
		    catch (Exception e) 
		      { e.printStackTrace(); }    
    }

    /**
     * Lists the second field of each line of searchResults, drops unreadable lines so positions
     * keep matching, and restores selectedIndex. An empty list disables the spinner.
     */
    public void  buildResultSpinner(Spinner subSpinner, int selectedIndex)
	{
        Log.d(logTag, "buildSpinnerList Start, list len: "+searchResults.size());
        subSpinner.setVisibility(View.VISIBLE);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        for(int i = 0; i < searchResults.size(); i++)
        {
		    try
		      {
               String loc_line = searchResults.get(i);
               // The second field is shown, e.g. "DE;Berlin;52.5;13.4" shows "Berlin". Lines
               // without a second ';' throw in substring and are dropped from searchResults, so
               // spinner positions keep matching its indexes.
               if(!loc_line.equals("") && loc_line.contains(";"))
                 {
       			    loc_line = loc_line.substring(loc_line.indexOf(";")+1);
  		            loc_line = loc_line.substring(0, loc_line.indexOf(";"));
  		            modeAdapter.add(loc_line);

  	            }
        	   }
        	  catch (Exception e) 
               {  e.printStackTrace(); searchResults.remove(i--); }
  	      }
  		modeAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
  		
  		HeaderSpinnerAdapter headerSpinnerAdapter = new HeaderSpinnerAdapter(modeAdapter, R.layout.headerSpinnerItem, this);
        subSpinner.setAdapter(headerSpinnerAdapter);    
        // A disabled result spinner also tells saveState to store -1 for it, so no stale position
        // is restored.
        if(modeAdapter.isEmpty())
           subSpinner.setEnabled(false);
        else {
  	       try 
  		      {
  		        subSpinner.setEnabled(true);
  		        if(selectedIndex >= 0)
  		           { subSpinner.setSelection(selectedIndex); }
  		       } 
  		     catch (Exception e) 
  		       {  e.printStackTrace();   }    
         }
         Log.d(logTag, "buildSpinnerList finished, block: "+spinnerBlocked);
 	}

    /**
     * Leaves the spinner visible but empty, clearing results of an earlier code while a new search
     * runs.
     */
    public void clearSpinner(Spinner subSpinner)
    {
		subSpinner.setVisibility(View.VISIBLE);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        subSpinner.setAdapter(modeAdapter);    
   	}

    /**
     * -1 in all three means no position is restored when the spinners are next built.
     */
    protected void resetSpinnerIndexes()
    {
        subModeIndex = -1;
        subSubModeIndex = -1;
        resultIndex = -1;
    }

    /** Extract Spinner Item Code **/

    protected String extractCode(String countryString)
    {
        // Returns the text between the first "(" and the first ")" when a "(" is present, else the
        // trimmed text: "(DE) Germany" gives "DE" and " Berlin " gives "Berlin". A ")" before the
        // "(" or a null argument throws and yields "".
        try
        {
           if(countryString.contains("("))
             {
                 return countryString.substring(countryString.indexOf("(")+1,countryString.indexOf(")"));
             }
           return countryString.trim();
        }
        catch(Exception e)  
           {
                return "";
            }
     }

	/**
	 * Modes offered in the mode spinner, in display order: 0 current location, 1 favorites file,
	 * 10 to 12 the world cities ranges, 6 text search, 8 typed coordinates.
	 */
	public static int [] modeIds = new int [] { 0, 1, 10, 11, 12, 6, 8 };

	/**
	 * Inverse of modeIds indexed by mode id 0 to 12, filled by buildModeSpinner; ids absent from
	 * modeIds keep 0.
	 */
	public static int [] modeToSpinnerIndex = new int [13];

    /** Starting Background Threads **/

    protected String geocodedName;
	/**
	 * Counts reverse geocode requests made by processLocation; every tenth one widens
	 * updateIntervalMillis by 5000 ms while it is under 35000, so the gap grows 10000, 15000, up
	 * to 35000 ms. onResume resets both.
	 */
	protected int refreshCount=0;
	/**
	 * Tells fileLoader what to do and doubles as the code of its final message: 10 and 11 only
	 * download missing files, others also search them. Static, so it must be set before the thread
	 * starts.
	 */
	protected static int loadMode;
	protected long updateIntervalMillis = 10000;
	/**
	 * A search parked while a storage access dialog is open; onActivityResult hands both back to
	 * readFileWithAccess.
	 */
	protected static String pendingTarget;
	protected static int pendingMode;
	/**
	 * Lines of the last file search; replaced only by messageHandler on the UI thread, read by the
	 * spinner builders, dialog 15 and parseSearchResult.
	 */
	protected List<String> searchResults = new ArrayList<String>();
	/**
	 * Files fileLoader works through in order; a null or empty slot is skipped.
	 */
	public static String [] pendingFiles;

    /* Runnable that downloads missing files and searches the pending files, */
    /* called only in a thread (non blocking UI), errors in Exceptions (try/catch) */

    final Runnable fileLoader = new Runnable()  
    {  
	    // For each pending path, a missing file is downloaded unless the mode is favorites 1, and
	    // the outcome is reported as 5 or 6 unless the load mode is 11. Unless the load mode is 10
	    // or 11, every file is then searched for searchText and the combined matches go out in one
	    // final message.
	    public void run()
	    {
	        boolean found = false;
	        Message msg = new Message();
	        // Results gather in a list of their own, handed to the UI thread with the last message,
	        // so this thread never changes the searchResults that the screen reads.
	        List<String> results = new ArrayList<String>(); 
	        for(int i=0; i<pendingFiles.length; i++)
	          {
		          if(pendingFiles[i] != null && pendingFiles[i] != "")
				    {
           			  // A missing favorites file is not downloaded in mode 1; it is only searched,
           			  // which fails and leaves found false.
           			  if(!FileUtils.fileExists(pendingFiles[i]) && mode != 1)
           			    {
           				  Log.d(logTag,"myRunnable: Start Download: "+baseUrl+FileUtils.baseName(pendingFiles[i]));
           				  if(FileUtils.downloadToFile(baseUrl+FileUtils.baseName(pendingFiles[i]), pendingFiles[i]))
           				    {
           					  Log.d(logTag,"myRunnable: Download complete");
           					  msg.what = 5;
           				    }
           				  else
           				    {
           					  Log.d(logTag,"myRunnable: Download error");
           					  msg.what = 6;
           				    }

           				  // Load mode 11 comes from startDownload and downloads without any
           				  // message.
           				  if(loadMode != 11)
                       messageHandler.sendMessage(msg);
           				    }
           			  if(loadMode != 10 && loadMode != 11)
           			    {
           				  msg = new Message();
           				  // readFile returns true once a file has been read to its end, even with
           				  // no matches, so found means some file could be read, not that something
           				  // matched.
           				  if(readFile(pendingFiles[i], searchText, results, false)) found = true;
                    }
				    } 
		        }

          // With a readable file the message code is the load mode itself, e.g. 14 or 23; with
          // none it is 2. The result list goes along in msg.obj.
          if(loadMode != 10 && loadMode != 11)
            {
              msg = new Message();
              if(found)
                 msg.what = loadMode;
              else 
                 msg.what = 2;
              msg.obj = results;
              messageHandler.sendMessage(msg);
          }
	    }  
    }; 
     
    /** Starts the file search in a new thread. **/

	public void readFileInThread(String pattern, int mode)
	{ 
	   // The mode parameter is the load mode and hides the mode field, read below as this.mode. No
	   // dialog is opened while one is shown, nor for the silent download mode 11.
	   if (progressDialog != null || mode == 11) {}
	   else
		{
		   try {
			   progressDialog = new ProgressDialog(this);
			   // The dialog says a file is loading when the first pending file is missing and the
			   // screen is not in favorites mode 1, because fileLoader downloads it first.
			   if(!FileUtils.fileExists(pendingFiles[0]) && this.mode != 1)
				{
				   progressDialog.setMessage(getString(R.string.loadingFile));
				}
			   else
				{
				   progressDialog.setMessage(getString(R.string.searchingMessage));
				}
			   progressDialog.show();
			   Log.d(logTag, "readFileInThread, progDialog.show()");
			} catch (Exception e) {}
		}
        // The static pattern and load mode must be set before the thread starts, since fileLoader
        // reads them.
        searchText = pattern;
	    loadMode = mode;
	    // Each call starts a new thread; one already running is not stopped, and both may report
	    // to messageHandler.
	    loadingThread = new Thread(fileLoader); 
	    loadingThread.start();
     }
     
    /** Searches a file into the search results. **/

    public boolean searchFile(String fileName, String pattern, boolean firstFile)
    {
         // Adds the matches of one file to searchResults.
         return readFile(fileName, pattern, searchResults, firstFile);
     }
     
     
    /** Read a text file **/

	public boolean readFile(String fileName, String code, List<String> returnList, boolean firstFile)
    {
        // Appends matching lines, trimmed, to returnList and sorts it. Returns true only when the
        // file was opened and read to its end; an empty or null name, a missing file or a read
        // error gives false.
        Log.d(logTag,"readFile: "+fileName+"  Search: "+code);
        BufferedReader buffReader;
        boolean retVal = false;
        if(fileName != null && !fileName.equals(""))
          try 
         	{	
        	  if(firstFile) returnList  = new ArrayList<String>(); 
        	  buffReader = new BufferedReader(new FileReader(fileName));
        	  String record;
              Collator compare = Collator.getInstance(Locale.US);
              compare.setStrength(Collator.PRIMARY);
        	  while ((record = buffReader.readLine()) != null)
        	    {
        		  record = record.trim();
         		  // The "FAV;" prefix makes a favorite's first field read as FAV, which
         		  // parseSearchResult and dialog 15 treat as the favorite mark.
         		  if(fileName.equals(locationFilePath)) record = "FAV;"+record;  // Mark as a favorite
        		  // Matching rules. An empty code takes every line. A single character matches the
        		  // first character of the line. A code containing ';' matches the line prefix,
        		  // e.g. "DE;" or "DE;B". Any other code matches the start of the second field, so
        		  // "Ber" matches "DE;Berlin;...". The Collator at PRIMARY strength ignores case
        		  // and accents. A line shorter than the code is cut at its end and does not match.
        		  if(!record.equals("") 
        		      && (code.length() == 0 
        		          || (code.length() == 1 && compare.compare(record.substring(0,code.length()), code) == 0)
        		          || (code.contains(";") && compare.compare(record.substring(0,Math.min(code.length(), record.length())), code) == 0)
        		          || compare.compare(record.substring(record.indexOf(";")+1, Math.min(record.indexOf(";")+1+code.length(), record.length())), code) == 0))
                  returnList.add(record);
        		  }	
        	  buffReader.close();
        	  retVal = true;
        	  }  
        	catch (FileNotFoundException  e) 
        	  { 
        		e.printStackTrace();
        		Log.d(logTag,"readFile: FileNotFound Exception: "+fileName);
        		return false; 
        	  }
        	catch (IOException e) 
        	  {  
        	    e.printStackTrace();
        	    Log.d(logTag,"readFile: IO Exception");
        	    return false;
        	  }
        	catch (Exception e) 
        	  {  
        	    e.printStackTrace();
        	    Log.d(logTag,"readFile: general Exception");
        	    return false;
        	  }
        // Natural String order, so "FAV;" lines sort among the other uppercase codes; dialog 15
        // renames them to move them up.
        Collections.sort(returnList);	
        Log.d(logTag,"readFile, found: "+returnList.size()); 
        return(retVal);
        }

    /** Reads a file, asking for storage access first where needed. **/

	public void readFileWithAccess(String filePath, String pattern, int load_mode) {
		// Reading through readFileWithAccess always narrows pendingFiles to this single path. From
		// Android 10, when StorageUtil.getFileAccess returns 2, the search is parked in
		// pendingTarget and pendingMode and a dialog asks for access; onActivityResult resumes it.
		// Otherwise the thread starts at once.
		pendingFiles = new String[1];
        pendingFiles[0] = filePath;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q 
         && StorageUtil.getFileAccess(this, filePath) == 2) {
            Log.d(logTag,"readFileInThread : "+ filePath);
            Uri uri = StorageUtil.getAccessUri(this, 102);
            pendingTarget = pattern;
            pendingMode = load_mode;
            int access_request = 101;
            // The favorites file returns as request 100, whose result also decides which favorites
            // path is used; other files return as 101.
            if(filePath.endsWith("location.txt")) access_request = 100;
			LanguageWarningDialog.showUriDialog(this,R.string.dialogFormat, uri, FileUtils.fileNameOf(filePath), access_request);
		}
		else
		{
			readFileInThread(pattern, load_mode);
		}
	}

    /**
     * An empty pattern with load mode 11 downloads the file in the background without a progress
     * dialog or messages.
     */
    protected void startDownload(String filePath) {
        Log.d(logTag, "LocInpCl.startDownload: " + filePath);
        readFileWithAccess(filePath, "", 11);
    }

    /** Callback Methodes **/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each access request re-enters readFileWithAccess with the parked pattern and load mode.
        // Request 100 resolves the favorites path from the returned URI, a local path when the
        // current path is the public copy, and falls back to the public copy on cancel. Requests
        // 101 and 102 keep the granted permission before reading, and 103 merges the favorites
        // with the chosen file.
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {

            case 100:  // Location file
                if (resultCode == RESULT_OK) {
                    Log.d(logTag, "onActivityResult Loc: "+ locationFilePath);
                    if(locationFilePath.equals(externalLocationFile))
                        locationFilePath = StorageUtil.getLocalPath(this, intent.getData());
                    else
                        locationFilePath = StorageUtil.getDocumentPath(this, intent.getData());
                }
                else {
                    locationFilePath = externalLocationFile;
                    Log.d(logTag, "onActivityResult false Loc: "+ locationFilePath);
                }
                Log.d(logTag, "onActivityResult Loc. FileAccess: "+StorageUtil.getFileAccess(this,locationFilePath));
                readFileWithAccess(locationFilePath, pendingTarget, pendingMode);
                break;
            case 101:   // other data file
                if (resultCode == RESULT_OK) {
                    StorageUtil.takePersistablePermission(getApplication(), intent);
                    readFileWithAccess(StorageUtil.getDocumentPath(this, intent.getData()), pendingTarget, pendingMode);
                }
                break;
            case 102:    // data files for Android 10
                if (resultCode == RESULT_OK) {
                    StorageUtil.takePersistablePermission(this, intent);
                    readFileWithAccess(pendingFiles[0], pendingTarget, pendingMode);
                }
                break;
            case 103: // Sync Location File 
                if (resultCode == RESULT_OK) {
                    Log.d(logTag,"onActivityResult: Sync "+intent.getData().getPath());
                    mergeFavorites(intent.getData());
                }
                break;
        }  
    }

    /**
     * Sets the theme before super.onCreate, then chooses the paths, writes the default favorites,
     * builds the views, takes the location from the intent and restores mode, spinner positions
     * and fields from the bundle or, on a fresh start, from preferences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		Intent intent = getIntent();
	    // A "theme" extra wins; without it Holo is used below Lollipop and Material from Lollipop
	    // on.
	    setTheme(intent.getIntExtra("theme", Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo : 
			android.R.style.Theme_Material));		

        super.onCreate(savedInstanceState);
		// Paths must be chosen before writeDefaultFile, which tests and writes locationFilePath.
		initPaths(this);
		writeDefaultFile();

        // World cities come from the storage path, or from the public folder when external storage
        // is off or when the favorites file is missing but a public world cities copy exists.
        worldCitiesPath = SystemUtils.storagePath+worldCitiesFileName;
        if(!useExternalStorage || (!FileUtils.fileExists(locationFilePath)
                              && FileUtils.fileExists(StorageUtil.getPublicFolder(this)+"/"+worldCitiesFileName)))
            worldCitiesPath = StorageUtil.getPublicFolder(this)+"/"+worldCitiesFileName;
        
        Log.d(logTag,"LocInpClass.onCreate: locationFileName = " + locationFilePath);

        initViews();

		if (!activityTitle.equals("")) {
		  setTitle(activityTitle);
        }

		if(PermissionUtils.hasCoarseLocationPermission(this)) {
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            // Missing extras give 0.0 coordinates and null names; any exception here leaves
            // currentLocation as it was and is only logged.
            currentLocation = readLocationIntent(getIntent());
            useLastPosition = getIntent().getBooleanExtra("USE_GPS",useLastPosition);
            Log.d(logTag," Coord from Intent: "+ String.format("%.3f deg %.3f deg useLastPos: "+useLastPosition,
                                                                currentLocation.getLatitude(),currentLocation.getLongitude()));
        }
        catch(Exception e) { Log.d(logTag,"Intent Error "); }
        // A location from the intent is shown and, when named, fills the search box; without one a
        // fresh GeoCoordinate is used.
        if(currentLocation != null) {
            resultView.setText(currentLabelPrefix+formatLocation(currentLocation.getLatitude(),currentLocation.getLongitude(),
                currentLocation.getName())+resultSuffix);
            if(currentLocation.getName() != "") 
                searchBox.setText(currentLocation.getFullName());
            altitudeBox.setText(String.format(displayLocale,"%.0f",currentLocation.getAltitudeOrZero()));
        } else {
            currentLocation = new GeoCoordinate();
        }
        fillFields(currentLocation);
        // The watchers are added after the initial fill, so those setText calls do not reach
        // afterTextChanged.
        searchBox.addTextChangedListener(this);
        latitudeBox.addTextChangedListener(this);
        longitudeBox.addTextChangedListener(this);
        altitudeBox.addTextChangedListener(this);

        // The geocoded name and save check come back before buildModeSpinner; on a fresh start the
        // name is empty.
        if (savedInstanceState != null) {
			geocodedName = savedInstanceState.getString("locName");
			saveCheckBox.setChecked(savedInstanceState.getBoolean("saveChk"));
            updateCurrentLocationView();
        } else geocodedName = "";
		buildModeSpinner();
 
        // Indexes are restored before setMode, which rebuilds the spinners from them and restores
        // their positions.
        if (savedInstanceState != null) {
            subModeIndex = savedInstanceState.getInt("loc_spinMode2");
            subSubModeIndex = savedInstanceState.getInt("loc_spinMode3");
            resultIndex = savedInstanceState.getInt("loc_spinMode4");
            setMode(savedInstanceState.getInt("loc_mode"));
            searchBox.setText(savedInstanceState.getString("loc_searchBox"));
            latitudeBox.setText(savedInstanceState.getString("loc_editLat"));
            longitudeBox.setText(savedInstanceState.getString("loc_editLon"));
            altitudeBox.setText(savedInstanceState.getString("loc_editAlt"));
            // The saved result list replaces searchResults so restored positions point into the
            // same lines.
            searchResults = savedInstanceState.getStringArrayList("loc_searchResult");
            resultView.setText(savedInstanceState.getString("searchResultView"));

            Log.d(logTag, "Init finished, mode: "+ mode+ " si. saved: " + savedInstanceState.getInt("loc_mode",0)
					                           +" ListLen: " + searchResults.size());
        } 
        else {
			// When the caller asked for the device position (USE_GPS), any stored mode is ignored
			// and mode 0 is used.
			if(useLastPosition) {
			  setMode(0);
			} else {
			  // Preferences are written by saveState in onPause; each value falls back to the
			  // current field when absent.
			  SharedPreferences prefs = getSharedPreferences(preferencesName, MODE_PRIVATE);
			  subModeIndex = prefs.getInt("loc_spinMode2", subModeIndex);
			  subSubModeIndex = prefs.getInt("loc_spinMode3", subSubModeIndex);
			  resultIndex = prefs.getInt("loc_spinMode4", resultIndex);
              Log.d(logTag, "Location_Input_Class onCreate, Settings, Mode: " + prefs.getInt("loc_mode", -99));

			  setMode(prefs.getInt("loc_mode", mode));
              if(currentLocation != null) {
                  searchBox.setText(prefs.getString("loc_searchBox", ""));
                  latitudeBox.setText(prefs.getString("loc_editLat", AstronomyMath.formatDegrees(currentLocation.getLatitude(), coordFormat)));
                  longitudeBox.setText(prefs.getString("loc_editLon", AstronomyMath.formatDegrees(currentLocation.getLongitude(), coordFormat)));
                  // Without altitude support the altitude box is reset to 0 rather than restored.
                  if(altitudeEnabled) {
                    altitudeBox.setText(prefs.getString("loc_editAlt", "0"));
                  } else {
                    altitudeBox.setText("0");
                  }
              }
              Log.d(logTag, "Init finished, mode: "+ mode+ " pr. saved: " + prefs.getInt("loc_mode",-1)+" 4 sel:"+resultIndex);
			  }
		}
        // Searching files needs the favorites file, so the button is hidden when it is absent.
        File file = new File(locationFilePath);
        if(!file.exists()) {
           searchFileButton.setVisibility(View.GONE);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
        SystemUtils.applyDefaultActionBarStyle(this);
    }

    /**
     * Builds three dialogs: 20 asks whether to switch to a mode whose data file must be
     * downloaded, 15 lists the matches of a free text search, and 2 lets the user delete
     * favorites. Callers use removeDialog before showDialog so each build reads current data.
     */
    @Override
    public Dialog onCreateDialog(int id)
    {
        if (id == 20)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.modeSwitchQuestion), dialogMessage)).setCancelable(false)
                .setPositiveButton(R.string.okLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // setMode had set mode back to previousMode; applying requestedMode again
                        // makes previousMode equal to the new mode, so the missing-file check is
                        // passed and initSpinners starts the download.
                        mode = requestedMode;
                        setMode(mode);
                    }
                }).setNegativeButton(R.string.noLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // "No" puts the mode spinner back on the previous mode (one ahead, as in setMode).
                        modeSpinner.setSelection(modeToSpinnerIndex[previousMode] + 1);
                    }
                });
            return builder.create();
        }
        if (id == 15)
        {
            // Favorites are sorted to the top of the list
            for (int i = 0; i < searchResults.size(); i++) {
                // "FAV;Home;..." becomes "*AV;Home;...". '*' sorts before letters and digits, so
                // favorites come first after sorting, and parseSearchResult still knows them by
                // the leading "*".
                if (searchResults.get(i).startsWith("FAV"))
                    searchResults.set(i, "*" + searchResults.get(i).substring(1));
            }
            Collections.sort(searchResults);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            ArrayAdapter<String> resultAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            for (int i = 0; i < searchResults.size(); i++) {
                try {
                    String loc_line = searchResults.get(i);
                    if (!loc_line.equals("") && loc_line.contains(";")) {
                        boolean isFavorite = loc_line.startsWith("*");
                        String country = loc_line.substring(0, loc_line.indexOf(";"));
                        String rest = loc_line.substring(loc_line.indexOf(";") + 1);
                        String name = rest.substring(0, rest.indexOf(";"));
                        // Favorites show as "* Name", other places as "   Name, CC" with the
                        // line's first field.
                        resultAdapter.add(isFavorite ? "* " + name : "   " + name + ", " + country);
                    }
                } catch (Exception e) {
                    Log.d(logTag, "Error SearchResult: " + searchResults.get(i));
                    // Dropped, so the dialog's positions keep matching searchResults.
                    searchResults.remove(i--);
                }
            }
            builder.setTitle(R.string.searchResultsTitle).setAdapter(resultAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // After the cleanup above, the dialog's position maps straight to
                    // searchResults.
                    GeoCoordinate coord = parseSearchResult(which);
                    Log.d(logTag, "Selected " + coord.isValid() + ":  " + coord.name);
                    if (coord.isValid()) {
                        currentLocation = coord;
                        showCurrentLocation("");
                    }
                }
            });
            return builder.create();
        }
        if (id == 2)
        {
            final List<String> favList = new ArrayList<String>();
            // Lines come back with the "FAV;" prefix. keptFavorites starts with every line, and
            // checking an entry marks its line (favLines, in the order of favNames) for deletion.
            readFile(locationFilePath, "", favList, false);
            // favNames and favLines are parallel: index i of the dialog refers to favLines[i].
            final ArrayList<String> favNames = new ArrayList<String>();
            final ArrayList<String> favLines = new ArrayList<String>();
            final ArrayList<String> keptFavorites = new ArrayList<String>(favList);
            for (int i = 0; i < favList.size(); i++) {
                try {
                    String loc_line = favList.get(i);
                    if (!loc_line.equals("") && loc_line.contains(";")) {
                        String rest = loc_line.substring(loc_line.indexOf(";") + 1);
                        favNames.add(rest.substring(0, rest.indexOf(";")));
                        favLines.add(favList.get(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(logTag, "  favList: " + favList.size() + " favs " + favNames.size());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.deleteFavoritesTitle)).setCancelable(true)
                .setMultiChoiceItems(favNames.toArray(new String[favNames.size()]), null,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            if (isChecked) {
                                keptFavorites.remove(favLines.get(which));
                                Log.d(logTag, "delete, Sum:" + keptFavorites.size() + ": " + which + "  " + favLines.get(which));
                            } else if (!keptFavorites.contains(favLines.get(which))) {
                                keptFavorites.add(favLines.get(which));
                                Log.d(logTag, "add, Sum:" + keptFavorites.size() + ": " + favLines.get(which));
                            }
                        }
                    }).setPositiveButton(R.string.okLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The file is rewritten only when the number kept differs, i.e. some
                            // entry stays checked. Lines lose their 4-character "FAV;" prefix and
                            // end in "\r\n"; in mode 1 setMode reloads the list.
                            if (keptFavorites.size() != favList.size()) {
                                FileUtils.deleteFile(locationFilePath);
                                try {
                                    File file = new File(locationFilePath);
                                    FileOutputStream outStream = new FileOutputStream(file);
                                    OutputStreamWriter writer = new OutputStreamWriter(outStream);
                                    // strip the "FAV;" marker
                                    for (int i = 0; i < keptFavorites.size(); i++)
                                        writer.write(keptFavorites.get(i).substring(4) + "\r\n");
                                    writer.flush();
                                    writer.close();
                                    Toast.makeText(getApplicationContext(),
                                        favList.size() - keptFavorites.size() + getString(R.string.entriesDeletedText), Toast.LENGTH_SHORT).show();
                                    // Reopening mode 1 reads the shortened file into the result
                                    // spinner.
                                    if (mode == 1) setMode(1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            return builder.create();
        }
        return null;
    }

    @Override
    protected void onDestroy()
    {
        // activityTitle is static, so it is cleared here and a later start shows the default title
        // unless a title is set again.
        activityTitle = "";
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Updates stop while paused, and saveState records mode, spinner positions and fields for
        // the next onCreate.
        if (locationManager != null)
            locationManager.removeUpdates(this);
        saveState();
    }

    @Override
    @SuppressLint("MissingPermission")
    protected void onResume()
    {
        // Updates use the best enabled provider for fine accuracy, with at least minTimeMs between
        // fixes and minDistanceM of movement. The geocode throttle is reset, and the last known
        // fix is processed at once so the view is not empty until the first update.
        super.onResume();
        // The permission may have been granted in the settings since onCreate.
        if (PermissionUtils.hasCoarseLocationPermission(this))
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (PermissionUtils.hasCoarseLocationPermission(this) && locationManager != null) {
            try {
                locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                locationManager.requestLocationUpdates(locationManager.getBestProvider(locationCriteria, true),
                                                       minTimeMs, minDistanceM, this);
            } catch(Exception e) { }
        }
        refreshCount = 0;
        updateIntervalMillis = 10000;
        if (PermissionUtils.hasCoarseLocationPermission(this))
            requestLastLocation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Keys match those of saveState, but here the spinner positions are stored as they stand,
        // whatever the spinner's visibility.
        outState.putInt("loc_mode", mode);
        outState.putInt("loc_spinMode2", subModeSpinner.getSelectedItemPosition());
        outState.putInt("loc_spinMode3", subSubModeSpinner.getSelectedItemPosition());
        outState.putInt("loc_spinMode4", resultSpinner.getSelectedItemPosition());
        outState.putString("loc_searchBox", searchBox.getText().toString());
        outState.putString("loc_editLat", latitudeBox.getText().toString());
        outState.putString("loc_editLon", longitudeBox.getText().toString());
        outState.putString("loc_editAlt", altitudeBox.getText().toString());
        outState.putString("locName", geocodedName);
        outState.putBoolean("saveChk", saveCheckBox.isChecked());
        // The list is stored with the text of the result view, so a restored result position
        // points into the same lines.
        if (searchResults != null) {
            outState.putStringArrayList("loc_searchResult", (ArrayList<String>) searchResults);
            outState.putString("searchResultView", resultView.getText().toString());
        }
    }

    /**
     * Switches to a mode: records the previous and requested mode, puts the mode spinner on the
     * matching position, shows the favorites buttons only for mode 1 with an existing file, and
     * sets up the fields and spinners for the new mode. World city modes with a missing file
     * revert and ask through dialog 20.
     */
    public void setMode(int new_mode) {
        previousMode = mode;
        requestedMode = new_mode;
        resultSpinner.callOnClick();
    	mode = new_mode;
        useLastPosition = new_mode == 0;
        Log.d(logTag, "Location_Input_Class.setMode "+new_mode);
        int selectedPosition = modeSpinner.getSelectedItemPosition();
        int inc_mode = modeToSpinnerIndex[new_mode];
        // setSelection runs only when the position differs, avoiding a repeated selection event.
        // Mode 10 sits at modeIds index 2, so its position is 3.
        if(selectedPosition != inc_mode + 1) {
            modeSpinner.setSelection(inc_mode + 1);
        }
        if(new_mode == 1 && FileUtils.fileExists(locationFilePath)) {
            viewFileButton.setVisibility(View.VISIBLE);
            favoritesButton.setVisibility(View.VISIBLE);
        } else {
            viewFileButton.setVisibility(View.GONE);
            favoritesButton.setVisibility(View.GONE);
        }
	    switch (new_mode)
			{
				case 0:
					useLastPosition = true;
					hideSearchResults();
					searchBox.setText(currentLocation.getName());
					subModeSpinner.setVisibility(View.GONE);
					subSubModeSpinner.setVisibility(View.GONE);
					resultSpinner.setVisibility(View.GONE);
					break;
				case 8:
                    Log.d(logTag, String.format("CoordBuff: %s, %7.3f %7.3f", currentLocation.getName(),currentLocation.getLatitude(),currentLocation.getLongitude()));
					hideSearchResults();
					searchBox.setText(currentLocation.getName());
					subModeSpinner.setVisibility(View.GONE);
					subSubModeSpinner.setVisibility(View.GONE);
		            resultSpinner.setVisibility(View.GONE);
                    break;
				case 1:
                    // The favorites file becomes the single pending file for the read below.
                    pendingFiles = new String[1];
                    pendingFiles[0] = locationFilePath;
					hideSearchResults();
					subModeSpinner.setVisibility(View.GONE);
					subSubModeSpinner.setVisibility(View.GONE);
		            resultSpinner.setVisibility(View.VISIBLE);
                    resultSpinner.setPromptId(R.string.fileLabel);
                    // A background read with load mode 14 starts, and the spinner is filled at
                    // once from the current searchResults; messageHandler rebuilds it when the
                    // read finishes.
                    if(resultIndex < 0 || searchResults != null)
                        readFileWithAccess(locationFilePath, "", 14);
                    buildResultSpinner(resultSpinner, resultIndex);
                    break;
				case 9:
		          	showSearchMode();
                    resultIndex = -1;
					break;
				case 6:
		          	showSearchMode();
                    resultIndex = -1;
					break;

				case 10:
				case 11:
				case 12:
                    // With the world cities file missing, the mode goes back and dialog 20 asks to
                    // proceed. The check is skipped when previousMode already equals the new mode,
                    // as on the dialog's yes path.
                    if(!FileUtils.fileExists(worldCitiesPath) && previousMode != new_mode) {
                      mode = previousMode;
                      dialogMessage = getString(R.string.modeSwitchMessage);
                      removeDialog(20);
                      showDialog(20);
                      break;
                    }
                    // The world cities file becomes the single file that initSpinners downloads
                    // and the sub spinner searches.
                    pendingFiles = new String[1];
                    pendingFiles[0] = worldCitiesPath;
                    subModeSpinner.setPromptId(R.string.subPrompt);
                    initSpinners();
					break;
			}
      Log.d(logTag, "Spinner setMode finished, mode: "+ new_mode);
	}

    /**
     * Shows the search box, result text and both search buttons and hides all spinners;
     * updateVisibility runs first and the box is made visible after it.
     */
    protected void showSearchMode() {
       subModeSpinner.setVisibility(View.GONE);
       subSubModeSpinner.setVisibility(View.GONE);
       resultSpinner.setVisibility(View.GONE);
       resultView.setVisibility(View.VISIBLE);
       resultView.setText("");
       geocodeButton.setVisibility(View.VISIBLE);
       searchFileButton.setVisibility(View.VISIBLE);
       updateVisibility();
       searchBox.setVisibility(View.VISIBLE);
       clearIcon.setVisibility(View.VISIBLE);
       searchLabelView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the result text and search buttons; the label and clear icon follow the search box as
     * updateVisibility left it.
     */
    protected void hideSearchResults() {
       resultView.setVisibility(View.GONE);
       geocodeButton.setVisibility(View.GONE);
       searchFileButton.setVisibility(View.GONE);
       updateVisibility();
       searchLabelView.setVisibility(searchBox.getVisibility());
       clearIcon.setVisibility(searchBox.getVisibility());
    }

    /**
     * The name box and coordinate fields show only in mode 8, the current location text only in
     * mode 0, and altitude only when altitudeEnabled.
     */
    protected void updateVisibility() {
       searchBox.setVisibility(mode == 8 ? View.VISIBLE : View.GONE);
       clearIcon.setVisibility(searchBox.getVisibility());
       searchLabelView.setVisibility(searchBox.getVisibility());
       currentLocationView.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
       latitudeBox.setVisibility(mode == 8 ? View.VISIBLE : View.GONE);
       // Entering mode 8 copies the current location into the coordinate fields, which the text
       // watchers then read.
       if(currentLocation != null && mode == 8) fillFields(currentLocation);
       longitudeBox.setVisibility(latitudeBox.getVisibility());
       latitudeLabelView.setVisibility(latitudeBox.getVisibility());
       longitudeLabelView.setVisibility(latitudeBox.getVisibility());
       if(altitudeEnabled) {
         altitudeBox.setVisibility(latitudeBox.getVisibility());
         altitudeLabelView.setVisibility(latitudeBox.getVisibility());
       } else {
         altitudeBox.setVisibility(View.GONE);
         altitudeLabelView.setVisibility(View.GONE);
       }
    }

    /**
     * Prepares the code spinner chain for a data file mode: empties and disables the result
     * spinner, starts a download when the file is missing, builds the sub spinner and, from stored
     * indexes, the letter spinner and a search that repeats the last result list.
     */
    protected void initSpinners() {
             hideSearchResults();
             subSubModeSpinner.setVisibility(View.GONE);
             clearSpinner(resultSpinner);
             resultSpinner.setVisibility(View.VISIBLE);
             resultSpinner.setEnabled(false);
             resultSpinner.setPromptId(R.string.resultPrompt);
             // Downloading here does not wait; the searches started below read a file that may
             // still be downloading.
             if(!FileUtils.fileExists(pendingFiles[0]))
               {
                 startDownload(pendingFiles[0]);
                 Log.d(logTag, "initSpinner2_4 start Downloading "+pendingFiles[0]);
               }
             // Modes 4 and 5 use letters for the first level, searched by the letter alone.
             if(mode == 4 || mode == 5) {
               subSubModeSpinner.setVisibility(View.GONE);
               buildLetterSpinner(subModeSpinner, subModeIndex);
               if(resultIndex > 0 && subModeIndex >= 0) readFileInThread(subModeSpinner.getItemAtPosition(subModeIndex).toString(), 14);
             } else {
                 buildSubSpinner(subModeSpinner, subModeIndex);
                 // A stored letter position above 0 rebuilds the letter level; a result search
                 // repeats only when a result position above 0 was stored.
                 if(subSubModeIndex > 0)
                 {
                    buildLetterSpinner(subSubModeSpinner, subSubModeIndex);
                    if(resultIndex > 0)
                       readFileInThread(extractCode((String) subModeSpinner.getSelectedItem())
                           + ";" + subSubModeSpinner.getItemAtPosition(subSubModeIndex).toString(), 14);
                 } else if(resultIndex > 0) {
                    // Without a letter level, the code alone is searched, e.g. "DE;".
                    subSubModeSpinner.setVisibility(View.GONE);
                    readFileInThread(extractCode((String) subModeSpinner.getSelectedItem())+";", 14);
                 }
          }

    }


	/**
	 * Runs in onCreate after initPaths, so locationFilePath is already chosen.
	 */
	public void writeDefaultFile()
	{
		String defaultContent = getString(R.string.defaultContent).trim();
		// The default content is written only when it is not empty and no favorites file exists
		// yet. It ends in a line break, so a favorite appended later starts its own line.
		if(!defaultContent.equals("") && !FileUtils.fileExists(locationFilePath))
		    {
            FileUtils.writeFile(defaultContent + "\r\n", locationFilePath);
		    }	
	}

    /**
     * Finds the views, caches the text resources, and attaches the same touch, key and selection
     * listeners to all four spinners.
     */
    public void initViews()
	{
		setContentView(layoutId);
		searchLabelView = (TextView) findViewById(R.id.searchLabel);
		searchBox = (EditText) findViewById(R.id.searchBox);
		latitudeBox = (EditText) findViewById(R.id.latitudeBox);
		longitudeBox = (EditText) findViewById(R.id.longitudeBox);
		altitudeBox = (EditText) findViewById(R.id.altitudeBox);
		saveCheckBox = (CheckBox) findViewById(R.id.saveCheckBox);
		currentLocationView = (TextView) findViewById(R.id.currentLocationView);
		resultView = (TextView) findViewById(R.id.resultView);
		latitudeLabelView = (TextView) findViewById(R.id.latitudeLabel);
		longitudeLabelView = (TextView) findViewById(R.id.longitudeLabel);
		altitudeLabelView = (TextView) findViewById(R.id.altitudeLabel);
		geocodeButton = (Button) findViewById(R.id.geocodeButton);
		searchFileButton = (Button) findViewById(R.id.searchFileButton);
		viewFileButton = (Button) findViewById(R.id.viewFileButton);
		favoritesButton = (Button) findViewById(R.id.favoritesButton);
		okButton = (Button) findViewById(R.id.okButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);

		clearIcon = (ImageView) findViewById(R.id.clearIcon);

        currentLabelPrefix = getString(R.string.currentLabel);
        resultSuffix = getString(R.string.resultSuffix);
        resultPrefix = getString(R.string.resultPrefix);
        searchingText = getString(R.string.searchingText);
        failureText = getString(R.string.failureText);
        longitudeLabel = getString(R.string.longitudeLabel);
        latitudeLabel = getString(R.string.latitudeLabel);

       noLocationText = getString(R.string.noLocationText);
       // Without permission the no-location text also explains how to grant it.
       if(!PermissionUtils.hasCoarseLocationPermission(this))
		   noLocationText += getString(R.string.permissionHint)+" "+getString(R.string.permissionSettingsHint);
       currentLocationView.setText(noLocationText);
       accuracyLabel = getString(R.string.accuracyLabel);
       networkProviderLabel = getString(R.string.networkProviderLabel);
       gpsProviderLabel = getString(R.string.gpsProviderLabel);

		// Blocked before the listeners are attached, so selection events fired while the layout
		// settles are ignored until the first touch.
		spinnerBlocked = true;
		modeSpinner = (Spinner)findViewById(R.id.modeSpinner);
		modeSpinner.setOnTouchListener(spinnerTouchListener);
		modeSpinner.setOnKeyListener(spinnerKeyListener);
		modeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
		
		subModeSpinner = (Spinner)findViewById(R.id.subModeSpinner);
		subModeSpinner.setOnTouchListener(spinnerTouchListener);
		subModeSpinner.setOnKeyListener(spinnerKeyListener);
		subModeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
		
		subSubModeSpinner = (Spinner)findViewById(R.id.subSubModeSpinner);
		subSubModeSpinner.setOnTouchListener(spinnerTouchListener);
		subSubModeSpinner.setOnKeyListener(spinnerKeyListener);
		subSubModeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
		
		resultSpinner = (Spinner)findViewById(R.id.resultSpinner);
		resultSpinner.setOnTouchListener(spinnerTouchListener);
		resultSpinner.setOnKeyListener(spinnerKeyListener);
		resultSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
     }

	/**
	 * Menu items appear only while the favorites file exists: 1 edits it, 2 deletes entries, 3
	 * syncs. hasSyncableFile also sets syncFilePath, which startSync reads.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(new File(locationFilePath).exists()) {
			menu.clear();
			menu.add(0, 1, 0, R.string.editFileMenu);
			menu.getItem(menu.size() - 1).setIcon(android.R.drawable.ic_menu_edit);
			menu.add(0, 2, 0, R.string.deleteEntriesMenu);
			menu.getItem(menu.size() - 1).setIcon(android.R.drawable.ic_delete);
			if(hasSyncableFile()) {
				menu.add(0, 3, 0, R.string.syncMenu);
				menu.getItem(menu.size() - 1).setIcon(android.R.drawable.ic_popup_sync);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
	    {
				
			// The file opens in the Text_Edit activity, which receives its path in the "fileName"
			// extra.
			case 1: 
			    if(FileUtils.fileExists(locationFilePath)) 
			       {
				    Intent viewFile = new Intent(this, Text_Edit.class);
				    viewFile.putExtra("fileName", locationFilePath);
				    startActivity(viewFile);
			       }    
				    else 
				       {
				         Toast.makeText(this, getString(R.string.fileNotFoundMessage)+"\n"+locationFilePath, Toast.LENGTH_LONG).show();
				       }
				return true;

			// Same dialog as the favorites button.
			case 2: // Open Dialog to select entries to delete			
				removeDialog(2);
				showDialog(2);
				return true;

			case 3: // Sync Location File 			
				startSync();
				return true;

	   }	
     return false;
   }


    /**
     * With StorageUtil.getFileAccess returning 3 the merge runs at once; otherwise an access
     * dialog opens and the merge follows in onActivityResult under request 103.
     */
    public void startSync() {
       if (StorageUtil.getFileAccess(this, syncFilePath) == 3)  
         { mergeFavorites(Uri.fromFile(new File(syncFilePath))); }
       else {
		  StorageUtil.showAccessDialog(this, getString(R.string.syncTitle), String.format(getString(R.string.dialogFormat), SystemUtils.getAppLabel(this), syncFilePath, FileUtils.fileNameOf(syncFilePath)), 
             Uri.fromFile(new File(syncFilePath)), 103);
        }
    }

    /**
     * Merges the favorites file with the external copy and writes the result to both. The texts
     * are joined external first, blank lines dropped, each line stripped of stray line breaks, and
     * duplicates removed.
     */
    public void mergeFavorites(Uri treeUri) {
      // A line break after each ";null" splits records that were glued together, since records
      // appended by appendLocationRecord end in the tag "null".
      String extern = StorageUtil.readText(this, treeUri).replaceAll(";null",";null\r\n");
      Log.d(logTag,"************  public: "+treeUri.getPath()+"\n"+extern);
      Log.d(logTag,"              Entries: "+extern.split("\n").length);
      String intern = FileUtils.readFile(locationFilePath).replaceAll(";null",";null\r\n");
      intern = intern.replaceAll("\n\n","\n");
      Log.d(logTag,"************  private: "+locationFilePath+"\n"+intern);
      Log.d(logTag,"              Entries: "+intern.split("\n").length);
      // The external lines come first, so for a line present in both, the occurrence from this
      // device's file is the one kept.
      intern = extern+"\r\n"+intern;
      String bigString = intern;
      // Repeated until no double break is left, since one replaceAll pass can leave new pairs from
      // runs of three or more.
      while (bigString.contains("\r\n\r\n")) {
            bigString = bigString.replaceAll("\r\n\r\n","\r\n");
      }
      String[] allLines = bigString.split("\r\n");
      for (int i = 0; i < allLines.length; i++) {
            // Removes single "\r" or "\n" characters left inside a line, so equal records compare
            // equal.
            allLines[i] = allLines[i].replaceAll("\r","").replaceAll("\n","");
      }
      bigString = "";
      int i;
      // keep only the last occurrence of each line
      for (i = 0; i < allLines.length; ++i) {
            int j;
            boolean unique = true;
            for (j = i + 1; j < allLines.length; ++j) {
               if (allLines[i].equals(allLines[j]))
                  unique = false;
             }
            // A line is kept when no equal line follows it, e.g. lines A, B, A give B, A; blank
            // lines are dropped. The check compares every pair, so time grows with the square of
            // the line count.
            if(unique && !allLines[i].trim().equals("")) {
                bigString += allLines[i]+"\r\n";
                Log.d(logTag, "Add Fav "+i+": >" + allLines[i] + "< \\r: " + allLines[i].endsWith("\r") + " \\n: " + allLines[i].endsWith("\n"));
             }
        }
      Log.d(logTag, "************   Common: \n" + bigString);
      Log.d(logTag, "Common file, Entries: "+bigString.split("\n").length);
      // Written to the private file first, then to the external one through its URI; each result
      // is only logged.
      Boolean res = FileUtils.writeFile(bigString, locationFilePath);
      Log.d(logTag, "writing Common file, SysUtils "+res);
	  res = StorageUtil.writeText(this, bigString, treeUri);
      Log.d(logTag, "writing Common file, Saf      "+res);
     }

    /*  TextWatcher interface, called by any text field change. */

    public void afterTextChanged(Editable edit)
    {
		// In mode 8 each edit rebuilds currentLocation from the latitude, longitude and altitude
		// fields and the name box and shows it; other modes ignore edits.
		if(mode == 8) {
 			       currentLocation = new GeoCoordinate( parseCoordinate(latitudeBox), parseCoordinate(longitudeBox),
             parseCoordinate(altitudeBox), searchBox.getText().toString());
                   resultView.setText(formatLocation(currentLocation.getLatitude(), currentLocation.getLongitude(),
          			 		   currentLocation.getName()));
		   
		}
    }
	
	public void beforeTextChanged(CharSequence s, int start,int count, int after)
	{
	}
	
	public void onTextChanged(CharSequence s, int start,int before, int count)
	{
	}

     
  /**  LocationListener interface methode...  **/
    /* Methods, called by Listener process */

	@Override
	public void onLocationChanged(Location location)
    {
        // Each new fix goes through processLocation, which updates the display and may start
        // reverse geocoding.
        Log.d(logTag, String.format(Locale.US, "Loc_I_C onLocationChanged: %s +%7.4f deg %7.4f deg", location.getProvider(),
        location.getLatitude(),location.getLongitude()));
        processLocation(location);
	}
	
	@Override
	@SuppressLint("MissingPermission")
	public void onProviderDisabled(String provider)
	{
	   // Requests updates again with coarse accuracy, so a less precise provider that is still
	   // enabled may be chosen; failures are ignored.
	   Log.d(logTag, "Loc_I_C onProviderDisabled: "+provider);
	   try {
	        locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            locationManager.requestLocationUpdates(locationManager.getBestProvider(locationCriteria, true), 
                                                   minTimeMs, minDistanceM, this);
	      } catch(Exception e) { }

	}
	
	@Override
	@SuppressLint("MissingPermission")
	public void onProviderEnabled(String provider)
	{
	   // Back to fine accuracy once a provider comes on.
	   Log.d(logTag, "Loc_I_C onProviderEnabled: "+provider);
	   try {
	        locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            locationManager.requestLocationUpdates(locationManager.getBestProvider(locationCriteria, true), 
                                                   minTimeMs, minDistanceM, this);
	      } catch(Exception e) { }
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
	
  /**
   * Chooses the storage path once, then the favorites path: the storage path's location.txt when
   * the current path has no file, and the public folder's copy when external storage is off or the
   * local file is missing while the public one exists.
   */
  public static void initPaths(Context context)  {
    if(!SystemUtils.pathChecked)
      SystemUtils.chooseStoragePath(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    if (!FileUtils.fileExists(locationFilePath)) 
			locationFilePath = SystemUtils.storagePath + "location.txt";
    // Always set, since request 100 in onActivityResult compares locationFilePath with it.
    externalLocationFile = StorageUtil.getPublicFolder(context)+"/location.txt";
    if(!useExternalStorage || (!FileUtils.fileExists(locationFilePath)
          && FileUtils.fileExists(externalLocationFile)))
      locationFilePath = externalLocationFile;
  }

  /**  Puts a location into the extras of an intent. **/

  public static void putLocationExtras(Intent inputIntent, double latitude, double longitude, double altitude
		   ,String name, String description, boolean useGps)
  {
	  // readLocationIntent reads the same keys back; COUNTRY holds the description.
	  inputIntent.putExtra("LAT",latitude);
	  inputIntent.putExtra("LON",longitude);
	  inputIntent.putExtra("ALT",altitude);
	  inputIntent.putExtra("NAME", name);
	  inputIntent.putExtra("COUNTRY", description);
	  inputIntent.putExtra("USE_GPS", useGps);
  }
  	
  /**
   * Passes the fix's own altitude.
   */
  public static void putLocationFromFix(Intent intent, Location lastFix, String name, String description, boolean useGps) {
    putLocationExtras(intent, lastFix.getLatitude(), lastFix.getLongitude(),lastFix.getAltitude(), name, description, useGps);
    }

  /**
   * The GEOCODED extra carries the flagged mark set for names found by geocoding or search.
   */
  public static void putGeocodedLocation(Intent intent, GeoCoordinate loc, boolean useGps) {
    putLocationExtras(intent, loc.location.getLatitude(), loc.location.getLongitude(),loc.location.getAltitude(), loc.name, loc.description,useGps);
    intent.putExtra("GEOCODED", loc.flagged);
    }

  public static void appendLocationRecord(String locationName, double latitude, double longitude, double altitude)
  {
        // Uses Locale.US so decimals use '.', and replaces ';' in the name by ',' so fields still
        // split. Name "Home" at 48.1, 11.5, altitude 520 gives
        // "Home;48.1000000;11.5000000;520;null".
        String record = String.format(Locale.US,"%s;%.7f;%.7f;%.0f;%s",
        locationName.replace(";",","),latitude,longitude,altitude,"null");
        appendLocationLine(record);
  }

  public static String formatLocationRecord(GeoCoordinate loc)
  {
        // Same layout as appendLocationRecord but with the location's own tag and an altitude of
        // zero when it has none.
        return String.format(Locale.US,"%s;%.7f;%.7f;%.0f;%s",
        loc.getName().replace(";",","),loc.getLatitude(),loc.getLongitude(),loc.getAltitudeOrZero(),loc.tag);
  }

  public static void appendLocationLine(String record)
  {
    	FileOutputStream outStream;
      // A null path falls back to location.txt in the storage path; parent folders and the file
      // are created before appending.
      if(locationFilePath == null) locationFilePath = SystemUtils.storagePath+"location.txt";
      File file = new File(locationFilePath);
       if(!file.exists()) 
	      {
	        try {
		   	(new File(FileUtils.parentDir(locationFilePath))).mkdirs();
		   	file.createNewFile();
	      	} catch (IOException e) {
		   	e.printStackTrace();
		      }
	      }
	      try {
	    	 // Opened in append mode, so earlier records stay; each record ends in "\r\n", and the
	    	 // bytes use the platform's default charset.
	    	 outStream = new FileOutputStream(file, true);
       	 String fileString = record+'\r'+'\n';
       	 byte [] byteArray = fileString.getBytes();
	       int len = fileString.getBytes().length;
	       outStream.write(byteArray,0,len);
	       outStream.flush();  
	       outStream.close();
         }
    	  catch (Exception e) 
    	    {  
    		  e.printStackTrace();
    		  Log.d(logTag,"**** "+e.toString());
    		} 
    }

	public String formatLocation(double latitude, double longitude, String locName)
	{
      // A latitude at or below -999.9 gives the no-location text with its line breaks removed.
      // Otherwise the angles are converted from degrees to radians for formatSignedAngle and
      // placed after the name and axis labels.
      if (latitude > -999.9) {
		   return locName + latitudeLabel 
			   + AstronomyMath.formatSignedAngle(Math.toRadians(latitude), coordFormat) 
			       + longitudeLabel 
			           + AstronomyMath.formatSignedAngle(Math.toRadians(longitude), coordFormat);
          } else return noLocationText.replace("\n","");
    }

   public static GeoCoordinate readLocationIntent(Intent intent)
   {
     // Missing coordinates default to 0.0, missing names to null, and GEOCODED to false.
     GeoCoordinate intentCoord = new GeoCoordinate(intent.getDoubleExtra("LAT",0.0), intent.getDoubleExtra("LON",0.0),
		intent.getDoubleExtra("ALT",0.0), intent.getStringExtra("NAME"),intent.getStringExtra("COUNTRY")); 
     intentCoord.flagged = intent.getBooleanExtra("GEOCODED",false);
	 return intentCoord;   
   }
  	
  	protected void updateCurrentLocationView()
  	    {
         // Shows the last fix with the provider label, gps or other, and its accuracy; a geocoded
         // address follows in parentheses on the next line.
         if(lastLocation != null) {
         currentLocationView.setText(formatLocation(lastLocation.getLatitude(), lastLocation.getLongitude(),
  			  (lastLocation.getProvider().equals("gps") ? gpsProviderLabel : networkProviderLabel)
  		    + String.format(AstronomyMath.locale, accuracyLabel, lastLocation.getAccuracy()))+"\n");
  		      if (geocodedName != "") currentLocationView.append("\t\t(" + geocodedName + ")");
  		  } else {
  			  currentLocationView.setText(noLocationText);
  		  }
  		}
  	
  	/**
  	 * Keeps a copy of the fix and starts reverse geocoding when more than updateIntervalMillis
  	 * have passed since the last request. A null fix throws in the copy and is caught, so the view
  	 * is still refreshed with what lastLocation holds.
  	 */
  	protected void processLocation(Location location) {
      try {
        lastLocation = new Location(location);
        Log.d(logTag, "processLocation " + lastLocation.getProvider());
        long nowTime = System.currentTimeMillis();
        if(nowTime - GeocodeTask.lastRequestTime > updateIntervalMillis) 
            {
             refreshCount += 1;
             // Every tenth request adds 5000 ms to the interval while it is under 35000, so counts
             // 10, 20, 30, 40, 50 give 15000 up to 35000 ms.
             if(refreshCount % 10 == 0 && updateIntervalMillis < 35000)
               { updateIntervalMillis += 5000; }
  		      locationResolved = false;
  		      new GeocodeTask(this, lastLocation.getLatitude(), lastLocation.getLongitude(), geocodeHandler);
          	}
  		// The fix replaces currentLocation in mode 0 or while no location is set, with name and
  		// description cleared for the geocoder to fill.
  		if(currentLocation.getLatitude() == -999.9 || mode == 0) {
          currentLocation = new GeoCoordinate(lastLocation); 
  		  currentLocation.name = "";
  		  currentLocation.description = "";
        }
       }
      catch(RuntimeException e) { }
  		updateCurrentLocationView();
  	}

    /**
     * Looks for a favorites copy in three places in order: the public documents folder with the
     * app folder, the documents root, and the default path. The first one StorageUtil rates at 2
     * or more that is not the current file becomes syncFilePath.
     */
    public boolean hasSyncableFile() {
       String file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)+SystemUtils.folderName+FileUtils.fileNameOf(locationFilePath);
       if(StorageUtil.getFileAccess(this, file) >= 2 && !file.equals(locationFilePath))
         {
           Log.d(logTag,"Sychronizable file found "+file);
           syncFilePath = file;
           return true;
       }
       file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) +"/"+ FileUtils.fileNameOf(locationFilePath);
       if(StorageUtil.getFileAccess(this, file) >= 2 && !file.equals(locationFilePath))
         {
           Log.d(logTag,"Sychronizable file found "+file);
           syncFilePath = file;
           return true;
       }
       file = SystemUtils.defaultPath+FileUtils.fileNameOf(locationFilePath);
       if(StorageUtil.getFileAccess(this, file) >= 2 && !file.equals(locationFilePath))
         {
           Log.d(logTag,"Sychronizable file found "+file);
           syncFilePath = file;
           return true;
       }
       Log.d(logTag,"no Sychronizable file found");
       return false;
    }
  	
    /**
     * Strips the plus sign and the degree, minute and second marks and joins a minus to its
     * number, so parseCoordinate can read the text back; e.g. "- 12° 30'" becomes "-12 30".
     */
    protected String formatCoordinate(double degrees) {
          return AstronomyMath.formatDegrees(degrees, coordFormat).replace("+","").trim().replace("- ","-")
             .replace("°","").replace("'","").replace("\"","");
          }

	/**
	 * Shows the current location with the prefix and its name and description; a positive altitude
	 * is appended between the accuracy prefix and suffix strings. The search box gets the
	 * location's name.
	 */
	protected void showCurrentLocation(String prefix) {
			resultView.setVisibility(View.VISIBLE);
            resultView.setText(prefix+formatLocation(currentLocation.getLatitude(),
                                   currentLocation.getLongitude(),
							       currentLocation.getName()+", "+currentLocation.description));
              if (currentLocation.getAltitude() > 0) {
                  resultView.append("  "+String.format(getString(R.string.accuracyPrefix)+" %.0f"+getString(R.string.accuracySuffix), currentLocation.getAltitude()));
              }
   			  resultView.setVisibility(View.VISIBLE);
			  searchBox.setText(currentLocation.getName());
    }

    /**
     * Filling the boxes fires the text watchers, which rebuild currentLocation from them in mode
     * 8.
     */
    protected void fillFields(GeoCoordinate coord) {
               latitudeBox.setText(formatCoordinate(coord.getLatitude()));
               longitudeBox.setText(formatCoordinate(coord.getLongitude()));
               altitudeBox.setText(String.format(displayLocale,"%.0f",currentLocation.getAltitudeOrZero()));
               searchBox.setText(coord.getName());
    }


    @SuppressLint("MissingPermission")
    protected void requestLastLocation() {
        // The best enabled provider for fine accuracy is asked for its last fix; a null fix or a
        // missing location manager ends in the catch or in processLocation's own handling.
        Criteria gpsCriteria = new Criteria();
        gpsCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        Log.d(logTag, "getCurrentLocation "+locationManager.getBestProvider(gpsCriteria, true));
        try {
            lastLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(gpsCriteria, true));
            processLocation(lastLocation);
        } catch(Exception e) {}
    }


    /**
     * Spinner positions are stored only for visible spinners, and for the result spinner only
     * while it is enabled; otherwise -1, so onCreate does not restore stale positions. commit
     * writes synchronously.
     */
    protected void saveState() {
      SharedPreferences prefs = getSharedPreferences(preferencesName, MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("loc_mode", mode);
      if(subModeSpinner.getVisibility() == View.VISIBLE) {
         editor.putInt("loc_spinMode2", subModeSpinner.getSelectedItemPosition());
      } else editor.putInt("loc_spinMode2", -1);
      if(subSubModeSpinner.getVisibility() == View.VISIBLE) {
         editor.putInt("loc_spinMode3", subSubModeSpinner.getSelectedItemPosition());
      } else editor.putInt("loc_spinMode3", -1);
      if(resultSpinner.getVisibility() == View.VISIBLE && resultSpinner.isEnabled()) {
         editor.putInt("loc_spinMode4", resultSpinner.getSelectedItemPosition());
      } else editor.putInt("loc_spinMode4", -1);
      editor.putString("loc_searchBox", searchBox.getText().toString());
      editor.putString("loc_editLat", latitudeBox.getText().toString());
      editor.putString("loc_editLon", longitudeBox.getText().toString());
      if(altitudeEnabled) editor.putString("loc_editAlt", altitudeBox.getText().toString());
      else editor.putString("loc_editAlt","0");
      editor.commit();
      Log.d(logTag, String.format("saveState: %d, %d, %d, %d , Name: %s",
        mode, getSharedPreferences(preferencesName, MODE_PRIVATE).getInt("loc_spinMode2",-9), 
        getSharedPreferences(preferencesName, MODE_PRIVATE).getInt("loc_spinMode3",-9),
        getSharedPreferences(preferencesName, MODE_PRIVATE).getInt("loc_spinMode4",-9), preferencesName));
     }
  	
  	/**
  	 * USE_GPS tells the caller whether the device position was chosen.
  	 */
  	protected void putCurrentLocation(Intent intent) { 
     putGeocodedLocation(intent, currentLocation, useLastPosition);
     }

    /** Parses "deg", "deg min" or "deg min sec" into decimal degrees. **/

    protected double parseCoordinate(TextView field) {
     // Accepts "deg", "deg min" or "deg min sec" split by spaces, with ',' read as '.'. "-12 30
     // 36" gives 12 + 0.5 + 0.01 = 12.51, negated to -12.51 because the text has a "-". A missing
     // token ends parsing with the value so far; an unreadable first token gives 0.
     double degrees = 0, minutes = 0, seconds = 0;
     double retVal=0;
     StringTokenizer groups;
     String input = field.getText().toString().replace(",",".");
     try {
          groups = new StringTokenizer(input," ");
          degrees = Double.parseDouble(groups.nextToken());
          retVal = degrees;
          minutes = Double.parseDouble(groups.nextToken())/60; 
          retVal = Math.abs(degrees) + minutes;
          if(input.contains("-")) retVal *= -1;
          seconds = Double.parseDouble(groups.nextToken())/3600;  
          retVal = Math.abs(degrees) + minutes + seconds;
          if(input.contains("-")) retVal *= -1;
       }
       catch(Exception  ex) { }
     return retVal; 
    }
	
	/**
	 * Turns searchResults[selected] into a location: code or favorite mark, name, latitude,
	 * longitude, optional altitude and, for favorites, the tag. A valid location with both
	 * coordinate fields also becomes currentLocation and is shown. An index outside the list
	 * throws.
	 */
	public GeoCoordinate parseSearchResult(int selected)
	{
		boolean isFavorite = false, hasCoordinates = true;
		StringTokenizer st = new StringTokenizer(searchResults.get(selected),";");
		GeoCoordinate coord = new GeoCoordinate();
   		 // "DE;Berlin;52.52;13.40;34" gives description "DE" and name "Berlin"; a favorite's "FAV"
   		 // or "*AV" is cleared to an empty description.
   		 coord.description = st.nextToken();
		if (coord.description.equals("FAV") || coord.description.startsWith("*"))
            isFavorite = true;
         if (isFavorite)
            coord.description = "";  
         if (mode == 4)  coord.description = "Mexico";
         if (mode == 5)  coord.description = "Brazil";
		 coord.name = st.nextToken();
         // In world city modes a comma in the name moves its tail to the description: "DE" and
         // "Berlin, Mitte" give name "Berlin" and description "DE, Mitte".
         if (mode >= 10 && mode <= 12 && coord.name.contains(",")) {
           int comma = coord.name.indexOf(",");
           coord.description = coord.description+coord.name.substring(comma);
           coord.name = coord.name.substring(0,comma);
        }
		String coordString="";
        if(st.hasMoreTokens()) coordString = st.nextToken().trim();
        // An empty coordinate field marks the line as lacking coordinates; the location is then
        // returned but not stored or shown here.
        if (coordString.equals("")) hasCoordinates = false;
		coord.setLatitude(AstronomyMath.parseFirstNumber(coordString));
        coordString="";
        if(st.hasMoreTokens()) coordString = st.nextToken().trim();
        if (coordString.equals("")) hasCoordinates = false;
		coord.setLongitude(AstronomyMath.parseFirstNumber(coordString));
        if(st.hasMoreTokens())
		    coord.setAltitude(AstronomyMath.parseFirstNumber(st.nextToken()));
        if (isFavorite && st.hasMoreTokens())
            coord.tag = st.nextToken();
		// Named results are flagged, so the caller receives GEOCODED true for them.
		if(coord.isValid() && hasCoordinates) {
            if(!coord.name.equals("")) coord.flagged = true;
            currentLocation = coord;
            showCurrentLocation(resultPrefix);
   			useLastPosition = false;
		 }
		return(coord);
	}

	/**
	 * True after programmatic adapter or selection changes and false after a touch or key, so the
	 * selection listener tells user choices from setup; static, so shared by all instances.
	 */
	protected static boolean spinnerBlocked;

	protected LocationManager locationManager;
 	protected Location lastLocation = null;

	/**
	 * Minimum time and distance between location updates, in milliseconds and meters.
	 */
	protected int minTimeMs = 10000;
	protected int minDistanceM = 50;	

	protected TextView resultView, currentLocationView, latitudeLabelView, longitudeLabelView, altitudeLabelView, searchLabelView;
	protected Spinner modeSpinner, subModeSpinner, subSubModeSpinner, resultSpinner;
	protected Button geocodeButton, cancelButton, okButton, searchFileButton, viewFileButton, favoritesButton;
	protected EditText searchBox, latitudeBox, longitudeBox, altitudeBox;
	protected CheckBox saveCheckBox;
	protected ImageView clearIcon;
	
	protected String noLocationText, accuracyLabel, latitudeLabel, longitudeLabel;
	protected String currentLabelPrefix, resultPrefix, resultSuffix, searchingText, failureText;
	protected String networkProviderLabel, gpsProviderLabel;
	protected Thread loadingThread;

	/**
	 * Preferences file for saveState, optional title, and the label for mode 9; all static, so set
	 * before the activity starts.
	 */
	public static String preferencesName = "LocationPreferences", activityTitle = "", customLabel = "";
	protected Criteria locationCriteria = new Criteria();
	/**
	 * Static, shared with callers; true while the device position is the chosen source.
	 */
	public static boolean useLastPosition = true;
    /**
     * Static, so it outlives one instance; a later start keeps it when the intent cannot be read.
     */
    public static GeoCoordinate currentLocation;

    public static String logTag = "Location_Input";
	public static final String [] formatCodes =  new String [] {"dms0", "dm2", "d5"};	
	/**
	 * Coordinate format handed to AstronomyMath; the first format code by default.
	 */
	public static String coordFormat = formatCodes[0]; 
    public static boolean altitudeEnabled = false, useExternalStorage=false, locationResolved=false;
	/**
	 * Used to name countries in buildSubSpinner and to format altitude.
	 */
	public static Locale displayLocale = Locale.getDefault();

}
