/*
 * Checks that a backup arriving from outside the app, through ACTION_VIEW of a file or an
 * ACTION_SEND stream, reaches the main screen as a restore. The file helper registers text under a
 * content URI in the shadow content resolver, and backupOfOnePage makes real backup text with the
 * app's own BackupRestore. RestoreActivity is expected to finish and start PlatformActivity with
 * RESTORE_FROM_URI; the main screen then offers append, which writes the backed-up page after the
 * existing one.
 */
package org.belremex.simplenotepad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import org.belremex.notepad_shared.activity.AbstractMainActivity;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.BackupRestore;
import org.belremex.simplenotepad.android.AppTestBase;
import org.belremex.simplenotepad.android.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: RestoreActivity hands an opened or shared backup to the main screen, which restores it. */
public class RestoreFromOutsideTest extends AppTestBase {

    /**
     * The URI is known only to the shadow resolver's stream registry; no provider is set up for
     * it.
     */
    private Uri file(String name, String text) throws Exception {
        Uri uri = Uri.parse("content://org.example.files/" + name);
        shadowOf(context().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes("UTF-8")));
        return uri;
    }

    /**
     * Writes page 1 and launches the main screen once before calling backup, so the returned
     * backup holds the single page "page 1".
     */
    private String backupOfOnePage() throws Exception {
        Utils.writeFromString(new File(context().getFilesDir(), "page_1.txt"), "page 1");
        Robolectric.buildActivity(PlatformActivity.class).setup();
        settle();
        return DIRegistry.getInstanceForType(context(), BackupRestore.class).backup();
    }

    @Test
    public void openedBackupFileIsOfferedForAppendInMainScreen() throws Exception {
        Uri uri = file("notes.simplenotepadbackup", backupOfOnePage());
        Activity restore = Robolectric.buildActivity(RestoreActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        assertTrue(restore.isFinishing());
        Intent next = shadowOf(restore).getNextStartedActivity();
        assertEquals(PlatformActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(AbstractMainActivity.RESTORE_FROM_URI, false));

        Robolectric.buildActivity(PlatformActivity.class, next).setup();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.append).performClick();
        settle();
        // Page 1 still exists, so the appended page becomes page 2.
        assertEquals("page 1", Utils.readIntoString(new File(context().getFilesDir(), "page_2.txt")));
    }

    /** A stream shared as the app sends backups, resolved by the system as a sending app's would be. */
    private Intent shared(Uri stream) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, stream);
        // Resolving through the package manager checks the manifest: exactly one activity,
        // RestoreActivity, must accept an octet-stream share, and the intent is then addressed to
        // it by class.
        List<ResolveInfo> found = context().getPackageManager().queryIntentActivities(send, 0);
        assertEquals(1, found.size());
        assertEquals(RestoreActivity.class.getName(), found.get(0).activityInfo.name);
        return send.setClassName(context(), found.get(0).activityInfo.name);
    }

    @Test
    public void otherSharedStreamsPassOnlyWithBackupMarkers() throws Exception {
        Uri backup = file("shared.txt", backupOfOnePage());
        Uri plain = file("plain.txt", "just text");
        Activity restore = Robolectric.buildActivity(RestoreActivity.class, shared(plain)).setup().get();
        settle();
        // Text without the backup markers is dropped, so no activity is started.
        assertNull(shadowOf(restore).getNextStartedActivity());

        restore = Robolectric.buildActivity(RestoreActivity.class, shared(backup)).setup().get();
        settle();
        // A backup stream is passed on with its URI unchanged as EXTRA_STREAM.
        assertEquals(backup, shadowOf(restore).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
