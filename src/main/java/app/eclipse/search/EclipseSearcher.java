/*
 * Searches an eclipse catalog for eclipses seen from the current observer site that reach a
 * minimum magnitude, and turns the results into list rows and clipboard text. prepareSearch has to
 * run first: it opens the catalog, clamps the year range to what the data covers, sets the
 * starting index and resets the counter. searchNext is then called repeatedly until it returns
 * false. Each call checks one catalog index through checkEclipse, which sets found, searchResults
 * and foundCount. All state lives in static fields shared by every caller. The row helpers build
 * or edit entries in Eclipse_ListView.eclipseRows, where a negative eclipseNumber marks a row that
 * is not an eclipse.
 */
package app.eclipse.search;

import app.astro.EclipseCalculator;
import app.astro.EclipseFinder;
import app.astro.EclipseResult;
import app.astro.EphemerisBody;
import app.astro.EphemerisTable;
import app.astro.OrbitState;
import app.astro.SiteLocation;
import app.actions.BesselElementsFile;
import app.actions.EclipseService;
import app.astro2.DateFormatUtils;
import app.astro2.FileUtils;
import app.astro2.JulianDateUtils;
import app.astro2.RiseSetCalculator;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import com.lanmevex.LanmeVex;
import com.lanmevex.Eclipse_ListView;
import com.eclipsedroidfree.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EclipseSearcher {
    public static final String TAG = LanmeVex.appLogTag+" Searcher";
    /**
     * Element catalog opened by prepareSearch; checkEclipse reads it for indexes outside the
     * built-in table, and searchNext reads it for year bounds.
     */
    public static BesselElementsFile catalog;
    /**
     * A startYear above endYear makes searchNext walk backward, with endYear as the lower stop.
     */
    public static int startYear;
    public static int endYear;
    /**
     * Next catalog index to check; searchNext normalizes it, then steps it by one in the search
     * direction.
     */
    public static int currentIndex;
    public static int foundCount;
    /**
     * Minimum magnitude as a fraction, compared after annular mirroring and printed times 100 in
     * copied text.
     */
    public static double minCoverage;
    /**
     * Cleared at the start of each check and set only when the checked index produced a new
     * searchResults map.
     */
    public static boolean found = false;
    /**
     * Year bounds shown in the range warning; prepareSearch replaces both with the bounds of the
     * data in use.
     */
    public static int maxYearLimit = 3000;
    public static int minYearLimit = -3000;
    /**
     * True when the requested years had to be clamped; addStatusItems then adds a warning row.
     */
    protected static boolean rangeExceeded;
    /**
     * Year of the entry checked last, shown in the wait row as progress.
     */
    public static int waitProgress;
    /**
     * Replaced on each hit and never cleared, so it describes the current index only when found is
     * true.
     */
    public static Map<String, Object> searchResults;


    /**
     * Solves one catalog entry at the observer site and records it when the magnitude reaches
     * minCoverage and the maximum is not too far below the horizon. When the maximum is below the
     * horizon, it solves again from the nearer of two rise/set times, so the recorded values
     * belong to a visible phase.
     */
    public static void checkEclipse(int eclipseNumber) {
        EphemerisBody body;
        found = false;
        int n = BesselElementsFile.normalizeIndex(eclipseNumber);
        String elementLine = "";
        // Indexes inside the built-in table are built from it directly; the rest come from a
        // catalog line, and an empty line leaves body null.
        if (n >= 0 && n < EphemerisTable.rowCount()) {
            body = new EphemerisBody(n);
            waitProgress = JulianDateUtils.getYear(body.epoch, 0.0);
        } else {
            elementLine = catalog.getLineAt(n, true);
            waitProgress = BesselElementsFile.parseYear(elementLine);
            body = !elementLine.equals("") ? new EphemerisBody(n, elementLine, 0.0) : null;
        }
        if (body != null) {
            SiteLocation location = EclipseService.calculator.site;
            EclipseResult result = EclipseCalculator.solve(body, location);
            CharSequence[] textArray =  EclipseService.serviceContext.getResources().getTextArray(R.array.eclipseTypeText);

            int eclipseType = 0;
            double maxMagn;
            double altitude;
            String resultText = "";
            // eclipseType stays 0 unless the magnitude is non-negative and the maximum is above
            // the horizon; the magnitude is still kept for the tests below.
            if (result.magnitude >= 0 && result.sinAltitude > Math.sin(EclipseFinder.horizon) ) {
                eclipseType = result.contactState;
            }
            maxMagn = result.magnitude;
            // For example, an annular magnitude of 0.95 becomes 1.05, so it passes a minCoverage
            // of 1.0.
            if (eclipseType == 2)   // Annular eclipse: magnitude is mirrored at 2
                maxMagn = 2 - maxMagn;
            // A difference of sines, not an angle: a negative value means the maximum lies below
            // the horizon.
            altitude = result.sinAltitude - Math.sin(EclipseFinder.horizon);

            // The test is negated, so a NaN magnitude or altitude also returns here, and found
            // stays false.
            if ( !(maxMagn >= minCoverage && altitude > -0.39269908169872414) ) return;   // Eclipse is less than min coverage or too far below the horizon

            if (altitude < 0) {   // If eclipse maximum is below the horizon, search for maximum above the horizon
                double localRef, maxEclDay;
                maxEclDay = body.dayFromTime(result.epoch);
                try {
                    Log.d(TAG, String.format("checkEclipse: ** Maximum below horizon: %s Mag %.4f, Alt: %.1f\u00B0", DateFormatUtils.formatWithDefaultLocale(body.dayFromTime(result.epoch), 0, "yyyy-MM-dd"), result.magnitude, Math.toDegrees(result.altitude)));
                } catch (Exception e) {
                }

                double[] twilight = new double[3];
                // Longitude in degrees divided by 15 gives hours; for example, 30 degrees east
                // gives 2.
                double longitudeHours = EclipseService.observer.getLongitude() / 15.0;
                // The rise/set times are computed for the day shifted back by deltaT; they are
                // shifted forward again before being compared with maxEclDay.
                localRef = maxEclDay-EclipseService.deltaT;
                RiseSetCalculator.riseSetTimes(localRef, longitudeHours, EclipseService.observer, twilight);
                // The new search starts from whichever of twilight[0] and twilight[1] lies nearer
                // the maximum; twilight[2] is not used here.
                double startHours = body.hoursFromDay(Math.abs(twilight[0]+EclipseService.deltaT - maxEclDay) < Math.abs(twilight[1]+EclipseService.deltaT - maxEclDay) ? twilight[0] + EclipseService.deltaT : twilight[1] + EclipseService.deltaT);
                EclipseResult nearestResult = EclipseFinder.findNearest(startHours, body, location);
                if (nearestResult != null) {
                    eclipseType = nearestResult.contactState;
                    result = nearestResult;
                    maxMagn = (eclipseType == 2) ? 2 - nearestResult.magnitude : nearestResult.magnitude;
                } else {
                    // -10 makes the coverage test below fail for any minCoverage above -10, so
                    // nothing is recorded.
                    maxMagn = -10;
                    eclipseType = 0;
                }
                try {
                    // nearestResult may be null here. The resulting exception is swallowed, so
                    // only this log line is lost.
                    resultText = String.format(Locale.US, "checkEclipse, max below hor, %s: #%d Type: %s, Magn: %6.3f, Alt: %5.1f\u00B0", DateFormatUtils.formatWithDefaultLocale(body.dayFromTime(nearestResult.epoch), 0, "yyyy-MM-dd"), n, textArray[nearestResult.contactState], nearestResult.magnitude, Math.toDegrees(nearestResult.altitude));
                    Log.d(TAG, resultText);
                } catch (Exception e) {
                }
            }

            if (maxMagn >= minCoverage) {
                String durationText = "";
                // Only contactState 2 and above get a duration, measured between the inner
                // contacts found by refining backward (-1) and forward (1) from the maximum.
                if (result.contactState >= 2) {
                    OrbitState innerStart = EclipseCalculator.refineSolution(result, -1, body, location);
                    OrbitState innerEnd = EclipseCalculator.refineSolution(result, 1, body, location);
                    // Scaled by 60, so an epoch difference of 0.05 becomes 3.0 before formatting.
                    double durationMin = (innerEnd.epoch - innerStart.epoch) * 60.0;
                    durationText = " " + JulianDateUtils.formatDegreesLocal(durationMin, false, 0);
                }

                try {
                    // The precision digit is spliced into the pattern, so magnitude 0.985 prints
                    // as 98.5% and 0.75 as 75%; trim drops the trailing space when there is no
                    // duration.
                    resultText = String.format("%s - %s %3." + (result.magnitude > 0.98 ? "1" : "0") + "f%% %s",
                            DateFormatUtils.formatWithDefaultLocale(body.dayFromTime(result.epoch), 0, "yyyy-MM-dd"), textArray[result.contactState], result.magnitude * 100.0, durationText).trim();
                    Log.d(TAG, "** Eclipse found: #" + n + ":  " + resultText );
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Build structure for the result from the search
                searchResults = new HashMap<String, Object>();
                searchResults.put("eclipseNumber", n);
                searchResults.put("text", resultText);
                // The icon follows eclipseType while the text uses result.contactState; the two
                // differ when the first solution failed the magnitude or horizon test.
                if ( eclipseType == 2  )
                    searchResults.put("icon", R.drawable.icon_annular);
                else if (eclipseType == 3 || eclipseType == 4 )
                    searchResults.put("icon", R.drawable.icon_total);
                else
                    searchResults.put("icon", R.drawable.icon_partial);
                // jdMax holds the element epoch, not the computed maximum, and elemString is empty
                // for entries built from the table.
                searchResults.put("jdMax", body.epoch);
                searchResults.put("elemString", elementLine);
                found = true;

                foundCount++;
            }
        } else {
            Log.d(TAG, "Elements = null");
        }


    }

    /**
     * Builds a plain-text report, headed by the observer name and the search settings, from the
     * rows starting at startPos. It copies the report to the clipboard and shows a short
     * confirmation toast.
     */
    public static void copyResults(Context context, List<Map<String, Object>> searchResultRowsRef, int startPos) {
        ClipboardManager clipboard;
        int n;
        String searchResultStr;
        clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        searchResultStr = String.format(context.getString(R.string.Menu_SearchEclipse), EclipseService.observer.name);
        // Start year and length work for either direction; for example, 2030 to 2020 gives start
        // 2020 and 11 years.
        searchResultStr += "\n"+String.format(context.getString(R.string.StartYear)+"\t\t %5d", Math.min(startYear, endYear));
        searchResultStr += "\n"+String.format(context.getString(R.string.DurationYears)+"\t %5d", Math.abs(startYear - endYear) + 1);
        // The label's own % is doubled so String.format prints it literally before the appended
        // number.
        searchResultStr += "\n"+String.format(EclipseService.ttsLocale, context.getString(R.string.MinCoverage).replace("%", "%%")+" %6.2f", minCoverage * 100.0);
        for (n=startPos; n<searchResultRowsRef.size(); n++) {
            // Only eclipse rows (0 or above) and the status row are copied; wait, copy and warning
            // rows are skipped, and every row has to hold an Integer eclipseNumber.
            if ( ((Integer)searchResultRowsRef.get(n).get("eclipseNumber")) >= 0 || ((Integer)searchResultRowsRef.get(n).get("eclipseNumber")) == -8)  // -8: Status row
                searchResultStr += "\n"+  searchResultRowsRef.get(n).get("text");
        }
        clipboard.setText(searchResultStr);
        Toast.makeText(context, R.string.OK, Toast.LENGTH_SHORT).show();

    }

    /**
     * Returns false, without checking anything, once the index is past the range end. Otherwise it
     * checks one index and returns true, whether or not that index matched.
     */
    public static boolean searchNext() {
        int normEclNumber;
        found = false;
        normEclNumber = BesselElementsFile.normalizeIndex(currentIndex);
        currentIndex = normEclNumber;
        // Walking forward, the search stops when the entry's year passes endYear or the index
        // passes the last available row: the built-in table's last row in the free version, the
        // catalog's last line otherwise.
        if (startYear <= endYear) {
            // Searching forward
            if ( catalog.getYearBounded(normEclNumber, LanmeVex.freeVersion) > endYear ||
                 currentIndex > (LanmeVex.freeVersion ? EphemerisTable.rowCount() - 1 :
                         catalog.getLastLineNumber()) )
                return false; // Reached end of range
            try {
                checkEclipse(currentIndex);
            } catch (Exception e) {
                Log.e(TAG,"ERROR #"+currentIndex );
                e.printStackTrace();
            }
            // The step follows the check, so currentIndex names the next index to test.
            currentIndex++;
        } else {
            // Searching backward
            if (catalog.getYearBounded(normEclNumber, LanmeVex.freeVersion) < endYear) {
                // Walking backward, endYear is the lower bound, so the search ends once an entry's
                // year falls below it.
                return false; // Reached end of range
            } else if ( !(currentIndex >= 0 && currentIndex < EphemerisTable.rowCount()) &&
                    (LanmeVex.freeVersion || currentIndex < 1000) ) {
                // Outside the built-in table, the backward walk also ends in the free version, or
                // when the index is below 1000.
                return false;
            }
            try {
                checkEclipse(currentIndex);
            } catch (Exception e) {
                Log.e(TAG,"ERROR #"+currentIndex );
                e.printStackTrace();
            }
            currentIndex--;

        }
        return true;
    }

    /**
     * Appends the closing rows: a status row with the hit count (alert icon when there are none),
     * then a range warning if rangeExceeded, then a copy row if anything was found, so the copy
     * row comes last.
     */
    public static void addStatusItems() {
        Map<String, Object> item;
        item = new HashMap<String, Object>();
        item.put("eclipseNumber", -8);   // -8: Status row
        if (EclipseSearcher.foundCount == 0)
            item.put("icon", android.R.drawable.ic_dialog_alert);
        item.put("text", String.format(Eclipse_ListView.appContext.getString(R.string.searchCounter), EclipseSearcher.foundCount));
        Eclipse_ListView.eclipseRows.add(item);
        // If range exceeded, add searchResultsRows item with warning
        if (rangeExceeded) {
            item = new HashMap<String, Object>();
            // The warning row uses -7 in the free version and -10 otherwise; only the free text
            // gets the upgrade note.
            item.put("eclipseNumber", LanmeVex.freeVersion ? -7 : -10 );
            item.put("icon", android.R.drawable.ic_dialog_alert);
            String rangeText = String.format(Eclipse_ListView.appContext.getString(R.string.databaseExceeded), minYearLimit, maxYearLimit);
            if (LanmeVex.freeVersion)
                rangeText += LanmeVex.appContext.getString(R.string.upgrade);
            item.put("text", rangeText);
            Eclipse_ListView.eclipseRows.add(item);
        }
        // If search results, add 'copy' item at end
        if (EclipseSearcher.foundCount > 0) {
            item = new HashMap<String, Object>();
            item.put("eclipseNumber", -5);
            item.put("icon", R.drawable.ic_action_copy);
            item.put("text", Eclipse_ListView.appContext.getString(R.string.Menu_Copy));
            Eclipse_ListView.eclipseRows.add(item);
        }
    }

    /**
     * Limits both years to 1973 through 2026 (free) or 2039 and returns whether either was
     * outside, while also setting the limits shown in the warning. For example, free with 1950 to
     * 2030 returns true and leaves 1973 to 2026. The flag is returned rather than stored, and
     * prepareSearch stores it.
     */
    public static boolean clampYearRange(boolean freeVersion) {
        int maxYear = (freeVersion) ? 2026 : 2039;
        boolean rangeExceeded = (EclipseSearcher.endYear < 1973 || EclipseSearcher.startYear < 1973 || EclipseSearcher.endYear > maxYear || EclipseSearcher.startYear > maxYear) ? true : false;
        EclipseSearcher.startYear = Math.min(EclipseSearcher.startYear, maxYear);
        EclipseSearcher.endYear = Math.min(EclipseSearcher.endYear, maxYear);
        EclipseSearcher.startYear = Math.max(EclipseSearcher.startYear, 1973);
        EclipseSearcher.endYear = Math.max(EclipseSearcher.endYear, 1973);
        EclipseSearcher.maxYearLimit = maxYear;
        minYearLimit = 1973;
        return rangeExceeded;
    }

    /**
     * Builds a wait row (-9) without adding it; its text ends with waitProgress, the year checked
     * last.
     */
    public static Map<String, Object> createWaitItem() {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("eclipseNumber", -9);   // -9: Wait row
        item.put("icon", android.R.drawable.ic_menu_search);
        item.put("text", Eclipse_ListView.appContext.getString(R.string.wait)+" "+EclipseSearcher.waitProgress);
        return item;
    }

    /**
     * Uses the narrow range in the free version or when the element file is absent; otherwise it
     * allows -3000 to 3000, so a request from -3500 to 100 sets rangeExceeded and starts at -3000.
     */
    public static void prepareSearch() {
        catalog = new BesselElementsFile(Eclipse_ListView.appContext, true);

        if (LanmeVex.freeVersion || !FileUtils.fileExists(BesselElementsFile.filePath)) {
            rangeExceeded = EclipseSearcher.clampYearRange(LanmeVex.freeVersion);
        } else {
            EclipseSearcher.maxYearLimit = 3000;
            minYearLimit = -3000;
            rangeExceeded = Math.min(EclipseSearcher.startYear, EclipseSearcher.endYear) < minYearLimit ? true : false;
            if (Math.max(EclipseSearcher.startYear, EclipseSearcher.endYear) > EclipseSearcher.maxYearLimit)
                rangeExceeded = true;
            if (EclipseSearcher.startYear < minYearLimit) EclipseSearcher.startYear = minYearLimit;
            if (EclipseSearcher.endYear < minYearLimit) EclipseSearcher.endYear = minYearLimit;
            if (EclipseSearcher.startYear > (EclipseSearcher.maxYearLimit))
                EclipseSearcher.startYear = (EclipseSearcher.maxYearLimit);
            if (EclipseSearcher.endYear > (EclipseSearcher.maxYearLimit))
                EclipseSearcher.endYear = (EclipseSearcher.maxYearLimit);
        }
        // The starting index is looked up for startYear in the search direction, and the hit
        // counter restarts at zero.
        currentIndex = catalog.findIndexForYear(EclipseSearcher.startYear, EclipseSearcher.startYear <= EclipseSearcher.endYear);
        EclipseSearcher.foundCount = 0;
        Log.d(TAG, String.format(Locale.US, "prepareSearch, Start %d, End %d MinMag: %.2f  EclNo %d  Normalized %d", EclipseSearcher.startYear, EclipseSearcher.endYear, EclipseSearcher.minCoverage, EclipseSearcher.currentIndex, BesselElementsFile.normalizeIndex(EclipseSearcher.currentIndex)));
    }

    /**
     * Removes the last row only if it is a wait row (-9); the list must not be empty, or the
     * last-row lookup throws.
     */
    public static void removeWaitItem() {
        if ((int)Eclipse_ListView.eclipseRows.get(Eclipse_ListView.eclipseRows.size()-1).get("eclipseNumber") == -9)
            Eclipse_ListView.eclipseRows.remove(Eclipse_ListView.eclipseRows.get(Eclipse_ListView.eclipseRows.size()-1));
    }
}
