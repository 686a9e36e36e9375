/*
 * Runs GeocodeTask in both directions against a shadow Geocoder that answers from a static list of
 * places. Each task works on its own thread and posts one Message to a main-looper Handler, which
 * collects copies into replies. reply joins the thread, runs the looper until idle so the message
 * is delivered, then takes the newest reply. A second test checks that TaggedTextReader counts the
 * same record whether or not text precedes it.
 */
package app.astro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocodeTaskTest.ShadowPlaceGeocoder.class)
public class GeocodeTaskTest {

    /**
     * Robolectric's ShadowGeocoder keeps its results per Geocoder object and answers forward
     * lookups only in the listener form; GeocodeTask makes its own Geocoder and blocking calls, so
     * this one answers them from a list of places: by locality, and by the nearest place.
     */
    @Implements(Geocoder.class)
    public static class ShadowPlaceGeocoder {
        /**
         * Static so that every Geocoder the task creates sees the same list; each test sets it
         * before starting a task.
         */
        static List<Address> places;

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Returns every place whose locality matches case-insensitively, in list order;
            // maxResults is ignored.
            List<Address> found = new ArrayList<>();
            for (Address a : places) {
                if (a.getLocality().equalsIgnoreCase(name)) found.add(a);
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Picks the nearest place by flat distance in degrees. The strict comparison keeps the
            // earlier place on a tie, and the list must not be empty.
            Address nearest = places.get(0);
            for (Address a : places) {
                if (Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)
                        < Math.hypot(nearest.getLatitude() - latitude, nearest.getLongitude() - longitude)) nearest = a;
            }
            // Always exactly one result.
            return Collections.singletonList(nearest);
        }
    }

    private final List<Message> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles the message after handleMessage returns, so a copy is kept
            // instead.
            replies.add(Message.obtain(msg));
        }
    };

    private static Address place(String locality, double latitude, double longitude) {
        Address a = new Address(Locale.US);
        a.setLocality(locality);
        a.setCountryName("Chile");
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        return a;
    }

    private Message reply(GeocodeTask task) throws InterruptedException {
        // The join is capped at 20 s.
        task.thread.join(20000);
        // Delivers the message the task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the newest reply; if none arrived, index -1 makes remove throw.
        return replies.remove(replies.size() - 1);
    }

    @Test
    public void placeToCoordinatesAndBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPlaceGeocoder.places = Arrays.asList(place("Antofagasta", -23.65, -70.40), place("Calama", -22.46, -68.93));

        // The lower-case query still finds "Calama" through the case-insensitive match.
        Message found = reply(new GeocodeTask(context, "calama", handler));
        // The test expects what 11 with a GeoCoordinate for a forward lookup, and what 1 with an
        // Address for a reverse lookup.
        assertEquals(11, found.what);
        GeoCoordinate coord = (GeoCoordinate) found.obj;
        assertEquals(-22.46, coord.getLatitude(), 1e-9);
        assertEquals(-68.93, coord.getLongitude(), 1e-9);
        // The name comes from the locality and the description from the country name set in place.
        assertEquals("Calama", coord.name);
        assertEquals("Chile", coord.description);
        assertTrue(coord.flagged);

        // Reverse lookup of the same coordinate; Calama is at distance zero, so the shadow returns
        // it.
        Message named = reply(new GeocodeTask(context, coord, handler));
        assertEquals(1, named.what);
        // With an empty second argument, only the locality is expected.
        assertEquals("Calama", GeocodeTask.formatAddress((Address) named.obj, ""));
    }

    @Test
    public void eachReaderCountsItsOwnRecords() {
        // A GeoNames answer starts with text before its first record; a later text starts with one.
        TaggedTextReader answer = new TaggedTextReader("<geonames><geoname>Calama</geoname></geonames>", "geoname");
        // The record is counted once, whether text precedes it or not.
        assertEquals(1, answer.getTokenCount());
        assertEquals("Calama", answer.nextToken());
        TaggedTextReader record = new TaggedTextReader("<geoname>Antofagasta</geoname>", "geoname");
        assertEquals(1, record.getTokenCount());
        assertEquals("Antofagasta", record.nextToken());
    }
}
