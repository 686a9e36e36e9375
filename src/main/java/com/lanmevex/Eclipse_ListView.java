/*
 * Shows a selectable list of solar eclipses and returns the user's choice to the caller through
 * shared settings and EclipseService fields. Every row is a map rendered by a SimpleAdapter. Rows
 * with a negative "eclipseNumber" are command rows: range headers, a year picker, a search entry
 * and others. Rows with a non-negative number are eclipses built either from EphemerisTable
 * indices or from element lines read out of a downloaded file. Extra eclipses come from a year
 * lookup run on a plain thread and reported through resultHandler, or from an AsyncTask that
 * streams EclipseSearcher results. A DownloadManager broadcast receiver, registered in onCreate
 * and removed in onDestroy, reports the download of that element file.
 */
package com.lanmevex;

import app.astro.EphemerisBody;
import app.astro.EphemerisTable;
import app.astro.PassSolver;
import app.actions.BesselElementsFile;
import app.actions.EclipseService;
import app.eclipse.search.EclipseSearcher;
import app.astro2.SystemUtils;
import app.astro2.AstronomyMath;
import app.astro2.FileUtils;
import app.astro2.JulianDateUtils;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.eclipsedroidfree.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Eclipse_ListView extends ListActivity implements TextWatcher {
	private static final String LOG_TAG = "LanmeVex ListView";

	/**
	 * Element lines for file-based eclipses. Entry k belongs to eclipse number rangeStart + k, so
	 * rangeStart must be set to match whenever this list is refilled.
	 */
	List<String> eclipseLines = new ArrayList<>();
	static boolean pickerPending;
	public static int confirmCount = 0;
	public static Context appContext;
	/**
	 * Inclusive bounds of the index range being listed. They also serve as the offset into
	 * eclipseLines for file-based rows.
	 */
	private static int rangeStart;
	private static int rangeEnd;
	public static int currentYear;
	public static int savedYear;
	/**
	 * Index of the first table row whose epoch is not before now, or the last row if none is. Set
	 * once in onCreate.
	 */
	private int currentIndex;
	public static int searchYear;
	public static boolean downloadRunning = false;
	static ProgressDialog progressDialog = null;
	/**
	 * The single open picker or search dialog. Each show method dismisses the previous one before
	 * replacing it.
	 */
	Dialog dialog = null;
	Map<String, Object> rowMap;
	private int typeIndex;
	CharSequence[] typeTexts;
	Thread searchThread;
	private long downloadId;
	private DownloadManager downloadManager;

	/**
	 * Backing list of row maps. It is rebuilt from scratch by each list-building method and read
	 * by the adapter and EclipseSearcher.
	 */
	public static List<Map<String, Object>> eclipseRows;
	private static final String[] fromKeys = new String[]{"icon", "text"};

	public static int selectedEclipse;

	/**
	 * Builds one eclipse row and appends it to eclipseRows. Numbers of 1000 or more are parsed
	 * from eclipseLines at offset eclipseNumber - rangeStart, and their raw line is kept under
	 * "elemString" for selection. Smaller numbers are treated as table indices, with an empty
	 * element string.
	 */
	private void addEclipseRow(int eclipseNumber) {
		Log.d(LOG_TAG, "AddEclipse  " + eclipseNumber);

		rowMap = new HashMap<String, Object>();
		rowMap.put("eclipseNumber", eclipseNumber);
		EphemerisBody e;
		if (eclipseNumber >= 1000) {
			String elemString = eclipseLines.get((eclipseNumber - rangeStart));
			Log.d(LOG_TAG,"Read eclipse: #" + eclipseNumber + ":  " + elemString);
			e = new EphemerisBody(eclipseNumber, elemString, 0.0);
			rowMap.put("elemString", elemString);

		} else {
			e = new EphemerisBody(eclipseNumber);
			rowMap.put("elemString", "");
		}

		rowMap.put("jdMax", e.epoch);
		// Status values 1 to 4 pick an icon. Any other value leaves "icon" unset, but the text
		// still uses typeTexts at that index, so typeTexts must already be loaded.
		typeIndex = PassSolver.statusOf(e);
		switch (typeIndex) {
			case 1:
				rowMap.put("icon", R.drawable.icon_partial);
				break;
			case 2:
				rowMap.put("icon", R.drawable.icon_annular);
				break;
			case 3:
			case 4:
				rowMap.put("icon", R.drawable.icon_total);
				break;
		}
		rowMap.put("text", JulianDateUtils.formatDate(e.epoch, 0.0) + "  -  " + typeTexts[typeIndex]);
		
		// In a package whose name contains "free", rows dated at or after December 32.0 of 2026
		// (the close of that year) are built but not added.
		if (!this.getPackageName().contains("free") || e.epoch < JulianDateUtils.julianDayFromDate(2026, 12, 32.0, 0.0))
			eclipseRows.add(rowMap);
	}

	/**
	 * Header rows come first. With future set, the range is walked from rangeEnd down to
	 * rangeStart, so the newest eclipse is listed first; otherwise it is walked in ascending
	 * order.
	 */
	private void fillRange(boolean past, boolean future) {
		eclipseRows = new ArrayList<Map<String, Object>>();
		addHeaderRows(past, future);
		if (future) {
			for (int i = rangeEnd; i >= rangeStart; --i)
				addEclipseRow(i);
		} else {
			for (int i = rangeStart; i <= rangeEnd; ++i)
				addEclipseRow(i);
		}

		refreshAdapter();
	}

	/**
	 * Appends the command rows in a fixed order: optional -2 header, optional -1 header, then -3
	 * (year picker) and -4 (search). The click handler dispatches on these numbers.
	 */
	private void addHeaderRows(boolean past, boolean future) {
		if (past) {
			rowMap = new HashMap<String, Object>();
			rowMap.put("icon", android.R.drawable.ic_menu_more);
			rowMap.put("text", String.format(getString(R.string.elapsed), 1973, currentYear));
			rowMap.put("eclipseNumber", -2);
			eclipseRows.add(rowMap);
		}
		if (future) {
			rowMap = new HashMap<String, Object>();
			rowMap.put("icon", android.R.drawable.ic_menu_more);
			int maxYear = (this.getPackageName().contains("free")) ? 2026 :2039;
			rowMap.put("text", String.format(getString(R.string.elapsed), savedYear, maxYear));
			rowMap.put("eclipseNumber", -1);
			eclipseRows.add(rowMap);
		}
		rowMap = new HashMap<String, Object>();
		rowMap.put("icon", android.R.drawable.ic_menu_today);
		rowMap.put("text", getString(R.string.selectYear));
		rowMap.put("eclipseNumber", -3);
		eclipseRows.add(rowMap);

		rowMap = new HashMap<String, Object>();
		rowMap.put("icon", android.R.drawable.ic_menu_search);
		rowMap.put("text", String.format(appContext.getString(R.string.Menu_SearchEclipse), EclipseService.observer.name));
		rowMap.put("eclipseNumber", -4);
		eclipseRows.add(rowMap);
	}

	/**
	 * A new adapter is created on every call, so any change to eclipseRows becomes visible only
	 * after this runs.
	 */
	private void refreshAdapter() {
		BaseAdapter adapter = new SimpleAdapter(Eclipse_ListView.this,
				eclipseRows, R.layout.eclipse_listview2, fromKeys,
				new int[]{R.id.icon, R.id.text});

		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Lists from one row before currentIndex, which is the most recent eclipse before now when now
	 * lies inside the table, through the last table row, in ascending order.
	 */
	void showDefaultRange() {
		rangeStart = currentIndex - 1;
		rangeEnd = EphemerisTable.rowCount() - 1;

		fillRange(true, false);
	}

	/**
	 * Live hint for the year field. Positive years, an empty field and a lone sign hide the help
	 * text. Any other value shows it with (-i)+1; for example, typing -100 parses to i = -100 and
	 * shows 101, and typing 0 shows 1.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		TextView dateHelp = (TextView) dialog.findViewById(R.id.dateHelp);
		Log.d(LOG_TAG, " after: " + s.toString());
		int i = (int) AstronomyMath.parseNumber(s.toString());
		if (i > 0 || s.toString().trim().equals("") || s.toString().trim().equals("-")|| s.toString().trim().equals("+")) {
			dateHelp.setVisibility(View.GONE);
		} else {
			dateHelp.setVisibility(View.VISIBLE);
			dateHelp.setText(String.format(getString(R.string.dateHelp), (-i) + 1));
		}
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Lists table rows 0 through currentIndex, newest first, under the -1 header, whose click
	 * returns to showDefaultRange.
	 */
	void showFutureRange() {
		rangeStart = 0;
		rangeEnd = currentIndex;

		fillRange(false, true);
	};
	/**
	 * Yes marks a download as running and starts it. No falls through to the search dialog without
	 * the file.
	 */
	protected void showConfirmDialog(String header, String body) {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle(header)
				.setMessage(body)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								downloadRunning = true;
								startDownload();
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showSearchDialog();
							}
						});
		AlertDialog d = builder.show();
		TextView msg = (TextView) d.findViewById(android.R.id.message);
		msg.setGravity(Gravity.CENTER);
		Button btnYes = d.getButton(AlertDialog.BUTTON_POSITIVE);
		Button btnNo = d.getButton(AlertDialog.BUTTON_NEGATIVE);
		// Both buttons receive the same LayoutParams object with weight 10, so they take equal
		// widths.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btnYes.getLayoutParams();
		lp.weight = 10;
		btnYes.setLayoutParams(lp);
		btnNo.setLayoutParams(lp);
	}

	/**
	 * Lists table eclipses within one calendar year. It returns false, after a toast, when nothing
	 * qualifies, so the caller keeps its dialog open.
	 */
	boolean showYearRange(int year) {
		double jdStart = JulianDateUtils.julianDayFromDate(year, 1, 1.0, 0.0);
		double jdEnd = JulianDateUtils.julianDayFromDate(year, 12, 32.0, 0.0);
		eclipseRows = new ArrayList<Map<String, Object>>();
		addHeaderRows(true, true);

		int first = 100000;
		int last = 0;
		// first becomes the lowest index dated on or after January 1. last becomes the highest
		// index dated on or before December 32.0. The final table row is not examined.
		for (int i = 0; i < EphemerisTable.rowCount() - 1; i++) {
			if ((EphemerisTable.get(i, 0) >= jdStart) && (i < first))
				first = i;
			if (EphemerisTable.get(i, 0) <= jdEnd)
				last = i;
		}
		Log.d(LOG_TAG, "EclipseListView.makeYearList: first = " + first + ", last = " + last);
		// The sentinel 100000 means no row reached the year. If rows exist only after the year,
		// last ends below first, and the list holds just the headers while the method still
		// returns true.
		if (first < 100000 && !(getPackageName().contains("free") && year > 2026)) {
			rangeStart = first;
			rangeEnd = last;
			for (int i = rangeStart; i <= rangeEnd; i = i + 1) {
				addEclipseRow(i);
			}
			refreshAdapter();

			return true;
		} else {
			Toast.makeText(getApplicationContext(), R.string.notInList, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * The year goes through the static searchYear, because the runnable takes no arguments.
	 */
	public void startYearSearch(int year) {
		searchYear = year;
		searchThread = new Thread(searchRunnable);
		searchThread.start();
	}

	/**
	 * Runs off the UI thread. It fills eclipseLines from the element file and builds rows, then
	 * leaves adapter and dialog work to resultHandler. rangeStart is set to the returned start
	 * number, so addEclipseRow(start + i) reads eclipseLines entry i.
	 */
	final Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			eclipseLines = new ArrayList<String>();
			int start = BesselElementsFile.readElements(searchYear, eclipseLines);
			Message msg = new Message();
			eclipseRows = new ArrayList<Map<String, Object>>();
			addHeaderRows(true, false);
			if (eclipseLines.size() > 0) {
				rangeStart = start;
				for (int i = 0; i < eclipseLines.size(); i++) {
					Log.d(LOG_TAG, "rrun: addEclipse: " + i);
					addEclipseRow(start + i);
				}
				msg.what = MESSAGE_COLLECTING_FINISHED;
			} else
				msg.what = MESSAGE_NOTHING_FOUND;

			resultHandler.sendMessage(msg);
			try {
				if (progressDialog != null) progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	final static int MESSAGE_COLLECTING_FINISHED = 1;
	final static int MESSAGE_NOTHING_FOUND = 2;
	final static int MESSAGE_DOWNLOAD_FINISHED = 3;
	final static int MESSAGE_ERROR_DOWNLOAD = 4;
	public static final int MESSAGE_UNZIP = 5;

	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the activity,
	 * and its UI calls run there.
	 */
	Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_COLLECTING_FINISHED:
					Log.d(LOG_TAG, "EclipseListView.handleMessage List size: " + eclipseLines.size());
					refreshAdapter();
					// Closes the year picker that started the lookup, now that its results are
					// shown.
					dialog.dismiss();
					if (progressDialog != null) progressDialog.dismiss();
					break;
				case MESSAGE_NOTHING_FOUND:
					Toast.makeText(getApplicationContext(), R.string.notInList, Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_DOWNLOAD_FINISHED:
					Toast.makeText(getApplicationContext(), R.string.downloadFinish, Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_ERROR_DOWNLOAD:
					Toast.makeText(getApplicationContext(), R.string.downloadError, Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_UNZIP:
					showProgress(getString(R.string.unzipping_long));
					break;
			}
		};
	};

	/**
	 * Logs msg.obj.toString(), so every sender must set a non-null obj.
	 */
	public Handler logHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(LOG_TAG, "*** Handler: " + msg.obj.toString());
		}
	};

	/**
	 * Search parameters are loaded from settings, with defaults of the current year, a 200-year
	 * span and 0.5 minimum magnitude. They are clamped by EclipseSearcher unless this is a
	 * non-free build with the element file present.
	 */
	protected void showSearchDialog() {
		Log.d(LOG_TAG, "selectYear");
		// The dialog field holds only one dialog at a time, so the previous one (the year picker
		// whose download was declined) is closed first.
		if (dialog != null) try {dialog.dismiss(); } catch (Exception e) {e.printStackTrace();}
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.eclipse_searcher);
		dialog.setTitle(String.format(appContext.getString(R.string.Menu_SearchEclipse), "").replace("  "," ").trim());

		final EditText startYearEdit = (EditText) dialog.findViewById(R.id.editStartYr);
		final RadioButton forward = (RadioButton) dialog.findViewById(R.id.radioButtonForward);
		final RadioButton backwards = (RadioButton) dialog.findViewById(R.id.radioButtonBack);
		final EditText durationEdit = (EditText) dialog.findViewById(R.id.editDurYears);
		final EditText magnitudeEdit = (EditText) dialog.findViewById(R.id.editMagnitude);
		SharedPreferences settings = this.getSharedPreferences(EclipseService.settingsName, MODE_PRIVATE);
		EclipseSearcher.startYear = settings.getInt("StartSearchYear", currentYear);
		EclipseSearcher.endYear = settings.getInt("EndSearchYear", currentYear+199);
		EclipseSearcher.minCoverage = settings.getFloat("SearchMinMagnitude", 0.5f);
		if (!LanmeVex.freeVersion && FileUtils.fileExists(BesselElementsFile.filePath)) {
			; // no limit
		} else {
			EclipseSearcher.clampYearRange(LanmeVex.freeVersion);
		}
		startYearEdit.setText(String.format("%d", EclipseSearcher.startYear));
		// Duration is the inclusive year count: start 2024 and end 2223 show 200. Magnitude is
		// shown as a percentage, so 0.5 appears as "50".
		durationEdit.setText(String.format("%d", Math.abs(EclipseSearcher.startYear - EclipseSearcher.endYear)+1));
		magnitudeEdit.setText(String.format("%.0f", EclipseSearcher.minCoverage*100));
		forward.setChecked(EclipseSearcher.startYear <= EclipseSearcher.endYear);
		backwards.setChecked(EclipseSearcher.startYear > EclipseSearcher.endYear);

		dialog.findViewById(R.id.OK).setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				Log.d(LOG_TAG, "***************** Start in selectEclipseSearcher dialog");
				// Duration is converted back into an end year in the chosen direction. For
				// example, start 2024, duration 200 and backward give endYear 1825. A magnitude
				// outside 0 to 1.1 is clamped and reported. The values are saved before the search
				// starts.
				EclipseSearcher.startYear = (int) AstronomyMath.parseNumber(startYearEdit.getText().toString());
				if (forward.isChecked())
					EclipseSearcher.endYear = (int) (EclipseSearcher.startYear + (AstronomyMath.parseNumber(durationEdit.getText().toString()) - 1));
				else
					EclipseSearcher.endYear = (int) (EclipseSearcher.startYear - (AstronomyMath.parseNumber(durationEdit.getText().toString()) - 1));
				EclipseSearcher.minCoverage = AstronomyMath.parseNumber(magnitudeEdit.getText().toString())/100;
				if (EclipseSearcher.minCoverage < 0 || EclipseSearcher.minCoverage > 1.1) {
					Toast.makeText(appContext, R.string.magLimit, Toast.LENGTH_LONG).show();
					if (EclipseSearcher.minCoverage < 0) EclipseSearcher.minCoverage = 0;
					if (EclipseSearcher.minCoverage > 1.1) EclipseSearcher.minCoverage = 1.1;
				}
				SharedPreferences settings = getSharedPreferences(EclipseService.settingsName, MODE_PRIVATE);
				SharedPreferences.Editor ed = settings.edit();
				ed.putInt("StartSearchYear",EclipseSearcher.startYear );
				ed.putInt("EndSearchYear",EclipseSearcher.endYear);
				ed.putFloat("SearchMinMagnitude", (float)EclipseSearcher.minCoverage);
				ed.commit();
				startSearch(EclipseService.eclipseNumber);
				dialog.dismiss();
			}});

		dialog.findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * The theme must be set before super.onCreate so the window uses it. The caller may pass one
	 * in the "theme" extra.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        	this.setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Material));
    	else
        	this.setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Holo));

		super.onCreate(savedInstanceState);

		// appContext is static and is used by dialogs and toasts elsewhere in the class, so it
		// must be set before any of them run.
		appContext = this;
		BesselElementsFile.initialize(this);
		double now = JulianDateUtils.getCurrentJulianDay();
		int i = 0;

		// Stops at the first row dated at or after now. If none is, it stops at the last row, so
		// currentIndex is always a valid index.
		while (EphemerisTable.get(i, 0) < now && i < EphemerisTable.rowCount() - 1)
			i++;
		currentIndex = i;

		currentYear = JulianDateUtils.getYear(JulianDateUtils.getCurrentJulianDay(), 0.0);
		savedYear = JulianDateUtils.getYear(EclipseService.calculator.ephemeris.epoch, 0.0);
		EclipseSearcher.startYear = currentYear;

		// Loaded before showDefaultRange because addEclipseRow indexes typeTexts.
		typeTexts = getResources().getTextArray(R.array.eclipseTypeText);
		showDefaultRange();

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
				Integer eclNumber = (Integer) item.get("eclipseNumber");
				Log.d(LOG_TAG, "Pressed Pos: " + position + ",  eclNumber: " + eclNumber);
				// Negative numbers are command rows. -1 and any unlisted negative value fall back
				// to the default range, and -8 to -10 do nothing.
				if (eclNumber < 0) {
					switch (eclNumber) {
						case -2:
							showFutureRange();
							return;
						case -3:
							showYearPicker();
							return;
						case -4:
							// The download offer appears only while confirmCount is 0.
							// confirmCount is static, so later taps in the same process show a
							// hint toast and go straight to the search dialog.
							if (!FileUtils.fileExists(BesselElementsFile.filePath) &&  !LanmeVex.freeVersion && confirmCount <= 0) {
								showConfirmDialog(getApplicationContext().getString(R.string.SearchEclipseHint),
										getApplicationContext().getString(R.string.DOWNLOAD_ELEMENTS)+"?");
								confirmCount++;
							} else {
								if (!FileUtils.fileExists(BesselElementsFile.filePath) && !LanmeVex.freeVersion)
									Toast.makeText(appContext, R.string.SearchEclipseHint, Toast.LENGTH_LONG).show();
								showSearchDialog();
							}
							return;
						case -5:
							EclipseSearcher.copyResults(appContext, eclipseRows, 4);
							return;
						case -10:
						case -9:
						case -8:
							return;
						case -7:
							SystemUtils.openUrl(appContext, "https://play.google.com/store/apps/details?id=com.lanmevex");
							return;
						case -1:
						default:
							showDefaultRange();
							return;
					}
				}
				// A real eclipse was chosen. Its number and, for file-based eclipses, its element
				// line are stored in EclipseService and settings before the activity finishes with
				// RESULT_OK.
				selectedEclipse = eclNumber;
				double jdMax = (Double) item.get("jdMax");
				setResult(RESULT_OK);
				EclipseService.eclipseNumber = selectedEclipse;
				SharedPreferences settings = getSharedPreferences(EclipseService.settingsName, MODE_PRIVATE);
				SharedPreferences.Editor ed = settings.edit();
				ed.putInt("eclipseNumber", selectedEclipse);
				// File-based eclipses get delta T appended in seconds with two decimals. For
				// example, deltaT = 0.00081 days gives ",69.98". Table eclipses clear elementLine
				// instead.
				if (selectedEclipse > EphemerisTable.rowCount()) {
					EclipseService.deltaT = JulianDateUtils.estimateDeltaT(jdMax);
					EclipseService.deltaUTC = JulianDateUtils.getDeltaT(jdMax);
					String s = (String) item.get("elemString");
					s = s + String.format(Locale.US, ",%.2f", EclipseService.deltaT * 86400.0d);
					EclipseService.calculator.elementLine = s;
					ed.putString("elemString", s);
					Log.d(LOG_TAG, String.format(Locale.US,"selected: #%d: %s  %.3f %s", selectedEclipse, JulianDateUtils.formatDate(jdMax, 0.0), jdMax, s.substring(0,30)));
				} else {
					EclipseService.calculator.elementLine = "";
					Log.d(LOG_TAG, String.format(Locale.US,"selected: #%d: %s  %.3f", selectedEclipse, JulianDateUtils.formatDate(EphemerisTable.get(selectedEclipse, 0), 0.0), EphemerisTable.get(selectedEclipse, 0)));
				}
				ed.commit();
				finish();
			}
		});
		
		// Registered for the whole activity lifetime and removed in onDestroy. Completion is
		// detected here rather than in startDownload.
		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	        registerReceiver(downloadReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		else
	        registerReceiver(downloadReceiver, intentFilter);
		try {
			getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getInteger(R.integer.actionBarBlue)));
		} catch (Exception ignored) { }
	}

	/**
	 * Only successful and failed statuses are acted on. Both clear downloadRunning, post a toast
	 * message and dismiss the wait dialog. Other statuses, or an empty cursor, change nothing.
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(LOG_TAG, "downloadReceiver, Action: " + action);
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				long downloadId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				DownloadManager.Query query = new DownloadManager.Query();
				// Queries the id carried by the broadcast, so a list recreated while the download
				// ran (which never called startDownload) still finds it.
				query.setFilterById(downloadId);
				Cursor c = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).query(query);
				if (c.moveToFirst()) {
					int columnIndex = c
							.getColumnIndex(DownloadManager.COLUMN_STATUS);
					
					Message msg = new Message();
					switch (c.getInt(columnIndex)) {
					case DownloadManager.STATUS_SUCCESSFUL:
						Log.d(LOG_TAG, "Download completed");
						msg.what = MESSAGE_DOWNLOAD_FINISHED;
						resultHandler.sendMessage(msg);
						downloadRunning = false;
						try {
							if (progressDialog != null) progressDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case DownloadManager.STATUS_FAILED:
						Log.d(LOG_TAG, "Download status: " + c.getInt(columnIndex));
						downloadRunning = false;
						msg.what = MESSAGE_ERROR_DOWNLOAD;
						resultHandler.sendMessage(msg);
						try {
							if (progressDialog != null) progressDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
	
					}
				}
			}
		}
	};
	
	public void onDestroy() {
		unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}
	
	private static final int DOWNLOAD_ELEMENT_FILE_ID = 1;

	/**
	 * The only handled item is the download entry added in onPrepareOptionsMenu. Any other item
	 * returns false.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Eclipse_ListView.DOWNLOAD_ELEMENT_FILE_ID:
			downloadRunning = true;
			startDownload();
			return true;
		
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each preparation. The download entry appears only for non-free
		// packages, with no download running and the element file absent.
		menu.clear();
		if (!getPackageName().contains("free") && !downloadRunning && !FileUtils.fileExists(BesselElementsFile.filePath)) {
			menu.add(0, Eclipse_ListView.DOWNLOAD_ELEMENT_FILE_ID, 0,
					getString(R.string.DOWNLOAD_ELEMENTS));
			if (getResources().getBoolean(R.bool.isLarge)) {
				menu.getItem(menu.size() - 1).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Year entry dialog. This activity listens to its text field, so every edit, including those
	 * made by the step buttons, updates the hint through afterTextChanged.
	 */
	protected void showYearPicker() {
		Log.d(LOG_TAG, "selectYear");
		if (dialog != null) try {dialog.dismiss(); } catch (Exception e) {e.printStackTrace();}
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.year_picker);
		dialog.setTitle(R.string.selectYear);
		final EditText yearEdit = (EditText) dialog.findViewById(R.id.editYear);
		yearEdit.setText("" + currentYear);
		yearEdit.addTextChangedListener(this);

		OnClickListener  clickListener = new OnClickListener() {
			public void onClick(View v) {
				// Each step button parses the current text, adjusts it and writes it back. The now
				// button reads the device clock's year instead.
				int year = (int) AstronomyMath.parseNumber(yearEdit.getText().toString());
				switch (v.getId()) {
				case R.id.yearPlus1:
					year++;
					break;
				case R.id.yearMinus1:
					year--;
					break;
				case R.id.yearPlus10:
					year += 10;
					break;
				case R.id.yearMinus10:
					year -= 10;
					break;
				case R.id.nowBtn:
					year = Integer.parseInt(new SimpleDateFormat("yyyy",
							Locale.US).format(new Date()));
					break;
				}
				yearEdit.setText("" + year);
			}
		};
		dialog.findViewById(R.id.yearMinus1).setOnClickListener(clickListener);
		dialog.findViewById(R.id.yearMinus10).setOnClickListener(clickListener);
		dialog.findViewById(R.id.yearPlus1).setOnClickListener(clickListener);
		dialog.findViewById(R.id.yearPlus10).setOnClickListener(clickListener);
		dialog.findViewById(R.id.nowBtn).setOnClickListener(clickListener);

		dialog.findViewById(R.id.okBtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int year = AstronomyMath.parseInteger(yearEdit.getText().toString());
				boolean isFree = getPackageName().contains("free");
				// Routing by year. Years covered by the built-in table are listed directly, and
				// the dialog closes only if showYearRange succeeds. Other years need the element
				// file: non-free builds without it are offered the download, free builds get a
				// toast, and with the file present any year from -3000 to 3000 is looked up in the
				// background.
				if (LanmeVex.freeVersion && year > 2026) {
					Toast.makeText(getApplicationContext(),
							String.format(getString(R.string.freeVersion), 10),
							Toast.LENGTH_LONG).show();
				} else if (((!isFree && (year >= 1973) && year <= 2039))
						|| (getPackageName().contains("free") && year >= (int) ( JulianDateUtils.getCurrentJulianDay() / 365.25  - 4711.96 ) && year <= 2026)) {
					if (showYearRange(year)) dialog.dismiss();
				} else {
					if (!FileUtils.fileExists(BesselElementsFile.filePath)
							|| isFree) {
						if (!isFree) {
							showConfirmDialog(getApplicationContext().getString(R.string.notInList),
									getApplicationContext().getString(R.string.DOWNLOAD_ELEMENTS)+"?");
						} else {
							Toast.makeText(getApplicationContext(), R.string.notInList, Toast.LENGTH_SHORT).show();
						}
					} else  {
						if (year >= -3000 && year <= 3000)
							startYearSearch(year);
						else
							Toast.makeText(appContext, getApplicationContext().getString(R.string.notInList), Toast.LENGTH_SHORT).show();
					}
				}
			}});
		dialog.findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Clears pickerPending once the picker is about to be shown.
		pickerPending = false;
		dialog.show();
	}
	
	/**
	 * Keeps at most one progress dialog in the static progressDialog. Any existing one is
	 * dismissed first, and failures to show are only logged.
	 */
	protected void showProgress(String text) {
		if (progressDialog != null) try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(text);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		};
	}

	protected void showWaitDialog() {
		showProgress(getString(R.string.wait));
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void startDownload() {
		Log.d(LOG_TAG, "try to download: " + BesselElementsFile.elementsUrl + " to: " + BesselElementsFile.filePath);
		if (FileUtils.fileExists(BesselElementsFile.filePath)) {
			File backupFile = new File(BesselElementsFile.filePath + ".bak");
			if (backupFile.exists()) backupFile.delete();
			boolean renamed = (new File(BesselElementsFile.filePath)).renameTo(backupFile);
			Log.d(LOG_TAG, "Renaming finished, result: " + renamed);
		}
		showWaitDialog();
		FileUtils.ensureDirectory(BesselElementsFile.filePath);
		/**
		 * download file
		 */
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(BesselElementsFile.elementsUrl);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setDestinationUri(Uri.fromFile(new File(BesselElementsFile.filePath)));
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		downloadId = downloadManager.enqueue(request);
		Log.d(LOG_TAG, "startDownload initated, enqueue: " + downloadId);
	}

	/**
	 * Clears the list before the task adds its own headers and results. The year argument is
	 * handed to the task.
	 */
	public void startSearch(int startYear) {
		eclipseRows = new ArrayList<Map<String, Object>>();
		new SearchTask().execute(startYear);
	}

	private class SearchTask extends AsyncTask<Integer, Map<String, Object>, Integer> {
		@Override
		protected Integer doInBackground(Integer... startYears) {
			addHeaderRows(true, true);
			EclipseSearcher.prepareSearch();
			boolean notFinished;
			long lastUpdate = System.currentTimeMillis() - 100;
			do {
				notFinished = EclipseSearcher.searchNext();
				if (EclipseSearcher.found) {
					publishProgress(EclipseSearcher.searchResults);
					lastUpdate = System.currentTimeMillis();
				} else {
					if (System.currentTimeMillis() - lastUpdate > 300) { // more than 0.3 seconds
						publishProgress(EclipseSearcher.createWaitItem());
						lastUpdate = System.currentTimeMillis();
					}
				}

			}	while (notFinished);
			return eclipseRows.size();
		}
		
		 @Override
         protected void onPostExecute(Integer result) {
			 Log.d(LOG_TAG, "onPostExecute **** Finish **** result: " + result +", list.size: " + eclipseRows.size() + ", ecl counter: " +EclipseSearcher.foundCount);
             EclipseSearcher.removeWaitItem();
			 EclipseSearcher.addStatusItems();
             refreshAdapter();
             Toast.makeText(appContext, R.string.Finished, Toast.LENGTH_SHORT).show();
         }

		@Override
		protected void onProgressUpdate(Map<String, Object>... values) {
            EclipseSearcher.removeWaitItem();
            eclipseRows.add(values[0]);
            refreshAdapter();
 		}
	 }

}
