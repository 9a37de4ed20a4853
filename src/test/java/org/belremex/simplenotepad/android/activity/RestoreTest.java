/*
 * Walks the restore path opened from the settings dialog. The user chooses a source (the
 * clipboard, the last backup or a picked file), and the restore then either runs at once or offers
 * append, replace and a view of the backup's page titles. Helpers write page files before
 * launching, make a backup through BackupRestore and put text on the system clipboard. openRestore
 * opens settings from the menu and presses restore, returning the source dialog. After a restore
 * that changes pages the main screen must finish and start itself again, which
 * assertStartsMainAgain checks.
 */
package org.belremex.simplenotepad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.BackupRestore;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.simplenotepad.android.AppTestBase;
import org.belremex.simplenotepad.android.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 10: settings → restore picks a source, then restores at once, or appends / replaces / lists. */
public class RestoreTest extends AppTestBase {

    /**
     * Page files are written before the launch so that the screen opens with them.
     */
    private Activity launchWithPages(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            Utils.writeFromString(page(i), "page " + i);
        }
        return launch();
    }

    private Activity launch() {
        Activity main = Robolectric.buildActivity(PlatformActivity.class).setup().get();
        settle();
        return main;
    }

    private File page(int no) {
        return new File(context().getFilesDir(), "page_" + no + ".txt");
    }

    /**
     * Some tests call this only for its effect, before choosing the use_last source.
     */
    private String backup() throws Exception {
        return DIRegistry.getInstanceForType(context(), BackupRestore.class).backup();
    }

    private void setClipboard(String text) {
        ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", text));
    }

    /**
     * Each call opens a new settings dialog; the dialog returned is the one that pressing restore
     * opened.
     */
    private Dialog openRestore(Activity main) {
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_restore).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void assertStartsMainAgain(Activity main) {
        assertTrue(main.isFinishing());
        assertEquals(PlatformActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appendViewAndReplaceIntoNotepadWithPages() throws Exception {
        Activity main = launchWithPages(2);
        setClipboard(backup());
        Dialog source = openRestore(main);
        // The clipboard holds backup text, so its source is offered.
        assertEquals(View.VISIBLE, source.findViewById(R.id.use_clipboard).getVisibility());
        assertEquals(View.VISIBLE, source.findViewById(R.id.use_last).getVisibility());
        source.findViewById(R.id.use_clipboard).performClick();
        settle();
        Dialog details = ShadowDialog.getLatestDialog();
        // The details dialog is kept in a variable because view_backup opens another dialog on top
        // of it.
        details.findViewById(R.id.view_backup).performClick();
        ListView titles = ShadowDialog.getLatestDialog().findViewById(R.id.restore_contents_list);
        // The backup holds the two pages, listed by their text.
        assertEquals(2, titles.getAdapter().getCount());
        assertEquals("page 2", titles.getAdapter().getItem(1));
        details.findViewById(R.id.append).performClick();
        settle();
        // Append keeps pages 1 and 2 and writes the backup after them, as pages 3 and 4.
        assertEquals("page 1", Utils.readIntoString(page(3)));
        assertEquals("page 2", Utils.readIntoString(page(4)));
        assertStartsMainAgain(main);

        main = launch();
        // use_last now restores the two-page backup, while storage holds four pages.
        openRestore(main).findViewById(R.id.use_last).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.replace).performClick();
        settle();
        // Replace leaves exactly the two backed-up pages: page 3 is gone and page 2 holds its
        // backed-up text.
        assertEquals(2, DIRegistry.getInstanceForType(context(), PageStorage.class).getPageCount());
        assertEquals("page 2", Utils.readIntoString(page(2)));
        assertFalse(page(3).exists());
        assertStartsMainAgain(main);
    }

    @Test
    public void emptyNotepadRestoresAtOnce() throws Exception {
        launchWithPages(2);
        backup();
        PageStorage storage = DIRegistry.getInstanceForType(context(), PageStorage.class);
        // Emptying both pages leaves no written page before the relaunch.
        storage.savePage(2, "");
        storage.savePage(1, "");
        Activity main = launch();
        // No append or replace button is clicked; with the notepad empty, choosing the source
        // restores the two pages directly.
        openRestore(main).findViewById(R.id.use_last).performClick();
        settle();
        assertEquals(2, storage.getPageCount());
        assertEquals("page 1", Utils.readIntoString(page(1)));
        assertStartsMainAgain(main);
    }

    @Test
    public void textWithoutMarkersIsNotOfferedAndBrokenDataIsRefused() throws Exception {
        Activity main = launch();
        backup();
        setClipboard("no backup here");
        Dialog source = openRestore(main);
        // Text without backup markers hides the clipboard source, while use_last stays offered.
        assertEquals(View.GONE, source.findViewById(R.id.use_clipboard).getVisibility());
        assertEquals(View.VISIBLE, source.findViewById(R.id.use_last).getVisibility());

        source.findViewById(R.id.select_backup).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri file = Uri.parse("content://org.example.files/broken.txt");
        // The markers are in place but the text between them is not a readable backup, so the
        // restore must refuse it with the bad-format toast.
        shadowOf(context().getContentResolver()).registerInputStream(file, new ByteArrayInputStream(
                "-----BEGIN NOTEPAD BACKUP-----\nH4sIAAAA\n-----END NOTEPAD BACKUP-----".getBytes("UTF-8")));
        // The picker's result is delivered by hand, with the registered URI as its data.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        settle();
        assertEquals(context().getString(R.string.bad_backup_format), ShadowToast.getTextOfLatestToast());

        // Before KitKat there is no document picker: the content picker opens instead.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to API 18 just for this click and restored in finally, so later code
        // sees the real value even if the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        try {
            openRestore(main).findViewById(R.id.select_backup).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).getNextStartedActivity().getAction());
    }
}
