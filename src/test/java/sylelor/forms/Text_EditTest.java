/*
 * Robolectric tests of the Text_Edit screen, which opens the file named by the fileName extra. One
 * test loads a file with \r\n line endings, appends a line and saves it with the Save button; it
 * expects the file to be rewritten, RESULT_OK, and the screen to finish. The other makes the write
 * fail and expects the screen to stay open with its edits still marked unsaved.
 */
package sylelor.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.eclipsedroidfree.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Text_EditTest {

    @Test
    public void saveButtonWritesTheEditedText() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "location.txt");
        // Lines end in \r\n, with none after the last, to see how the editor treats them on load
        // and on save.
        Files.write(file.toPath(), "Home;52.5;13.4;34;null\r\nWork;48.1;11.6;520;null".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Text_Edit.class).putExtra("fileName", file.getPath());
        Text_Edit editor = Robolectric.buildActivity(Text_Edit.class, intent).setup().get();

        EditText text = editor.findViewById(R.id.editText);
        // Each \r\n shows as a plain \n in the editor.
        assertEquals("Home;52.5;13.4;34;null\nWork;48.1;11.6;520;null", text.getText().toString());
        text.append("\nSea;54.2;7.9;0;null");
        assertTrue(editor.modified);

        editor.findViewById(R.id.saveButton).performClick();
        // The whole file is compared, so it must be written back with \n endings only and no
        // trailing line break.
        assertEquals("Home;52.5;13.4;34;null\nWork;48.1;11.6;520;null\nSea;54.2;7.9;0;null",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }

    /** A write that fails (the file's folder is a plain file) keeps the editor open and its edits unsaved. */
    @Test
    public void failedSaveKeepsTheEdits() throws Exception {
        File notAFolder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notAFolder");
        Files.write(notAFolder.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // The file's parent is a plain file, so opening this path for writing fails in the file
        // system.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Text_Edit.class)
                .putExtra("fileName", new File(notAFolder, "location.txt").getPath());
        // The controller is kept so that the rest of the lifecycle can be run at the end.
        ActivityController<Text_Edit> controller = Robolectric.buildActivity(Text_Edit.class, intent).setup();
        Text_Edit editor = controller.get();
        ((EditText) editor.findViewById(R.id.editText)).append("Sea;54.2;7.9;0;null");

        editor.findViewById(R.id.saveButton).performClick();
        assertFalse(editor.isFinishing());
        assertTrue(editor.modified);
        assertEquals(editor.getString(R.string.saveFailedMessage), ShadowToast.getTextOfLatestToast());

        // The menu's Save leaves the text marked unsaved, so Back still asks.
        shadowOf(editor).clickMenuItem(1);
        assertTrue(editor.modified);
        // Ends the lifecycle with modified still true; the test fails if pausing, stopping or
        // destroying throws.
        controller.pause().stop().destroy();
    }
}
