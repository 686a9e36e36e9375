/*
 * Formats Julian days and epoch milliseconds with SimpleDateFormat and widens the device's time
 * pattern. A Julian day is shifted by TZ/24, converted to epoch millis by JulianDateUtils and
 * formatted in UTC, so the added offset alone sets the wall time. Days below JD 1721423, or a null
 * pattern, fall back to JulianDateUtils' numeric text.
 */
package app.astro2;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatUtils {

    public static String formatPattern(double JD, double TZ, String pattern, Locale locale) {
        if (locale == null) {
            locale = Locale.US;
        }
        if (JD < 1721423.0d || pattern == null || locale == null) {
            return JulianDateUtils.formatDate(JD, TZ);
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        // UTC stops the formatter from applying the device zone on top of TZ.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(JulianDateUtils.toEpochMillis(JD + (TZ / 24.0d))));
    }

    public static String formatEpochMillis(long millis, String pattern, Locale locale) {
        if (locale == null) {
            locale = Locale.US;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(millis));
    }

    public static String getLanguageTag(Locale locale) {
        String lang = locale.getLanguage();
        // es_ES gives "es", pt_BR gives "pt_BR", and a locale with no country gives the language
        // alone.
        if (locale.getCountry().toLowerCase().equals(lang) || locale.getCountry().equals("")) {
            return lang;
        }
        return lang + "_" + locale.getCountry();
    }

    /**
     * For example, "H:mm" becomes "HH:mm:ss" and "h:mm a" becomes "hh:mm:ss a", which is cut to
     * "hh:mm" when fullFormat is false; a pattern SimpleDateFormat rejects becomes "HH:mm:ss".
     */
    public static String getTimePattern(Context ctx, boolean fullFormat) {
        String timePattern = ((SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(ctx)).toPattern().replace("k", "H");
        if (!timePattern.contains("kk")) {
            timePattern = timePattern.replace("k", "kk");
        }
        if (timePattern.startsWith("h") && !timePattern.startsWith("hh")) {
            timePattern = "h" + timePattern;
        }
        if (!timePattern.contains("HH")) {
            timePattern = timePattern.replace("H", "HH");
        }
        if (!timePattern.contains("ss")) {
            // Reuses the character before mm as the seconds separator, or a colon if that
            // character is a quote; mm must follow at least one character.
            if (timePattern.charAt(timePattern.indexOf("mm") - 1) == '\'') {
                timePattern = timePattern.replace("mm", "mm:ss");
            } else {
                timePattern = timePattern.replace("mm", "mm" + timePattern.charAt(timePattern.indexOf("mm") - 1) + "ss");
            }
        }
        // An am/pm marker switches the 24-hour letters to 12-hour ones.
        if (timePattern.contains("a")) {
            timePattern = timePattern.replace("H", "K").replace("k", "h");
        }
        try {
            new SimpleDateFormat(timePattern);
        } catch (Exception e) {
            timePattern = "HH:mm:ss";
        }
        if (fullFormat) {
            return timePattern;
        }
        return timePattern.substring(0, timePattern.indexOf("mm") + 2);
    }

    public static String capitalize(String str) {
        if (str == null || str.length() <= 0) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Maps Arabic-Indic digits and the Arabic decimal separator to ASCII digits and a dot.
     */
    public static String arabicToLatinDigits(String str) {
        return str.replace("\u0660", "0").replace("\u0661", "1").replace("\u0662", "2").replace("\u0663", "3").replace("\u0664", "4").replace("\u0665", "5").replace("\u0666", "6").replace("\u0667", "7").replace("\u0668", "8").replace("\u0669", "9").replace("\u066b", ".");
    }

    public static String formatJulianDay(double JD, double TZ, String pattern, Locale locale) {
        if (locale == null) {
            locale = Locale.US;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Only the shifted day after AstronomyMath.fraction, plus a fixed whole day, is formatted,
        // so the time-of-day fields carry the result.
        return sdf.format(new Date(JulianDateUtils.toEpochMillis(AstronomyMath.fraction(JD + (TZ / 24.0d)) + 2440590.0d)));
    }

    public static String formatJulianDaySafe(double JD, double TZ, String pattern, Locale locale) {
        // The 1e-8 day (under a millisecond) keeps times a hair below a second boundary from
        // truncating to the earlier second in toEpochMillis.
        double JD2 = JD + 1.0E-8d;
        if (locale == null) {
            locale = Locale.US;
        }
        if (JD2 < 1721423.0d || pattern == null || locale == null) {
            return JulianDateUtils.formatDateTime(JD2, TZ);
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(new Date(JulianDateUtils.toEpochMillis(JD2 + (TZ / 24.0d))));
        } catch (Exception e) {
            return JulianDateUtils.formatDateTime(JD2, TZ);
        }
    }

    public static String formatWithDefaultLocale(double JD, double TZ, String pattern) {
        return formatPattern(JD, TZ, pattern, Locale.getDefault());
    }

    public static String getFullTimePattern(Context ctx) {
        return getTimePattern(ctx, true);
    }
}
