/*
 * Loads a semicolon-separated schedule file into a list of Action records and keeps a cursor,
 * currentIndex, on the next action. readActionsFile turns each row's contact label and time offset
 * into an absolute Julian day, using the contact times, deltaT and current clock from
 * EclipseService. It maps each command word to a numeric type through addAction or
 * addActionWithExtra. sortActions orders the list by time, seekTo moves the cursor, and
 * clearActions drops one contact's actions while the cursor stays on the same action. Status text
 * goes to a shared Handler through sendStatus, and an optional debug log is written through
 * writeLine and logTimed.
 */
package app.actions;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import app.astro2.FileUtils;
import app.astro2.JulianDateUtils;
import app.astro2.StorageUtil;

public class ActionList {

    /**
     * One scheduled step: time is an absolute Julian day, type is the numeric code chosen in
     * readActionsFile, and contact is 0 to 4 for a contact, 5 for absolute or now-relative rows,
     * or -1 when unset.
     */
    public class Action {
        public double time = 0;
        public int type = 0;
        public int contact = -1;
        public String param = "";
        public String extra = "";
    }

    public static boolean verbose = false;
    /**
     * When true, the eleventh and later photo-type rows are stored as type 11 messages carrying
     * freeVersionNote instead of their own action type.
     */
    public static boolean showPhotoCount = false;
    public static String freeVersionNote = "discarded in free version";

    /**
     * Set by either add method whenever an action of type 9 or lower is added; in readActionsFile
     * only SPEAK produces such a type.
     */
    public boolean hasEarlyEvent = false ;
    /**
     * Cursor into actions; the add, clear, sort and seek methods each adjust it so that it keeps
     * pointing at the same logical action.
     */
    public int currentIndex = 0;
    /**
     * Static, so every instance shares the handler passed to the most recently constructed
     * ActionList.
     */
    static Handler handler;
    public ArrayList<Action> actions;
    public int photoCount;
    /**
     * Raised to each parsed row's execJD except RETURN rows, and afterwards lowered to returnTime
     * if a RETURN comes earlier.
     */
    public double maxTime = 0; // JD.fff ; time of last event
    public boolean irSent;
    /**
     * execJD of the last RETURN row that lies in the future when read; 0 means none.
     */
    private double returnTime;
    /**
     * Offset in days between simulated and real time; it is added to now-relative rows and shown
     * in the debug log when larger than 2 seconds.
     */
    public double simOffset = 0;
    public static String tag = "ActionsList";

    /**
     * Default debug log target; a "REM DEBUG" row in the actions file can replace it.
     */
    public String debugFilePath = Environment.getExternalStorageDirectory().getPath() + "/LanmeVexActionsDebug.txt";

    public boolean debugEnabled;
    /**
     * Used as the FileWriter append flag, so the first writeLine after a read truncates the debug
     * file and later ones append.
     */
    public boolean fileStarted;


    // constructor
    public ActionList(double offset, Handler messageHandler) {
        simOffset = offset;
        actions = new ArrayList<Action>();
        currentIndex =0;
        photoCount = 0;
        returnTime = 0;
        hasEarlyEvent = false;
        irSent = false;
        handler = messageHandler;
    }
    /**
     * Posts text with what = 8 to the shared handler; any exception, including one from a handler
     * that was never set, is only printed, so callers never see a failure.
     */
    public static void sendStatus(String text) {
        Message m = new Message();
        m.what = 8;
        m.obj = text;
        try {
            handler.sendMessage(m);
        } catch (Exception ex) {ex.printStackTrace();};
    }
    /**
     * Appends one action at the end of the list; the list is not re-sorted here.
     */
    public void addAction(double time, int type, int contact, String param) {
        Action action = new Action();
        action.time = time;
        action.type = type;
        action.param = param;
        action.contact = contact;
        action.extra = "";
        actions.add(action);
        // Example: with actions [a] and currentIndex 0, adding b gives size 2, so 0 == 2-2 and the
        // cursor moves to b. Starting empty, the first add leaves the cursor at 0, on the new
        // action.
        if (currentIndex == actions.size() -2) currentIndex ++; // set pointer to next action as current
        if (type <= 9) hasEarlyEvent = true; // action type <=9 -> early events
    }
    /**
     * Same as addAction but keeps extra, the joined columns after the fourth, used by NET, SPEAK,
     * PHOTO, TAKEPIC and USBCOMM rows.
     */
    public void addActionWithExtra(double time, int type, int contact, String param, String extra) {
            Action action = new Action();
            action.time = time;
            action.type = type;
            action.param = param;
            action.contact = contact;
            action.extra = extra;
            actions.add(action);
            if (currentIndex == actions.size() -2) currentIndex ++; // set pointer to next action as current
        if (type <= 9) hasEarlyEvent = true; // action type <=9 -> early events
    }

    /**
     * Removes every action whose contact equals the given number; a contact with no actions leaves
     * the list unchanged.
     */
    public void clearActions(int contact) {
        // delete all actions with this contact No.
        if (actions.size() > 0) {
            long start = System.currentTimeMillis();
            // Walks backwards so a removal only shifts entries that have already been checked.
            for (int i = actions.size() - 1; i >= 0; i--) {
                if (actions.get(i).contact == contact) {
                    actions.remove(i);
                    // Keeps the cursor on the same action: removing an entry before it shifts that
                    // action down by one. Example: cursor 3, remove index 1, cursor becomes 2.
                    if (i < currentIndex) currentIndex--;
                }
            }
            Log.d(tag, "Cleared C" + contact + " in " + (System.currentTimeMillis()-start) + "ms");
        }
    }
    /**
     * Text form of clearActions: accepts a number with optional spaces, such as " 2 "; input that
     * is not a number, such as "C2" or null, is only logged.
     */
    public void clearContact(String contactNo) {
        try {
            int contactNumber = Integer.parseInt(contactNo.trim());
            clearActions(contactNumber);
        } catch (Exception ex) {
            Log.d(tag, "clearContact: command not defined for contact number: " + contactNo);
        }
    }

    //#############################################
    public void logTimed(double jd, String txt) {
         // Builds "time | text" with the real time of jd first.
         String outStr = JulianDateUtils.formatTimeDecimals(jd,0.0,1).replace(" - ","-");
         // 1/43200 day is 2 seconds, so the simulated time is appended only for offsets beyond 2
         // seconds either way.
         if (Math.abs(simOffset) > 1./43200.) { // > 2sec
            outStr = outStr + " (Sim: " + JulianDateUtils.formatTimeShort(jd + simOffset,0.).replace(" - ","-") + ")";
        }
        outStr = outStr +  " | " + txt;
        writeLine(outStr);
     }

    /**
     * Opens, writes and closes the file for each line, so nothing stays open between calls; IO
     * errors are printed and dropped, and fileStarted then stays unchanged.
     */
    public void writeLine(String s) {

        // open file
        try {
            FileWriter fw = new FileWriter(new File(debugFilePath),fileStarted);
            fw.write(s + "\n");
            fw.close();
            fileStarted = true;
        } catch (IOException ex) {ex.printStackTrace();};
    }

    /**
     * Parses the actions file row by row and appends actions; the list is neither cleared nor
     * sorted here. Returns an empty string on success, otherwise the error texts joined with
     * spaces. Parse errors on a row are reported but do not stop the remaining rows.
     */
    public String readActionsFile(String filePath) {

        String result = "", fileLine; ;
        // photoCount restarts for each file, so the over-10 limit applies per file.
        photoCount = 0;
        // define variables for CSV parser
        BufferedReader br;
        String[] columns;
        String contactNo, rawTime, actionType, actionArgs,
                jdString, photoMsg, photoListLine, playFile ;
        String[] timeCols;
        String timeSpec;
        double timerDate, timerWait, execJD; // time or duration for next event [Julian day]

        int contactN;
        debugEnabled = false;
        // Debug output is off until a "REM DEBUG" row, and its first line truncates the debug
        // file.
        fileStarted = false;

        try {
            //
            // get actions.csv and put in actions[]
            Log.d(tag,"readActionsFile, Reading CSV file: " + filePath);
            br = new BufferedReader(new FileReader(filePath));
            // read and process lines in text file
            while ((fileLine = br.readLine()) != null) {
                // skip comment and short lines; "REM DEBUG" enables writing of a debug log file
                if (!(fileLine.startsWith("/") ||
                        fileLine.startsWith("#")
                        || fileLine.toUpperCase().startsWith("REM")
                                    || fileLine.trim().length() <= 5)) {
                    // String.split drops trailing empty fields, so columns.length counts only up to
                    // the last non-empty field.
                    columns = fileLine.split(";");
                    // Defaults are used when a row has fewer columns: contact "A" (absolute) and
                    // time 00:00:00.
                    contactNo = "A" ; rawTime = "00:00:00" ; actionType = "NO ACTION SPECIFIED!";
                    try {
                        contactNo = columns[0].toUpperCase();
                        if (columns.length>1) rawTime = columns[1].replace(",", ".");
                        rawTime = rawTime.replace("+", "");
                        if (columns.length > 2) actionType = columns[2].toUpperCase();
                        if (columns.length >= 4) {
                            actionArgs = columns[3];
                        } else {
                            actionArgs = "";
                        }
                    }
                    catch (Exception e) {
                        // error Reading line
                        sendStatus("Actions Error: " + fileLine);
                        Log.d(tag,"Error reading actions list: " + fileLine);
                        actionArgs = "File Error" ;
                    }
                    // add event to actions
                    contactN = -1; // negative number means no specific contact defined
                    // Maps labels to contact indices 0 to 4. Any other label keeps -1; "A", "E"
                    // and "P" are given a value further down, and every other label is never
                    // added.
                    if ((contactNo.equals("C0")) || (contactNo.equals("0")) || (contactNo.equals("MID")) || (contactNo.equals("MAX"))) { contactN = 0; }
                    if ((contactNo.equals("C1")) || (contactNo.equals("1"))) { contactN = 1; }
                    if ((contactNo.equals("C2")) || (contactNo.equals("2"))) { contactN = 2; }
                    if ((contactNo.equals("C3")) || (contactNo.equals("3"))) { contactN = 3; }
                    if ((contactNo.equals("C4")) || (contactNo.equals("4"))) { contactN = 4; }
                    execJD = 0;
                    timerWait = 0;
                    // Midnight of the calendar day of contact 0, plus deltaT. Julian days start at
                    // noon. Example: C0 = 2460000.8 gives floor(2460001.3) - 0.5 = 2460000.5.
                    timerDate = Math.floor(EclipseService.contactTimes[0] + .5) - .5 + EclipseService.deltaT ;
                    // Splits an absolute time such as "2024-04-08 18:17:00" into
                    // ["2024","04","08","18:17:00"].
                    timeCols = rawTime.split("[- ;/]");
                    timeSpec = rawTime;
                    jdString = rawTime;
                    if (contactNo.equals("A")) {
                        // absolute time . recalculate time variables
                        // JD, TT, with  date or date-time , seconds optional
                        if (timeCols.length >=3) {
                            try {
                                // With a date present the base day comes from year, month and day;
                                // a bad date keeps the contact 0 midnight base and is reported.
                                timerDate = EclipseService.deltaT + JulianDateUtils.julianDayFromDate(
                                        Integer.parseInt(timeCols[0]), // year
                                        Integer.parseInt(timeCols[1]), // month
                                        Integer.parseInt(timeCols[2]), // day
                                        0.0);
                            } catch (Exception ex) {
                                result += "CSV Date Parse Error: " + fileLine +" " ;
                                if (debugEnabled) writeLine("CSV Date Parse Error: " + fileLine );
                                Log.d(tag,"Date Parse Exception "+fileLine+"  result: ");
                                sendStatus("Date Error actions file: \n" + fileLine);
                            }
                            // A date without a clock part means 0 seconds after midnight; with
                            // fewer than three date parts the whole rawTime is used as the time.
                            timeSpec = "0.0";
                            if (timeCols.length>3) timeSpec = timeCols[3];
                        }
                        jdString = timeSpec;
                    }
                    // Accepts seconds, mm:ss or hh:mm:ss; a sign is taken only from the first
                    // field.
                    timeCols = timeSpec.split(":");

                    try {
                        // [-]hh:mm:ss, mm:ss or seconds
                        timerWait = Math.abs(Double.parseDouble(timeCols[0]));
                        if (timeCols.length >= 2) {
                            timerWait = timerWait * 60 + Double.parseDouble(timeCols[1]);
                        }
                        if (timeCols.length >= 3) {
                            timerWait = timerWait * 60 + Double.parseDouble(timeCols[2]);
                        }
                        if (timeCols[0].contains("-")) timerWait = timerWait * -1.0;
                    } catch (Exception ex) {
                        result += "CSV Time Parse Error: " + fileLine +" " ;
                        if (debugEnabled) writeLine("CSV Time Parse Error: " + fileLine );
                        Log.d(tag,"Parse Exception "+fileLine+"  result [s]: " + timerWait);
                        sendStatus("Time Error actions file: \n" + fileLine);
                    }
                    // Contact rows run relative to that contact's time; seconds are converted to
                    // days by dividing by 86400.
                    if (contactN >= 0) {
                        execJD = EclipseService.contactTimes[contactN] + timerWait / 24.0 / 3600.0;
                    }
                    // Absolute rows use the date base plus the offset and are filed under contact
                    // 5.
                    if (contactNo.equals("A")) { execJD = timerDate + timerWait / (24.0 * 3600.0); contactN = 5; }
                    // "E" and "P" rows run relative to now, plus deltaT, one extra second and
                    // simOffset.
                    if (contactNo.equals("E") || ((contactNo.equals("P"))) ) { execJD = JulianDateUtils.getCurrentJulianDay() + EclipseService.deltaT + timerWait  / (24.0*3600.0) + 1./(24. * 3600) + simOffset;
                        contactN = 5;
                    }
                    // A "P" row after at least one action takes the previous action's time and
                    // contact instead; as the first row it stays relative to now.
                    if (contactNo.equals("P") && actions.size()>0) {
                        // Piggyback event, copy time and contact No. from previous Event
                        execJD = actions.get(actions.size()-1).time + timerWait/(24.*3600.);
                        contactN = actions.get(actions.size()-1).contact;
                    }
                    // photoCount counts these rows before the contact and time check below, so
                    // skipped rows are counted too.
                    if ((actionType.equals("PHOTO")) || (actionType.equals("TAKEPIC"))
                            || (actionType.equals("IRSEND")) || (actionType.equals("FLASH"))) {
                        // count photo events
                        photoCount++;
                    }
                    // add action to actions array
                    if ((contactN >= 0) && (execJD > 2000000)) {
                        // Only rows with a contact of 0 or more and a time past JD 2,000,000 reach
                        // here, so rows whose execJD stayed 0 add nothing. Command words that
                        // match no branch add nothing either.
                        photoMsg = ""; // extra arguments, shown in debug log
                        // add action to actions array
                        if (actionType.equals("PLAY")) {
                            // A PLAY row is added only when the named file exists; otherwise it is
                            // reported and skipped.
                            playFile = actionArgs ;
                            if ((new File(playFile)).exists()) {
                                addAction(execJD, 10, contactN,playFile);
                            } else {
                                result += "File not found: " + playFile + " ";
                                Log.d(tag,"File not found: " + playFile);
                                sendStatus("File not found: " + playFile);
                            }
                        }
                        if (actionType.equals("SHOW")) {
                            addAction(execJD, 11, contactN,actionArgs);
                        }
                        if (actionType.equals("LOG")) {
                            addAction(execJD, 17, contactN,actionArgs);
                        }
                        if (actionType.equals("LAUNCH")) {
                            addAction(execJD, 14, contactN,actionArgs);
                        }
                        if (actionType.equals("NET")) {
                            // Columns from the fifth on are joined again with ";" and no trailing
                            // separator. Example: "C2;-10;NET;x;a;b" gives rest "a;b".
                            String rest = ""; // rest of line after pos 5 (cmd;time;type; args ; rest...)
                            if (columns.length >= 5) {
                                for (int i=4; i < columns.length; i++) {
                                    rest += columns[i];
                                    if (i+1 < columns.length) rest += ";";
                                }
                            }
                            addActionWithExtra(execJD, 18, contactN, actionArgs, rest);
                        }
                        if (actionType.equals("SPEAK")) {
                            // For SPEAK, extra is only the fifth column, and type 9 marks the
                            // action as an early event.
                            addActionWithExtra(execJD, 9, contactN,actionArgs, columns.length > 4 ? columns[4] : "");
                        }
                        if (actionType.equals("PHOTO"))   { // hardcoded offset of 1.1 s
                            // Moves the photo earlier by 1.1 s expressed in days: 1.1 / 86400 =
                            // 1.2731e-5.
                            execJD = execJD - 1.273148148148148e-05 ;
                            photoMsg = "";
                            // Unlike NET, every extra column gets a trailing ";", so extras "a"
                            // and "b" give "a;b;".
                            if (columns.length >= 5) {
                                for (int i=4; i < columns.length; i++) {
                                    photoMsg += columns[i];
                                    photoMsg += ";";
                                }
                            }

                            // Since photoCount was already incremented for this row, the eleventh
                            // photo-type row of the file is the first one replaced by a type 11
                            // message.
                            if (showPhotoCount && photoCount > 10) {
                                photoListLine = String.format("PHOTO #%2d %s. %s", photoCount, freeVersionNote, actionArgs)   ;
                                addAction(execJD, 11,contactN,photoListLine);
                            } else {
                                addActionWithExtra (execJD, 12, contactN, actionArgs, photoMsg);
                            }
                        }
                        // TAKEPIC uses execJD unchanged, without the 1.1 s advance applied to
                        // PHOTO.
                        if (actionType.equals("TAKEPIC"))   { // execJD now for PHOTO
                           photoMsg = "";
                            if (columns.length >= 5) {
                                for (int i=4; i < columns.length; i++) {
                                    photoMsg += columns[i];
                                    photoMsg += ";";
                                }
                            }
                            if (showPhotoCount && photoCount > 10) {
                                photoListLine = String.format("TAKEPIC #%2d %s: %s", photoCount, freeVersionNote, actionArgs);
                                addAction(execJD, 11, contactN, photoListLine);
                            } else {
                                addActionWithExtra (execJD, 15, contactN,actionArgs, photoMsg);
                            }
                        }
                        if (actionType.equals("IRSEND"))    {
                            // Set for any IRSEND row that reaches this point, even when it is
                            // replaced by a message.
                            irSent = true;

                            if (showPhotoCount && photoCount > 10) {
                                photoListLine = String.format("IRSEND #%2d %s: %s", photoCount, freeVersionNote, actionArgs)    ;
                                addAction(execJD, 11,contactN,photoListLine);
                            } else {
                                addAction(execJD, 21, contactN, actionArgs);

                            }
                        }
                        // Uses startsWith, so any command word beginning with USBCOMM becomes type
                        // 16.
                        if (actionType.startsWith("USBCOMM")) {
                            photoMsg = "";
                            if (columns.length >= 5) {
                                for (int i=4; i < columns.length; i++) {
                                    photoMsg += columns[i] + ";";
                                }
                            }
                            addActionWithExtra(execJD, 16, contactN, actionArgs, photoMsg);
                        }
                        if (actionType.equals("FLASH"))     {
                            // An empty argument becomes "300".
                            if (actionArgs.equals("")) actionArgs = "300";
                            if (showPhotoCount && photoCount > 10) {
                                photoListLine = String.format("FLASH #%2d %s. %s", photoCount, freeVersionNote, actionArgs);
                                addAction(execJD, 11, contactN,photoListLine);
                            } else {
                                addAction(execJD, 13,contactN,actionArgs);
                            }
                        }
                        if (actionType.equals("CLEAR"))     { // contact number as argument
                            try {
                                // Accepts "2", "C2" or "c 2". The contact to clear goes into
                                // param, while the action itself keeps this row's contact.
                                String contactArg = actionArgs.trim().toUpperCase();
                                if (contactArg.startsWith("C")) contactArg = contactArg.substring(1).trim();

                                int contactNumber = Integer.parseInt(contactArg);
                                addAction(execJD, 20, contactN, "" + contactNumber) ;
                                Log.d(tag,"Clear added for Contact No: " + contactNumber + " (Parameter: " + actionArgs + ")");
                            } catch (Exception ex) {
                                String errMsg = "CLEAR command not defined for contact number: " + actionArgs ;
                                // logTimed writes to the debug file even when debugEnabled is
                                // false.
                                logTimed(execJD,  errMsg);
                                sendStatus("CLEAR command not defined for" + actionArgs );
                            }
                        }
                        if (debugEnabled) {
                            // Columns of the debug line are padded to fixed widths; the extra
                            // columns are added after padding to 50 characters.
                            String debugMsg = String.format("%3s | %9s | %7s | ",contactNo,jdString ,actionType);
                            debugMsg += actionArgs;
                            if (actionType.equals("PLAY") && !FileUtils.fileExists(actionArgs)) {
                                debugMsg += "  ! FILE NOT FOUND !";
                            }
                            if (!photoMsg.equals(""))  {  // gap for better readability
                                while (debugMsg.length() < 50) { debugMsg += " ";};
                                debugMsg += " | " + photoMsg;
                            }
                            logTimed(execJD,debugMsg);
                        }
                        // RETURN is only scheduled when it is later than the real current Julian
                        // day; simOffset is not applied here.
                        if (actionType.equals("RETURN") && execJD > JulianDateUtils.getCurrentJulianDay()) {
                            returnTime = execJD;
                            addPlayAction(execJD, 19,contactN);
                        }
                        if (verbose) Log.d(tag,"  CSV: " + contactNo  + "|" + jdString + "|" + actionType + "|"+actionArgs +"  |=> " + JulianDateUtils.formatTimeDecimals(execJD, 0.0, 1).replace(" - ", "-"));
                    } // actions[]
                    // Rows that were not added still count, but an execJD of 0 never raises
                    // maxTime.
                    if ((execJD > maxTime) && !actionType.equals("RETURN")) maxTime = execJD;
                }
                // Handled after the parsing above, whose comment test skips REM rows, so it only
                // affects debug output for the rows after it.
                if (fileLine.toUpperCase().startsWith("REM DEBUG")) {
                    debugEnabled = true;
                    // Debug file def may follow ... take over path from words, if there
                    String dPath  = fileLine.substring(9).trim();
                    try {
                        // Without a path the actions file's extension is replaced. Example:
                        // "/x/actions.csv" gives "/x/actions_Debug.txt". A path without a "."
                        // throws and keeps the previous debugFilePath.
                        if (dPath.length() >0)  { debugFilePath = dPath; } else {
                            // same as actions file name
                            debugFilePath = filePath.substring(0,filePath.lastIndexOf(".")) + "_Debug.txt";
                        }

                        // When the access check returns 2, a unique variant of the name is used
                        // instead of the given path.
                        if (StorageUtil.getFileAccess(EclipseService.activity,debugFilePath) == 2 ) {
                            debugFilePath = FileUtils.uniqueFileName(debugFilePath);
                        }
                        EclipseService.writeLog("Debug file: " + debugFilePath);
                    } catch (Exception ex) {
                        // errors while choosing the debug file are ignored
                    }
                    // Header of the debug file; as the first writeLine after the read started, it
                    // truncates any earlier content.
                    writeLine("LanmeVex debug log, File: " + filePath);
                    writeLine("Location: " + EclipseService.observer.getFullName() +
                            String.format(Locale.US, ", Lat %+7.4f\u00B0, Lon %7.4f\u00B0", EclipseService.observer.getLatitude(), EclipseService.observer.getLongitude()));
                    writeLine("All times UTC");
                    // Lists contact times 0 to 4 for reference; contactTimes must hold at least
                    // five entries.
                    for (int i=0; i<5; i++) {
                        logTimed(EclipseService.contactTimes[i], String.format("%3s | %9s | %7s | ", "C" + i,"","Time") + "for information only");
                    }
                    writeLine("");

                }
                // Stops debug lines for the following rows; a later "REM DEBUG" row starts a new
                // header.
                if (fileLine.toUpperCase().startsWith("REM NODEBUG")) {
                    debugEnabled = false;
                }
            }
            Log.d(tag,"ActionsList, maxJD: " + JulianDateUtils.formatDateTime(maxTime,0.0) +
                   ", returnJD: " + JulianDateUtils.formatDateTime(returnTime,0.0) + "  " + returnTime + " Photos: "+photoCount);
            // An earlier RETURN caps maxTime. Example: last action at JD x+0.2 and RETURN at x+0.1
            // give maxTime x+0.1.
            if (returnTime > 0 && returnTime < maxTime) maxTime = returnTime;
            br.close();
        } catch (FileNotFoundException fe) {fe.printStackTrace() ; result += "CSV not found: " + filePath;
            Log.d(tag,"ReadActionsFile: FileNotFound Exception: " + filePath);
        }
        catch (IOException ie)  {ie.printStackTrace(); result += "CSV IO Exception: " + filePath;
            Log.d(tag,"ReadActionsFile: IO Exception");}
        // br is closed only on the success path.
        return result; // empty string  OK
    } // read actions

    /**
     * Leaves the cursor at the first action with time >= searchTime, or at actions.size() when
     * none is. Example: times [1,2,3] with search 2.5 give 2, and search 5 gives 3. The result is
     * only meaningful for a list sorted by time.
     */
    public void seekTo(double searchTime) {
        // go to the first action not before the given time
        currentIndex = -1;
        // The pre-increment starts the scan at 0, because the cursor was set to -1 above.
        while ((++currentIndex <= actions.size()-1) && (searchTime > actions.get(currentIndex).time) ) {}
    }
    /**
     * Lists of size 0 or 1 are already in order. Equal times are never swapped, so their order is
     * kept.
     */
    public void sortActions() {
        // sort actions by time: swap neighbours out of order and step back to check again
        if (actions.size() > 1) {
            double time;
            Action action;
            int i= 0;
            do { action = actions.get(i) ; time = action.time;
                if (time > actions.get(i + 1).time) {
                    // exchange positions in actions array
                    actions.set(i, actions.get(i + 1));
                    actions.set(i + 1, action);
                    // The cursor follows the action it pointed to when that action is swapped.
                    if (i == currentIndex) currentIndex++;
                    else if (i + 1 == currentIndex) currentIndex--;
                    // unsorted event found, so go one step back to check sorting again
                    if (i >= 1) i -= 2;
                }
                // After a swap at i >= 1, i -= 2 followed by this increment steps back one pair.
                // Example: [3,1,2] becomes [1,3,2] at i=0, then [1,2,3] at i=1, then rechecks from
                // i=0.
                i++;
            } while (i < (actions.size()-1) );
        }
    }
    /**
     * Adds an action whose param is "Play " followed by the type number, for example "Play 19" for
     * RETURN.
     */
    public void addPlayAction(double time, int type, int contactNo) {
        // add play action with standard text
        addAction(time, type,contactNo,"Play " + type);
    }
} // action list class
