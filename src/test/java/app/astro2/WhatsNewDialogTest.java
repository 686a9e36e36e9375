/*
 * Shows the what's-new dialog from string resources and checks that a second call with the same
 * preferences name and version number opens no new dialog.
 */
package app.astro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;
import com.eclipsedroidfree.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewDialogTest {

    @Test
    public void showsOncePerVersionWithResourceTexts() {
        // setup runs the activity through its lifecycle so it can show a dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        WhatsNewDialog.showWhatsNewResId(activity, R.string.whatsNewTitle, R.string.whatsNewText, "prefs", 5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.whatsNewTitle),
                org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        // The text is shown in a TextView set as the dialog's view.
        TextView text = (TextView) org.robolectric.Shadows.shadowOf(dialog).getView();
        assertEquals(activity.getString(R.string.whatsNewText), text.getText().toString());

        WhatsNewDialog.showWhatsNewResId(activity, R.string.whatsNewTitle, R.string.whatsNewText, "prefs", 5);
        // The latest dialog is still the first one, so the repeated call with version 5 showed
        // nothing.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
