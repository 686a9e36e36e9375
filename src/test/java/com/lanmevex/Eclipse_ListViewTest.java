/*
 * Drives the Eclipse_ListView activity and inspects its static eclipseRows, the maps behind the
 * list. eclipses() keeps only rows with a non-negative eclipseNumber, each an index into
 * EphemerisTable. The test checks three things. The default rows run in consecutive table order,
 * the first before now and all before end2026. showYearRange returns whether a year gave rows. A
 * click stores the choice in statics and preferences and finishes with RESULT_OK.
 */
package com.lanmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.eclipsedroidfree.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.actions.EclipseService;
import app.astro.EclipseCalculator;
import app.astro.EphemerisTable;
import app.astro2.JulianDateUtils;

/**
 * The eclipse list of the free edition: built-in table rows ("date  -  type" with the type's
 * icon), the year list with its cut-off after 2026, and picking a row.
 */
@RunWith(RobolectricTestRunner.class)
public class Eclipse_ListViewTest {

    private static List<Map<String, Object>> eclipses() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : Eclipse_ListView.eclipseRows)
            if ((Integer) row.get("eclipseNumber") >= 0) rows.add(row);
        return rows;
    }

    @Test
    public void listsTableRowsUpTo2026AndPicksOne() {
        EclipseService.calculator = new EclipseCalculator(0);
        Eclipse_ListView list = Robolectric.buildActivity(Eclipse_ListView.class).setup().get();
        // Julian day at the start of 2027, the exclusive upper bound for every listed eclipse.
        double end2026 = JulianDateUtils.julianDayFromDate(2027, 1, 1.0, 0.0);

        // Default range: from the last eclipse before now on, ascending, none after 2026.
        List<Map<String, Object>> rows = eclipses();
        for (int i = 0; i < rows.size(); i++) {
            int n = (Integer) rows.get(i).get("eclipseNumber");
            // Column 0 of a table row is compared with Julian days, here and below.
            assertTrue(EphemerisTable.get(n, 0) < end2026);
            // Each number is one more than the last, so the rows are ascending and none is
            // skipped.
            if (i > 0) assertEquals((Integer) rows.get(i - 1).get("eclipseNumber") + 1, n);
        }
        // Guarded because the default range can hold no rows at all, for example when now is past
        // the table's listed years.
        if (!rows.isEmpty())
            assertTrue(EphemerisTable.get((Integer) rows.get(0).get("eclipseNumber"), 0) < JulianDateUtils.getCurrentJulianDay());

        // 2026: the annular eclipse of 17 February and the total one of 12 August.
        assertTrue(list.showYearRange(2026));
        rows = eclipses();
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).get("text").toString().endsWith("  -  annular"));
        assertEquals(R.drawable.icon_annular, rows.get(0).get("icon"));
        assertTrue(rows.get(1).get("text").toString().endsWith("  -  total"));
        assertEquals(R.drawable.icon_total, rows.get(1).get("icon"));
        int august = (Integer) rows.get(1).get("eclipseNumber");
        assertEquals(2026, JulianDateUtils.getYear(EphemerisTable.get(august, 0), 0.0));

        // 2027 is in the table, but the free edition lists nothing after 2026.
        assertFalse(list.showYearRange(2027));

        // Picking the August row makes it the selected eclipse.
        list.showYearRange(2026);
        ListView lv = list.getListView();
        // The click position is the row's index in eclipseRows, which also counts the rows that
        // eclipses() filtered out.
        int position = Eclipse_ListView.eclipseRows.indexOf(rows.get(1));
        lv.performItemClick(null, position, position);
        assertEquals(august, Eclipse_ListView.selectedEclipse);
        assertEquals(august, EclipseService.eclipseNumber);
        assertEquals(august, list.getSharedPreferences(EclipseService.settingsName, Context.MODE_PRIVATE).getInt("eclipseNumber", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The pick also closes the list.
        assertTrue(list.isFinishing());
    }
}
