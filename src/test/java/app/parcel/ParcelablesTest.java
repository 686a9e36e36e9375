/*
 * Writes a NamedCount and then a StringPair into one Parcel, rewinds it and reads both back
 * through their CREATORs in the same order. Ending exactly at dataSize shows the readers consume
 * what the writers wrote, including the null second string.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelablesTest {

    @Test
    public void writtenAndReadBackThroughCreators() {
        Parcel parcel = Parcel.obtain();
        new NamedCount("moons", 2).writeToParcel(parcel, 0);
        new StringPair("first", null).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        NamedCount count = NamedCount.CREATOR.createFromParcel(parcel);
        assertEquals("moons", count.getLabel());
        assertEquals(2, count.getCount());
        StringPair pair = StringPair.CREATOR.createFromParcel(parcel);
        assertEquals(parcel.dataSize(), parcel.dataPosition());

        // StringPair has no getters: parcelling the copy again must give the same bytes.
        Parcel again = Parcel.obtain();
        new StringPair("first", null).writeToParcel(again, 0);
        Parcel copy = Parcel.obtain();
        pair.writeToParcel(copy, 0);
        // Compared as strings because assertEquals on two byte arrays checks identity, not
        // contents.
        assertEquals(java.util.Arrays.toString(again.marshall()), java.util.Arrays.toString(copy.marshall()));
        parcel.recycle();
        again.recycle();
        copy.recycle();
    }
}
