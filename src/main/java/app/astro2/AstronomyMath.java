/*
 * Static helpers for the astronomy code. They cover coordinate conversions on caller-supplied
 * arrays, great-circle distance and bearing, ecliptic-to-equatorial and horizon transforms,
 * sidereal time, angle normalisation, and locale-aware formatting and lenient parsing. Angles are
 * radians unless a method takes or returns hours or degrees. Spherical arrays are [longitude,
 * latitude, radius] and polar arrays are [angle, radius]. The static locale drives all number
 * formatting.
 */
package app.astro2;

import java.util.Locale;
import java.util.StringTokenizer;

public class AstronomyMath {
    public static Locale locale = Locale.getDefault();

    public static String formatSignedAngle(double radians, String style) {
        // Only positive values under 100 degrees get a "+": 45 degrees gets "+", while 120 degrees
        // gets no prefix, and negatives get "-".
        String sign = radians >= 0.0D ? (radians >= Math.toRadians(100.0D) ? "" : "+") : "-";
        return sign + formatAngle(Math.abs(radians), "\u00b0", "'", "\"", style);
    }

    public static String formatHours(double radians, String style) {
        // Dividing by 15 makes formatAngle's degree conversion yield hours: pi radians (180
        // degrees) becomes 12h.
        return formatAngle(radians / 15.0D, "h", "m", "s", style);
    }

    /**
     * Shifts longitudes so A sits at longitude 0, then rotates the x-z plane by latA so A lands at
     * (0, 0). B's new longitude and latitude then give its distance from A and its bearing from
     * north.
     */
    public static AngularPair computeDistanceBearing(double lonA, double latA, double lonB, double latB) {
        double[] src = new double[3];
        double[] dst = new double[3];
        src[0] = lonB - lonA;
        src[1] = latB;
        src[2] = 1.0D;
        sphericalToCartesian(src, dst);
        double[] plane = new double[2];
        plane[0] = dst[0];
        plane[1] = dst[2];
        double[] polar = new double[2];
        cartesianToPolar(plane, polar);
        polar[0] = polar[0] - latA;
        polarToPlane(polar, plane);
        dst[0] = plane[0];
        dst[2] = plane[1];
        convertToSpherical(dst, src);
        // This is the spherical distance from (0, 0). Example: B at new longitude 0 and latitude
        // 30 degrees gives cos 0 * cos 30 = cos 30, so 30 degrees.
        double distance = Math.acos(Math.cos(src[0]) * Math.cos(src[1]));
        // Zero distance returns bearing 0, avoiding division by sin 0. Example: new latitude 0 and
        // longitude 90 degrees gives 90 - asin(0), a bearing of 90 degrees.
        double bearing = distance == 0.0D ? 0.0D : 1.5707963267948966D - Math.asin(Math.sin(src[1]) / Math.sin(distance));
        // The asin result only covers the eastern half, so a negative new longitude mirrors the
        // bearing to 2 pi minus itself.
        if (normalizeSigned(src[0]) < 0.0D) bearing = 2.0D * Math.PI - bearing;
        return new AngularPair(distance, normalizeAngle(bearing));
    }

    /**
     * out[0] is the angle from atan2Angle, in (-pi, pi]; out[1] is the distance from the origin.
     */
    public static void cartesianToPolar(double[] in, double[] out) {
        out[0] = atan2Angle(in[0], in[1]);
        out[1] = Math.sqrt((in[0] * in[0]) + (in[1] * in[1]));
    }

    /**
     * Fills out with longitude in (-pi, pi], latitude in [-pi/2, pi/2] and radius.
     */
    public static void toSpherical(double x, double y, double z, double[] out) {
        out[0] = Math.atan2(y, x);
        double horizontal = (x * x) + (y * y);
        out[1] = Math.atan2(z, Math.sqrt(horizontal));
        out[2] = Math.sqrt(horizontal + (z * z));
    }

    /**
     * The last character of style is the number of decimals. "dms" and "dm" prefixes give
     * sexagesimal output, and anything else gives plain decimal degrees. Example: "dm1" with
     * 10.2499 degrees uses portion 600, rounds 6149.94 to 6150, giving 10.25 plus 0.1/600. That
     * prints 10 degrees and 15.0 minutes at width 4.
     */
    public static String formatAngle(double angle, String unit1, String unit2, String unit3, String style) {
        double deg = Math.toDegrees(angle);
        double absDegrees = Math.abs(deg);
        // Arabic locales drop the zero-pad flag; other locales zero-pad minutes and seconds.
        String spacing = locale.getLanguage().startsWith("ar") ? " %" : " %0";
        if (style.startsWith("dms")) {
            // Subtracting 48 turns the final digit character into its value, so style must end in
            // a digit. The added tenth of a step keeps the later floor from dropping just below a
            // boundary.
            double portion = Math.pow(10.0D, style.charAt(style.length() - 1) - 48) * 3600.0D;
            absDegrees = (Math.round(absDegrees * portion) / portion) + (0.1D / portion);
        } else if (style.startsWith("dm")) {
            double portion = Math.pow(10.0D, style.charAt(style.length() - 1) - 48) * 60.0D;
            absDegrees = (Math.round(absDegrees * portion) / portion) + (0.1D / portion);
        }
        int precision = style.charAt(style.length() - 1) - 48;
        int width = precision == 0 ? 2 : precision + 3;
        if (style.startsWith("dm")) {
            // Degrees carry the sign of the input angle; minutes and seconds stay unsigned.
            double wholeDegrees = Math.signum(angle) * Math.floor(absDegrees);
            double minutes = fraction(absDegrees) * 60.0D;
            if (style.startsWith("dms")) {
                double seconds = fraction(minutes) * 60.0D;
                // minutes - seconds / 60 leaves the whole minutes, since the seconds field carries
                // their fraction.
                return String.format(locale, "%2.0f" + unit1 + spacing + "2.0f" + unit2 + spacing + width + "." + precision + "f" + unit3, wholeDegrees, minutes - seconds / 60.0D, seconds);
            }
            return String.format(locale, "%2.0f" + unit1 + spacing + width + "." + precision + "f" + unit2, wholeDegrees, minutes);
        }
        // Plain style prints the signed raw angle in degrees, without the rounding nudge.
        return String.format(locale, "%" + width + "." + precision + "f" + unit1, Math.toDegrees(angle));
    }

    /**
     * in holds ecliptic longitude and latitude, and out receives right ascension and declination.
     * Right ascension uses the half-angle form 2 * atan(y / (cos dec + cos b cos l)), giving a
     * value in (-pi, pi). A zero denominator yields pi.
     */
    public static void eclipticToEquatorial(double[] in, double obliquity, double[] out) {
        out[1] = Math.asin((Math.sin(in[1]) * Math.cos(obliquity)) + (Math.cos(in[1]) * Math.sin(obliquity) * Math.sin(in[0])));
        double y = (-Math.sin(in[1]) * Math.sin(obliquity)) + (Math.cos(in[1]) * Math.cos(obliquity) * Math.sin(in[0]));
        double x = Math.cos(out[1]) + (Math.cos(in[1]) * Math.cos(in[0]));
        if (x == 0.0D) {
            out[0] = Math.PI;
        } else {
            out[0] = Math.atan(y / x) * 2.0D;
        }
    }

    /**
     * in[0] is the hour angle and in[1] the declination, with latitude in radians. out[1] is
     * altitude. out[0] is azimuth by the same half-angle form, then shifted up by whole turns into
     * [0, 2 pi).
     */
    public static void computeAltitudeAzimuth(double[] in, double latitude, double[] out) {
        out[1] = Math.asin((Math.sin(latitude) * Math.sin(in[1])) + (Math.cos(latitude) * Math.cos(in[1]) * Math.cos(in[0])));
        out[0] = Math.atan(((Math.cos(out[1]) + (Math.cos(latitude) * Math.sin(in[1]))) - (Math.sin(latitude) * Math.cos(in[1]) * Math.cos(in[0]))) / (Math.cos(in[1]) * Math.sin(in[0]))) * 2.0D;
        while (out[0] < 0.0D) {
            out[0] = out[0] + 6.283185307179586D;
        }
    }

    /**
     * Splits on spaces and "=" and returns the first token that parses as a double, or 0 if none
     * does. Example: "tz = +2.5 h" gives 2.5.
     */
    public static double parseFirstNumber(String text) {
        StringTokenizer tokenizer = new StringTokenizer(text, " =");
        boolean found = false;
        double value = 0.0D;
        while (tokenizer.hasMoreElements() && !found) {
            try {
                value = Double.parseDouble(tokenizer.nextToken());
                found = true;
            } catch (Exception ignored) {
            }
        }
        return value;
    }

    /**
     * A "/" splits the text and both sides are parsed recursively; a zero denominator returns the
     * numerator. Otherwise, characters other than digits, ".", ",", "+" and "-" become spaces, and
     * only the first run is kept. Commas then become points and pluses are dropped. Examples:
     * "1/2" gives 0.5, "12,5 km" gives 12.5, and unparseable or empty text gives 0.
     */
    public static double parseNumber(String text) {
        if (text.contains("/")) {
            double numerator = parseNumber(text.substring(0, text.indexOf("/")));
            double denominator = parseNumber(text.substring(text.indexOf("/") + 1));
            return denominator != 0.0D ? numerator / denominator : numerator;
        }
        String sanitized = text.replaceAll("[^\\d.,+-]", " ").trim();
        if (sanitized.contains(" ")) {
            sanitized = sanitized.substring(0, sanitized.indexOf(" "));
        }
        sanitized = sanitized.replace(",", ".").replace("+", "");
        try {
            return Double.valueOf(sanitized);
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }

    public static void polarToPlane(double[] polar, double[] plane) {
        plane[0] = polar[1] * Math.cos(polar[0]);
        plane[1] = polar[1] * Math.sin(polar[0]);
    }

    public static void sphericalToCartesian(double[] spherical, double[] cartesian) {
        cartesian[0] = spherical[2] * Math.cos(spherical[1]) * Math.cos(spherical[0]);
        cartesian[1] = spherical[2] * Math.cos(spherical[1]) * Math.sin(spherical[0]);
        cartesian[2] = spherical[2] * Math.sin(spherical[1]);
    }

    /**
     * Returns sidereal time in hours within [0, 24). Longitude is in degrees, and dividing by 15
     * turns it into hours. The day-fraction term adds 0.5 because Julian days begin at noon.
     */
    public static double computeSiderealTime(double julianDate, double longitude) {
        return modulo(((julianDate - 2443873.5D) * 0.06570982237D) + 6.604441111D + (longitude / 15.0D) + (fraction(julianDate + 0.50001D) * 24.0D), 24.0D);
    }

    /**
     * Converts degrees to radians before sign handling and formatting.
     */
    public static String formatDegrees(double degrees, String style) {
        return formatSignedAngle(degrees * 0.017453292519943295D, style);
    }

    public static void convertToSpherical(double[] in, double[] out) {
        toSpherical(in[0], in[1], in[2], out);
    }

    /**
     * Takes (x, y), the reverse of Math.atan2's argument order.
     */
    public static double atan2Angle(double x, double y) {
        return Math.atan2(y, x);
    }

    /**
     * Always in [0, 1), negatives included: -1.25 gives 0.75.
     */
    public static double fraction(double value) {
        double floorValue = Math.floor(value);
        return value - floorValue;
    }

    /**
     * The cast truncates toward zero: "2.9" gives 2 and "-2.9" gives -2.
     */
    public static int parseInteger(String text) {
        return (int) parseNumber(text);
    }

    /**
     * Result lies in (-pi, pi]. The first loop lifts the value to at least pi, and the second
     * lowers it by whole turns. Example: 0 rises to 2 pi, then falls back to 0.
     */
    public static double normalizeSigned(double angle) {
        while (angle < Math.PI) {
            angle += 6.283185307179586D;
        }
        while (angle > Math.PI) {
            angle -= 6.283185307179586D;
        }
        return angle;
    }

    /**
     * Result lies in [0, 2 pi]; exactly 2 pi is left unchanged.
     */
    public static double normalizeAngle(double angle) {
        while (angle < 0.0D) {
            angle += 6.283185307179586D;
        }
        while (angle > 6.283185307179586D) {
            angle -= 6.283185307179586D;
        }
        return angle;
    }

    /**
     * Takes the sign of base: modulo(-1, 24) is 24 * 0.9583 = 23. A zero base returns 0.
     */
    public static double modulo(double value, double base) {
        if (base != 0.0D) {
            return base * fraction(value / base);
        }
        return 0.0D;
    }

    /**
     * Example: 7.3 with step 0.5 gives round(14.6) = 15, so 7.5. A zero step returns the value
     * unchanged.
     */
    public static double roundToStep(double value, double step) {
        if (step != 0.0D) {
            return Math.round(value / step) * step;
        }
        return value;
    }
}
