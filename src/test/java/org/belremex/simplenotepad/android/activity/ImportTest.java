/*
 * Checks that text shared into the app through ACTION_SEND ends up as a new page.
 * DataImportActivity is expected to finish at once and start PlatformActivity with the APPEND_PAGE
 * and PAGE_TEXT extras. The tests then build the main screen from that intent and check the page
 * file on disk and, in the first test, the editor view. Text may arrive in EXTRA_TEXT, in
 * plain-text ClipData, or behind a content URI in ClipData that the nested SharedFiles provider
 * serves.
 */
package org.belremex.simplenotepad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;

import org.belremex.notepad_shared.activity.AbstractMainActivity;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.simplenotepad.android.AppTestBase;
import org.belremex.simplenotepad.android.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 12: shared plain text becomes a new page, whether or not the main screen is running. */
public class ImportTest extends AppTestBase {

    @Test
    public void sharedTextIsAddedAsNewPage() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        Activity importer = Robolectric.buildActivity(DataImportActivity.class, send).setup().get();
        assertTrue(importer.isFinishing());
        Intent next = shadowOf(importer).getNextStartedActivity();
        assertEquals(PlatformActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(AbstractMainActivity.APPEND_PAGE, false));
        assertEquals("hello", next.getStringExtra(AbstractMainActivity.PAGE_TEXT));

        ActivityController<PlatformActivity> main = Robolectric.buildActivity(PlatformActivity.class, next).setup();
        settle();
        // With no pages saved before, the shared text becomes page 1, so page_1.txt holds it.
        assertEquals("hello", Utils.readIntoString(new File(context().getFilesDir(), "page_1.txt")));
        // Pager pages are found by a tag equal to their 1-based page number.
        TextView page = main.get().findViewById(R.id.main_pager).findViewWithTag(1).findViewById(R.id.edit_text);
        assertEquals("hello", page.getText().toString());

        // Delivering the same intent again to the running screen through newIntent appends a
        // second page rather than overwriting page 1.
        main.newIntent(next);
        settle();
        assertEquals("hello", Utils.readIntoString(new File(context().getFilesDir(), "page_2.txt")));
    }

    /** A files app's provider: it serves page_1.txt as text/plain. */
    public static class SharedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "text/plain"; }
        /**
         * Every URI opens page_1.txt read-only, so the URI case below reads back whatever the
         * first import saved there.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "page_1.txt"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only getType and openFile matter here; the remaining provider methods return null or
         * zero.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void textSharedOnlyInClipDataIsAddedAsNewPage() throws Exception {
        // Registers the provider under the authority named by the content URI used later in this
        // test.
        Robolectric.setupContentProvider(SharedFiles.class, "org.example.files");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        send.setClipData(ClipData.newPlainText(null, "clip text"));
        Intent next = shadowOf(Robolectric.buildActivity(DataImportActivity.class, send).setup().get()).getNextStartedActivity();
        assertEquals("clip text", next.getStringExtra(AbstractMainActivity.PAGE_TEXT));
        // The first import saves "clip text" as page 1, and SharedFiles then serves that file as
        // its content.
        Robolectric.buildActivity(PlatformActivity.class, next).setup();
        settle();

        // The same send intent, still without EXTRA_TEXT, now carries only a raw URI clip, so the
        // importer has to read the text through the provider; page_2.txt then holds the text read
        // from page_1.txt.
        send.setClipData(ClipData.newRawUri(null, Uri.parse("content://org.example.files/notes.txt")));
        next = shadowOf(Robolectric.buildActivity(DataImportActivity.class, send).setup().get()).getNextStartedActivity();
        Robolectric.buildActivity(PlatformActivity.class, next).setup();
        settle();
        assertEquals("clip text", Utils.readIntoString(new File(context().getFilesDir(), "page_2.txt")));
    }
}
