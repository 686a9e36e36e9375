/*
 * Runs place lookups on a background thread and reports back through an Android Handler, with the
 * outcome coded in Message.what. Each constructor sets a mode and starts a thread, and run()
 * dispatches on that mode. Mode 1 turns a latitude and longitude into an Address with the platform
 * Geocoder. Mode 11 turns a place name into a GeoCoordinate, trying the Geocoder first and then
 * the GeoNames search service, and run() also has a mode 13 branch that asks GeoNames for a time
 * zone id. The static fields lastRequestTime and geocoderBusy are shared by all instances, so one
 * running reverse lookup affects the others. Handlers receive what = 1 or 11 with a result in obj,
 * or 2, 3, 4 or 12 when nothing usable came back.
 */
package app.astro2;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class GeocodeTask implements Runnable {
    /**
     * Set when run() starts. The GeoCoordinate constructor uses it to treat a busy flag older than
     * 10 seconds as stale, and mode 11 logs elapsed times from it.
     */
    public static long lastRequestTime = 0;
    /**
     * True only while the mode-1 Geocoder call is running. Because every instance shares it, a
     * concurrent mode-1 run answers what = 2.
     */
    public static boolean geocoderBusy = false;
    /**
     * Appended to every GeoNames request as its username query parameter.
     */
    public static String usernameParam = "&username=YOUR_GEONAMES_USERNAME";
    /**
     * Base address of the GeoNames web service; both requests are built on it.
     */
    public static String geoNamesUrl = "https://secure.geonames.org/";
    public static String TAG = "PlanetDroid";
    /**
     * When a caller has set it, mode 1 cancels, purges and clears it after the lookup.
     */
    public Timer timer;
    /**
     * Kept only by the GeoCoordinate and query constructors; the latitude/longitude constructor
     * starts its thread without storing it.
     */
    public Thread thread;
    /**
     * When true, a successful name lookup also fetches the time zone id into coord.tag.
     */
    private boolean fetchTimezone = false;
    private int mode = 0;
    private Context context;
    private double latitude;
    private double longitude;
    private Handler handler;
    private String query;

    /**
     * Starts a reverse lookup at once. Unlike the GeoCoordinate constructor, it does not check
     * geocoderBusy here and leaves that to run().
     */
    public GeocodeTask(Context context, double latitude, double longitude, Handler handler) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.handler = handler;
        this.context = context;
        this.mode = 1;
        new Thread(this).start();
    }

    /**
     * Builds the most specific label available: "street number, town" when a thoroughfare and
     * locality exist, else the town, else the admin area, else the country, else "". For example,
     * thoroughfare "Main St", feature "12" and locality "Springfield" give "Main St 12,
     * Springfield".
     */
    public static String formatAddress(Address address, String separator) {
        String locality;
        if (address.getLocality() != null) {
            locality = address.getLocality();
            if (address.getThoroughfare() != null) {
                String street = address.getThoroughfare();
                if (address.getFeatureName() != null) {
                    street = street + " " + address.getFeatureName();
                }
                locality = street + ", " + locality;
            }
        } else if (address.getAdminArea() != null) {
            locality = address.getAdminArea();
        } else {
            locality = address.getCountryName() != null ? address.getCountryName() : "";
        }

        return locality;
    }

    /**
     * Fills coord from one geoname record. Latitude and longitude always come from lat and lng.
     * The name comes from "name", or else "toponymName". The description comes from "countryName",
     * or else "countryCode". Texts that are missing leave coord's earlier values. An exception at
     * any step returns false, and fields set before it stay set.
     */
    public static boolean parseGeoNamesResult(String record, GeoCoordinate coord) {
        try {
            coord.setLatitude(TaggedTextReader.getDoubleTag("lat", record));
            coord.setLongitude(TaggedTextReader.getDoubleTag("lng", record));
            String text = TaggedTextReader.extractTagContent("name", record);
            if (text == null || text.equals("")) {
                text = TaggedTextReader.extractTagContent("toponymName", record);
            }
            if (text != null && !text.equals("")) {
                coord.name = text;
            }
            text = TaggedTextReader.extractTagContent("countryName", record);
            if (text == null || text.equals("")) {
                text = TaggedTextReader.extractTagContent("countryCode", record);
            }
            if (text != null && !text.equals("")) {
                coord.description = text;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the first record of a GeoNames name search into coord. The query is URL-encoded as
     * UTF-8, so "New York" is sent as "New+York". Returns false when the reported total is below 1
     * or no geoname record is present; otherwise it returns the parse result.
     */
    public static boolean geoNamesSearch(String query, GeoCoordinate coord) {
        String request;
        try {
            request = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            request = query;
        }
        request = geoNamesUrl + "search?&name=" + request + usernameParam;
        String response = FileUtils.downloadText(request);
        int resultCount = TaggedTextReader.getIntTag("totalResultsCount", response);
        Log.d(TAG, "Rq Geonames: " + request + " , cts: " + resultCount);
        if (resultCount < 1) {
            return false;
        }
        TaggedTextReader records = new TaggedTextReader(response, "geoname");
        if (records.getTokenCount() <= 0) {
            return false;
        }
        boolean parsed = parseGeoNamesResult(records.nextToken(), coord);
        // When parsing left the name empty, the raw query serves as the name.
        if (coord.name.equals("")) {
            coord.name = query;
        }
        // Set even when parsing returned false; callers tell the two cases apart by the return
        // value.
        coord.flagged = true;
        return parsed;
    }

    public static String requestTimezoneId(double lat, double lon) {
        // Locale.US keeps '.' as the decimal mark, so 48.1 is sent as "48.1000000" even in locales
        // that use a comma. Seven decimals keep the position to roughly a centimetre.
        String request = String.format(Locale.US, geoNamesUrl + "timezone?lat=%.7f&lng=%.7f" + usernameParam, lat, lon);
        return TaggedTextReader.extractTagContent("timezoneId", FileUtils.downloadText(request));
    }

    /**
     * Called at the start of every run(), so each task installs a new default SSL socket factory
     * for all HttpsURLConnection users in the process. Failures are only printed, and the previous
     * factory then stays.
     */
    public static void installSslContext() {
        try {
            // The platform's default certificate and host name checks stay in force
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forward geocoding with the platform Geocoder, asking for at most one match. The match's
     * locality becomes the name, or the input name when it has none, and its country becomes the
     * description. Returns false when nothing matches or the Geocoder call throws.
     */
    public boolean geocoderLookup(String name, GeoCoordinate coord, Context context) {
        boolean found = false;
        try {
            Geocoder coder = new Geocoder(context);
            List<Address> listFwd = coder.getFromLocationName(name, 1);
            if (listFwd == null || listFwd.size() <= 0) {
                Log.d(TAG, "requestGeocoderCoord: nothing found!");
                return false;
            }
            coord.setLatitude(listFwd.get(0).getLatitude());
            coord.setLongitude(listFwd.get(0).getLongitude());
            String usefulName = listFwd.get(0).getLocality();
            if (usefulName != null && !usefulName.equals("")) {
                coord.name = usefulName;
            } else {
                coord.name = name;
            }
            String desc = listFwd.get(0).getCountryName();
            if (desc != null && !desc.equals("")) {
                coord.description = desc;
            }
            Log.d(TAG, "requestGeocoderCoord, found: " + listFwd.size());
            found = true;
            coord.flagged = true;
            return found;
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return found;
        }
    }

    public static String timezoneForLocation(Location loc) {
        return requestTimezoneId(loc.getLatitude(), loc.getLongitude());
    }

    @Override
    public void run() {
        GeoCoordinate coord;
        boolean locNameFound;
        Message msg;
        // Stamped before any work is done, so the GeoCoordinate constructor can tell how long a
        // busy flag has been held.
        lastRequestTime = System.currentTimeMillis();
        installSslContext();
        switch (mode) {
            case 1:
                // Answers what = 2 when another reverse lookup is running or the coordinates are
                // out of range. Longitude is accepted up to ±360, so 300 passes and 361 does not.
                if (geocoderBusy || Math.abs(latitude) > 90.0d || Math.abs(longitude) > 360.0d) {
                    msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                    return;
                }
                try {
                    // Held only around the blocking Geocoder call. It is cleared again on both the
                    // success and the exception path, and once more after the timer cleanup.
                    geocoderBusy = true;
                    List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1); // at most one result
                    geocoderBusy = false;
                    // what = 1 carries the Address in obj. An empty list gives what = 2, and an
                    // exception gives what = 4.
                    if (addresses.size() > 0) {
                        msg = new Message();
                        msg.what = 1;
                        msg.obj = addresses.get(0);
                        handler.sendMessage(msg);
                    } else {
                        msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    geocoderBusy = false;
                    msg = new Message();
                    msg.what = 4;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
                // The reference is cleared after cancel and purge, so a later check never cancels
                // it twice.
                if (this.timer != null) {
                    this.timer.cancel();
                    this.timer.purge();
                    this.timer = null;
                }
                geocoderBusy = false;
                break;
            case 11:
                msg = new Message();
                coord = new GeoCoordinate();
                // GeoNames is asked only when the platform Geocoder found nothing; both fill the
                // same coord.
                locNameFound = geocoderLookup(query, coord, context);
                Log.d(TAG, "requestGeocoderCoord: " + locNameFound + " after " + (System.currentTimeMillis() - lastRequestTime) + " ms");
                if (!locNameFound) {
                    locNameFound = geoNamesSearch(query, coord);
                }
                if (locNameFound) {
                    coord.flagged = true;
                }
                Log.d(TAG, "requestGeoNamesCoord: " + locNameFound + " after " + (System.currentTimeMillis() - lastRequestTime) + " ms");
                // A hit counts only when its latitude is above -999. obj then carries the coord,
                // with the time zone id in tag when fetchTimezone is set.
                if (locNameFound && coord.getLatitude() > -999.0d) {
                    if (fetchTimezone) {
                        coord.tag = timezoneForLocation(coord.location);
                        Log.d(TAG, "found Timezone: " + coord.tag + " after " + (System.currentTimeMillis() - lastRequestTime) + " ms");
                    }
                    msg.what = 11;
                    msg.obj = coord;
                } else if (coord.getLongitude() == 0.0d) {
                    msg.what = 2;
                } else {
                    msg.what = 12;
                }
                Log.d(TAG, "MSG: " + msg.what);
                handler.sendMessage(msg);
                break;
            // Sends the GeoNames time zone id for latitude and longitude as obj with what = 13.
            // With no break, control falls through to default, which only breaks.
            case 13:
                msg = new Message();
                msg.what = 13;
                msg.obj = requestTimezoneId(latitude, longitude);
                handler.sendMessage(msg);
            default:
                break;
        }
    }

    /**
     * Starts a reverse lookup for coord's position unless another one is running. A busy flag
     * whose last run() started more than 10000 ms ago is treated as stale and cleared. For
     * example, a flag from 12000 ms ago is reset and a thread starts. One from 3000 ms ago sends
     * what = 3 at once, with no thread.
     */
    public GeocodeTask(Context context, GeoCoordinate coord, Handler messageHandler) {
        this.latitude = coord.getLatitude();
        this.longitude = coord.getLongitude();
        this.handler = messageHandler;
        this.context = context;
        this.mode = 1;
        if (!geocoderBusy || System.currentTimeMillis() - lastRequestTime > 10000) {
            geocoderBusy = false;
            this.thread = new Thread(this);
            thread.start();
        } else {
            Message msg = new Message();
            msg.what = 3;
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Starts a forward lookup of the place name _query in mode 11; this mode has no busy check.
     */
    public GeocodeTask(Context context, String _query, Handler messageHandler) {
        this.query = _query;
        this.handler = messageHandler;
        this.context = context;
        this.mode = 11;
        this.thread = new Thread(this);
        thread.start();
    }
}
