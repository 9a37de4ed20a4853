package org.belremex.simplenotepad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;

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

    private Uri file(String name, String text) throws Exception {
        Uri uri = Uri.parse("content://org.example.files/" + name);
        shadowOf(context().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes("UTF-8")));
        return uri;
    }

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
        assertEquals("page 1", Utils.readIntoString(new File(context().getFilesDir(), "page_2.txt")));
    }

    @Test
    public void otherSharedStreamsPassOnlyWithBackupMarkers() throws Exception {
        Uri backup = file("shared.txt", backupOfOnePage());
        Uri plain = file("plain.txt", "just text");
        Activity restore = Robolectric.buildActivity(RestoreActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, plain)).setup().get();
        settle();
        assertNull(shadowOf(restore).getNextStartedActivity());

        restore = Robolectric.buildActivity(RestoreActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, backup)).setup().get();
        settle();
        assertEquals(backup, shadowOf(restore).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
