/*
 * Checks the access levels getFileAccess reports for a file in the app's own data folder, a
 * missing file, and a shared Documents file before and after a persisted tree grant.
 * takePersistablePermission stores the granted tree in persistedUri, and getDocumentPath maps that
 * tree back to a folder path.
 */
package app.astro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.DocumentsContract;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilTest {

    @Test
    public void accessStateOfReadableMissingAndUngrantedFiles() {
        Context context = RuntimeEnvironment.getApplication();
        String own = StorageUtil.getDataDirectory(context) + "/LanmeVex.csv";
        String shared = Environment.getExternalStorageDirectory() + "/Documents/LanmeVex.csv";
        FileUtils.writeFile("C1;-00:00:10;SPEAK;Ten", own);
        FileUtils.writeFile("C1;-00:00:10;SPEAK;Ten", shared);

        // The test expects 3 for a readable file, less than 2 for a missing one, and 2 for a
        // shared file without a grant.
        assertEquals(3, StorageUtil.getFileAccess(context, own));
        assertTrue(StorageUtil.getFileAccess(context, own + ".bak") < 2);
        assertEquals(2, StorageUtil.getFileAccess(context, shared));

        // a kept grant of the Documents tree makes the shared file readable
        Intent picked = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Documents"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Keeps the read and write grant and stores the tree URI in persistedUri, which is read
        // below.
        StorageUtil.takePersistablePermission(context, picked);
        assertEquals(3, StorageUtil.getFileAccess(context, shared));
        // The Documents tree must map back to the folder that holds the shared file.
        assertEquals(new File(shared).getParent(), StorageUtil.getDocumentPath(context, StorageUtil.persistedUri));
    }
}
