/*
 * Opens the calendar event editor prefilled with the given title, description, location, times,
 * all-day and alarm settings, leaving the user to save the event.
 */
package app.astro2;

import android.content.Context;
import android.content.Intent;

public class CalendarEventIntent {

    /**
     * The times are passed as long extras and the flags and minutes as int extras, unchanged.
     * startActivity throws ActivityNotFoundException if no app handles the edit intent.
     */
    public static void addCalendarEvent(Context context, String title, String description, String location, long beginTime, long endTime, int allDay, int hasAlarm, int minutes) {
        Intent intent =
                new Intent(Intent.ACTION_EDIT)
                        .setType("vnd.android.cursor.item/event")
                        .putExtra("title", title)
                        .putExtra("description", description)
                        .putExtra("location", location)
                        .putExtra("allDay", allDay)
                        .putExtra("beginTime", beginTime)
                        .putExtra("hasAlarm", hasAlarm)
                        .putExtra("minutes", minutes)
                        .putExtra("endTime", endTime);
        context.startActivity(intent);
    }
}
