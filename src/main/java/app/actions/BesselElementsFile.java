package app.actions;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import app.astro.EphemerisTable;
import app.astro2.SystemUtils;
import app.astro2.AstronomyMath;
import app.astro2.FileUtils;
import app.astro2.JulianDateUtils;

public class BesselElementsFile {
    public static String logTag = "BesselElementsFile";

    public static List<String> elementLines;


    public static String elementsUrl = "https://www.eclipse-data.example/elements.csv";
    public static String filePath = "";

    protected android.content.Context context;

    public BesselElementsFile(android.content.Context context, boolean buildList) {
        this.context = context;
        initialize(context);
        if (buildList) {
            loadElementList();
        }
    }

    public static String appendSeconds(String line) {
        double julianDate = parseEpoch(line);
        double deltaT =  JulianDateUtils.estimateDeltaT(julianDate);
        // Multiplying by 86400 turns days into seconds, e.g. 0.0008 is written as ",69.12".
        return line + String.format(Locale.US, ",%.2f", deltaT * 86400.0);
    }

    public static double parseEpoch(String line) {
        // StringTokenizer skips empty fields, so an empty field shifts which value is third; fewer
        // than three tokens throws.
        StringTokenizer tokens = new StringTokenizer(line, ",");
        tokens.nextToken();
        tokens.nextToken();
        return Double.parseDouble(tokens.nextToken());
    }

    public static int parseYear(String line) {
        int yearEnd = line.indexOf("/");
        String yearString = line.substring(0,yearEnd);
        return (int)AstronomyMath.parseNumber(yearString);
    }

    public static int normalizeIndex(int index) {
        // Negative indices, and indices from rowCount up to 999, move up by 12807; indices in
        // 12807..12807 + rowCount move back to table rows, e.g. -1 becomes 12806.
        if (index < 0 || (index >= EphemerisTable.rowCount() && index < 1000)) {
            return index + 12807;
        }
        if (index >= 12807 && index < 12807 + EphemerisTable.rowCount()) {
            return index - 12807;
        }
        return index;
    }

    public static String readLineAt(int lineNo) {
        String retValue = "";
        int rawIndex = lineNo;
        // Numbers below 1000 are shifted by 12807 as in normalizeIndex before the 1000 offset is
        // removed.
        if (rawIndex < 1000) {
            rawIndex += 12807;
        }
        if (rawIndex < 0) {
            return retValue;
        }

        String record;
        try {
            FileReader fstream = new FileReader(filePath);
            BufferedReader reader = new BufferedReader(fstream);
            record = "";
            int i;
            // Keeps the last of rawIndex − 999 lines read, so line number n is list index n − 1000
            // as in getLineAt; a short file yields null, returning "".
            for (i = 0; i <= rawIndex - 1000; i++) {
                record = reader.readLine();
            }
            reader.close();
        } catch (Exception e) {//Catch exception if any
            e.printStackTrace();
            Log.d(logTag, "readFile: general Exception");

            record = "";
        }
        if(record != null) {
            retValue = record;
        }
        return retValue;
    }


    /**
     * readElements searches the Besselian elements file for eclipses in the given year and adds them to the given list
     * @param year int year with eclipse elements to retrieve
     * @param eclipseDetails string list of records with details
     * @return: line number (offset by 1000) of the first eclipse found, or -1
     */
    public static int readElements(int year, List<String> eclipseDetails) {
        int firstLine = -1;
        if(FileUtils.fileExists(filePath) && year <= 3000 && year >= -3000) {
            int rawIndex = rawIndexForYear(year);
            Log.d(logTag, "BesselElementsFile.readElements.rawNo: " + rawIndex);
            try {
                FileReader fstream = new FileReader(filePath);
                BufferedReader reader = new BufferedReader(fstream);

                String record = "";

                int i;
                // Reads rawIndex + 1 lines, so record holds list index rawIndex while i ends at
                // rawIndex + 1; firstLine = list index + 1000 matches readLineAt and getLineAt.
                for (i = 0; i <= rawIndex; i++) {
                    record = reader.readLine();
                }
                double recordYear;
                // The scan only moves forward, so records of the year before the estimated start
                // are never seen; it stops after the first later year, at end of file, or at a
                // blank line.
                do{
                    // Character 0 is the opening quote; a line without "/" throws, and the catch
                    // below keeps what was already added.
                    recordYear = Integer.parseInt(record.substring(1,record.indexOf("/")));

                    Log.d(logTag, "i: " + i + "  yr: " + recordYear + "  " + record.substring(0,30));
                    if(recordYear == year) {
                        // firstLine is set only if the list was empty at the match, so a list that
                        // already holds entries leaves the result at -1.
                        if(eclipseDetails.size()==0) {
                            firstLine = i + 999;
                        }
                        eclipseDetails.add(record);
                        Log.d(logTag, "i: " + i + "  " + record.substring(0, 30));
                    }
                    //  Read File Line By Line
                    record = reader.readLine();
                    //test for overrun of end of file
                    if(record == null) break;
                        if(record.trim().equals("")) break;
                    i++;
                } while(recordYear<=year);

                //Close the input stream
                reader.close();
            } catch (Exception e) {//Catch exception if any
                e.printStackTrace();
                Log.d(logTag, "readFile: general Exception");
            }
        }

        Log.d(logTag, "readElements: readFile, found: " + eclipseDetails.size() + ", firstEclipse: " + firstLine);
        return firstLine;
    }

    public int getElementCount() {
        if (elementLines == null) {
            return 0;
        }
        return elementLines.size();
    }

    // Estimates the file line for a year, assuming records spread evenly over -3000..3000
    public static int rawIndexForYear(int year) {
        if (year < -3000 || year > 3000) {
            return -1;
        }
        // Linear estimate backed off by 30 lines so forward scans start early, e.g. year 2000
        // gives 14262 × 5000 / 6000 − 30 = 11855.
        int rawIndex = (int)(14262.0 * (year + 3000) / 6000.0 - 30.0);
        if (rawIndex < 0) {
            return 0;
        }
        return rawIndex;
    }

    public static void initialize(android.content.Context context) {
        updateFilePath(context);
        Log.d(logTag, "*** Elem:  " + filePath);
    }

    public int loadElementList() {
        if (!FileUtils.fileExists(filePath)) {
            return 0;
        }
        try {
            elementLines = new ArrayList<>();
            FileReader fstream = new FileReader(filePath);
            BufferedReader reader = new BufferedReader(fstream);
            String line;
            // Stops at the first empty line as well as at end of file; after an exception the
            // static list keeps the lines read so far while 0 is returned.
            do {
                line = reader.readLine();
                if (line != null && !line.equals("")) {
                    elementLines.add(line);
                }
            } while (line != null && !line.equals(""));
            reader.close();
            return elementLines.size();
        } catch (Exception e) {//Catch exception if any
            e.printStackTrace();
            Log.d(logTag, "buildBesselList: general Exception");
        }
        return 0;
    }

    public int findIndexForYear(int year, boolean firstOccurrence) {
        // Table years return a row index below 1000; other years return a list line number offset
        // by 1000.
        if (year >= 1973 &&
                year <= 2039) {
            int index;
            if (firstOccurrence) {
                for (index = 0; JulianDateUtils.getYear(EphemerisTable.get(index, 0),0.0) < year; index++) {
                }
            } else {
                for (index = EphemerisTable.rowCount() - 1; JulianDateUtils.getYear(EphemerisTable.get(index, 0),0.0) > year; index--) {
                }
            }
            return index;
        }
        return toLineNumber(searchIndex(year,firstOccurrence));
    }

    protected String getLine(int listIndex, boolean appendSeconds) {
        String line = elementLines.get(listIndex);
        if (appendSeconds) {
            return appendSeconds(line);
        }
        return line;
    }

    protected int searchIndex(int year, boolean firstOccurrence) {
        // Outside -3000..3000 this is -1, which parseYearAt clamps to 0; without a list it stays
        // -1, line number 999, before the first list line.
        int index = elementLines == null ? -1 : rawIndexForYear(year);
        // Steps back to a year below the target or to index 0, then forward to the first record at
        // or after it.
        while (index > 0 && parseYearAt(index) >= year) {
            index--;
        }
        while (index < getElementCount() - 2 && parseYearAt(index) < year) {
            index++;
        }
        if (!firstOccurrence) {
            while (index < getElementCount() - 3 &&
                    parseYearAt(index + 1) <= year) {
                index++;
            }
        }
        return index;
    }

    public int getYear(int lineNumber) {
        lineNumber = normalizeIndex(lineNumber);
        if (lineNumber >= 1000 && elementLines != null) {
            return parseYearAt(toListIndex(lineNumber));
        }
        return JulianDateUtils.getYear(EphemerisTable.get(lineNumber, 0),0.0);
    }

    public int getYearBounded(int lineNumber, boolean ignoreOverflow) {
        if (ignoreOverflow || elementLines == null) {
            // Checked in this order: negative or 1000..12806 (records before the table) give 1972,
            // rowCount..999 and from 12807 + rowCount on (records after it) give 2040, one year
            // either side of the 1973..2039 table span; list lines of table rows keep their year.
            if (lineNumber < 0 || (lineNumber >= 1000 && lineNumber < 12807)) {
                return 1972;
            }
            if ((lineNumber >= EphemerisTable.rowCount() && lineNumber < 1000) || lineNumber >= EphemerisTable.rowCount() + 12807) {
                return 2040;
            }
        }
        return getYear(lineNumber);
    }

    protected int parseYearAt(int listIndex) {
        if (listIndex < 0) {
            listIndex = 0;
        } else if (listIndex >= elementLines.size()) {
            listIndex = elementLines.size() - 1;
        }
        String line = getLine(listIndex, false);
        String dateString = line.substring(1, 10); // "\"1999/12/12\""
        String yearString = dateString.substring(0, dateString.indexOf("/"));
        return (int)AstronomyMath.parseNumber(yearString);
    }

    public int toListIndex(int lineNumber) {
        // List line numbers start at 1000 so they never collide with table row indices.
        return lineNumber - 1000;
    }

    public static void updateFilePath(android.content.Context context) {
        filePath = SystemUtils.storagePath + "Besselian elements.csv";
    }

    public String getLineAt(int lineNumber, boolean addDeltaT) {
        return getLine(toListIndex(lineNumber), addDeltaT);
    }

    public int toLineNumber(int listIndex) {
        return listIndex + 1000;
    }


    public int getLastLineNumber() {
        // An empty list gives 999, just below the first list line number.
        return toLineNumber(getElementCount()) - 1;
    }
}
