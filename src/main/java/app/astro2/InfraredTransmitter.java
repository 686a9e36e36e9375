/*
 * Sends consumer-infrared patterns that are looked up by key in a semicolon-separated text file on
 * storage. transmitWithManager reads the key's value through findCommandValue, parses it as
 * "frequency;durations", and passes it to ConsumerIrManager.transmit; transmitFromContext first
 * fetches the IR system service. Results are integer codes: 0 sent, 1 no IR manager, 2 key not
 * found, 3 file missing, 4 read error, 6 exception.
 */
package app.astro2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class InfraredTransmitter {
    public static String commandsFileName = "ircommands.csv";
    /**
     * The path is built once at class initialisation, so a later change to SystemUtils.storagePath
     * is not picked up.
     */
    public static String commandsFilePath = SystemUtils.storagePath + commandsFileName;
    public static String logTag = "Infrared";

    // Returns the text after "command;" from the first matching line of the file,
    // "2" if no line matches, "3" if the file is missing, "4" on a read error
    public static String findCommandValue(String commandMatch, String path) {
        String line, lowerLine;
        String value = "2";
        // Lower-casing both sides makes the match case-insensitive. Appending ";" stops the key
        // "tv" from matching a line starting "tvon;".
        commandMatch = ((commandMatch) + ";").toLowerCase();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(path));
            // The loop stops at the first matching line, because value then no longer equals "2".
            while ((line = reader.readLine()) != null && value.equals("2")) {
                lowerLine = line.toLowerCase();
                if (lowerLine.startsWith(commandMatch)) {
                    // The value is cut from the lower-cased line, so the rest of the line is
                    // returned in lower case.
                    value = lowerLine.substring(commandMatch.length());
                }
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            value = "3";
            Log.d(logTag, "ReadActionsFile: FileNotFound Exception: " + path);
        } catch (IOException e) {
            e.printStackTrace();
            value = "4";
            Log.d(logTag, "ReadActionsFile: IO Exception");
        }

        Log.d(logTag, "getIRCommand result: " + value);
        return value;
    }

    @SuppressLint("NewApi")
    public static int transmitFromContext(Context context, String command) {
        int result;
        try {
            ConsumerIrManager irManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
            result = transmitWithManager(irManager, command);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while getting the service, including a missing IR service, maps to 6.
            result = 6;
        }
        return result;
    }


    @SuppressLint("NewApi")
    public static int transmitWithManager(ConsumerIrManager irManager, String key) {
        // 1 survives only when irManager is null; every other path overwrites it.
        int result = 1;
        if (irManager != null) {
            try {
                String value = findCommandValue(key, commandsFilePath);
                // The expected value is "frequency;durations". For the line "power;38000;9000 4500
                // 560", freq is 38000 and the pattern is [9000, 4500, 560]. If the frequency field
                // is empty, as in ";9000 4500", it defaults to 38000 Hz.
                if (value.contains(";")) {
                    int values[];
                    int pos = value.indexOf(";");
                    int freq;
                    if (!value.substring(0, pos).equals("")) {
                        freq = Integer.parseInt(value.substring(0, pos));
                    } else freq = 38000;
                    value = value.substring(pos + 1, value.length());
                    Log.d(logTag, "transmitIR, F: " + freq + "Hz,  " + value);
                    // Durations must be separated by exactly one space. A double space yields an
                    // empty token, whose parseInt throws, and that gives 6.
                    String[] valuesStr = value.split(" ");
                    int count = valuesStr.length;
                    values = new int[count];
                    for (int i = 0; i < count; i++) {
                        values[i] = Integer.parseInt(valuesStr[i]);
                    }

                    irManager.transmit(freq, values);
                    result = 0;
                } else {
                    // Without a semicolon, the lookup's error codes "2", "3" and "4" are passed
                    // through as numbers; any other text leaves 2.
                    result = 2;
                    try {
                        // the lookup may have returned an error code
                        result = Integer.parseInt(value); // if result is a string, we get the exception
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = 6;
            }
        }
        return result;
    }
}
