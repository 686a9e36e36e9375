/*
 * Shows that Settings equality and hashing ignore the fields in which day and night differ, so the
 * HashSet keeps only one of them.
 */
package app.settings;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SettingsDataTest {

    @Test
    public void equalSettingsAreOneEntryOfASet() {
        Settings day = new Settings(true, false, "t1", true, "Ann", "ann@example.org", false, 5000L, 1L, null);
        Settings night = new Settings(true, true, "t1", true, "Ann B.", "b@example.org", false, 9000L, 1L, null);
        Set<Settings> set = new HashSet<>();
        set.add(day);
        set.add(night);
        assertEquals(day, night);
        assertEquals(1, set.size());
    }
}
