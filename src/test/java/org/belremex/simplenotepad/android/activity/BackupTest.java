/*
 * Writes page files straight into the files directory, opens PlatformActivity and presses backup
 * in its settings dialog, then checks where the backup text goes. With three pages, the text
 * framed by the BEGIN and END NOTEPAD BACKUP lines goes to the clipboard and to last_backup.txt.
 * The send button then starts a chooser around ACTION_SEND, whose stream URI under the backup
 * authority reads back the same text. With six pages, the dialog shows get_np_pro instead of
 * send_email, and no last_backup.txt is written.
 */
package org.belremex.simplenotepad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

import org.belremex.notepad_shared.api.Utils;
import org.belremex.simplenotepad.android.AppTestBase;
import org.belremex.simplenotepad.android.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: settings → backup copies the framed backup, keeps it, and sends it through BackupDataProvider. */
public class BackupTest extends AppTestBase {

    /**
     * The page files exist before the activity is built, so the main screen loads them on start.
     * settle() after setup and after the click lets the loading and backup tasks finish.
     */
    private Activity mainWithPages(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            Utils.writeFromString(new File(context().getFilesDir(), "page_" + i + ".txt"), "page " + i);
        }
        Activity main = Robolectric.buildActivity(PlatformActivity.class).setup().get();
        settle();
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_backup).performClick();
        settle();
        return main;
    }

    @Test
    public void backupGoesToClipboardLastBackupAndSendStream() throws Exception {
        Activity main = mainWithPages(3);
        String backup = ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(backup.startsWith("-----BEGIN NOTEPAD BACKUP-----\n"));
        assertTrue(backup.endsWith("\n-----END NOTEPAD BACKUP-----"));
        assertEquals(backup, Utils.readIntoString(new File(context().getFilesDir(), "last_backup.txt")));

        ShadowDialog.getLatestDialog().findViewById(R.id.send_email).performClick();
        // The chooser's EXTRA_INTENT holds the ACTION_SEND intent, which carries the stream URI.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.belremex.simplenotepad.android.backup", stream.getAuthority());
        // Read through the ContentResolver, so the provider behind that authority must serve
        // exactly the copied text.
        try (InputStream in = context().getContentResolver().openInputStream(stream)) {
            assertEquals(backup, Utils.readIntoString(in));
        }
    }

    @Test
    public void moreThanSixPagerItemsShowsPromotionInstead() throws Exception {
        // With six page files the promotion view replaces the send view, and nothing is kept in
        // last_backup.txt.
        mainWithPages(6);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotNull(shown.findViewById(R.id.get_np_pro));
        assertNull(shown.findViewById(R.id.send_email));
        assertFalse(new File(context().getFilesDir(), "last_backup.txt").exists());
    }
}
