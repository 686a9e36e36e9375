/*
 * Tests BesselElementsFile line numbering with a temporary storage folder. The first test writes a
 * three-record file, then checks that the number readElements returns for a year loads the same
 * line from the in-memory list and from the file, and gives back that year. The second clears the
 * static line list and checks year lookup and bounded stepping against the table. It restores the
 * static fields afterwards, since other tests share them.
 */
package app.actions;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.astro2.SystemUtils;

@RunWith(RobolectricTestRunner.class)
public class BesselElementsFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyReaderNumbersTheFileAlike() throws Exception {
        // The trailing slash matters, because the file name is appended to this path.
        SystemUtils.storagePath = folder.getRoot().getPath() + "/";
        String[] lines = {
                "\"-2999/03/01\",1,625000.5,12.0,-3.0,3.0,0.1,0.5",
                "\"-2999/08/25\",2,625178.5,6.0,-2.5,2.5,0.2,0.5",
                "\"-2998/02/18\",3,625355.5,18.0,-3.1,3.1,0.3,0.5"};
        // The file name the test expects the reader to find under storagePath.
        FileWriter w = new FileWriter(new File(folder.getRoot(), "Besselian elements.csv"));
        for (String line : lines) w.write(line + "\n");
        w.close();

        BesselElementsFile file = new BesselElementsFile(RuntimeEnvironment.getApplication(), true);
        List<String> found = new ArrayList<>();
        // Only the third record has the year -2998, so it is the first and only match.
        int number = BesselElementsFile.readElements(-2998, found);
        assertEquals(lines[2], found.get(0));
        // The number the year search gives loads that same line in the list and from the file.
        assertEquals(lines[2], file.getLineAt(number, false));
        assertEquals(lines[2], BesselElementsFile.readLineAt(number));
        assertEquals(-2998, file.getYear(number));
    }

    @Test
    public void withoutElementsFileYearsStayAroundTheTable() {
        // These statics are shared between tests, so they are saved and restored in finally.
        String storage = SystemUtils.storagePath, path = BesselElementsFile.filePath;
        List<String> saved = BesselElementsFile.elementLines;
        SystemUtils.storagePath = folder.getRoot().getPath() + "/";
        // Cleared so the lookups below cannot use lines loaded by the other test.
        BesselElementsFile.elementLines = null;
        try {
            BesselElementsFile file = new BesselElementsFile(RuntimeEnvironment.getApplication(), true);
            // A year outside the table finds no list line: 999 lies just before the first one.
            assertEquals(999, file.findIndexForYear(1950, true));
            // A backward search steps from table row 0 to line 12806, the last record before
            // 1973; line 12807 is table row 0 itself.
            assertEquals(1972, file.getYearBounded(BesselElementsFile.normalizeIndex(-1), true));
            assertEquals(1973, file.getYearBounded(12807, true));
        } finally {
            BesselElementsFile.elementLines = saved;
            BesselElementsFile.filePath = path;
            SystemUtils.storagePath = storage;
        }
    }
}
