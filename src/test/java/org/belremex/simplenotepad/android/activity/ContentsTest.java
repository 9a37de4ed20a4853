/*
 * Drives ContentsActivity as the main screen opens it. openContents saves pages through the
 * injected PageStorage, builds PlatformActivity, clicks page 1's contents button and builds
 * ContentsActivity from the intent that click started for a result. The tests check the title
 * rows, tapping a row, moving rows with DragSortListView, removal behind a yes/no dialog, and
 * search with bold matches. read takes page files straight from disk, and page finds pager views
 * by their page-number tag.
 */
package org.belremex.simplenotepad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.simplenotepad.android.AppTestBase;
import org.belremex.simplenotepad.android.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 4-7: the contents screen as the main screen's contents button opens it. */
public class ContentsTest extends AppTestBase {

    @Inject
    private PageStorage storage;
    private Activity main;
    private ContentsActivity contents;
    private ListView list;
    private Intent contentsIntent;

    /** Stores the pages (through the app's DI, which this starts), opens the main screen, then its contents. */
    private void openContents(String... pages) {
        // DIRegistry must be started and the storage field filled before any page is saved.
        // settle() after each step lets storage and screen tasks finish.
        DIRegistry.injectMembers(context(), this);
        settle();
        for (int i = 0; i < pages.length; i++) {
            storage.savePage(i + 1, pages[i]);
        }
        main = Robolectric.buildActivity(PlatformActivity.class).setup().get();
        settle();
        page(1).findViewById(R.id.btn_contents).performClick();
        // The intent is kept so a result can later be delivered back to main through
        // receiveResult.
        contentsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        contents = Robolectric.buildActivity(ContentsActivity.class, contentsIntent).setup().get();
        settle();
        list = contents.findViewById(R.id.lv_contents);
    }

    private View page(int pageNo) {
        // Each page view in main_pager carries its page number as its tag.
        return main.findViewById(R.id.main_pager).findViewWithTag(pageNo);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String read(int pageNo) throws Exception {
        File file = new File(context().getFilesDir(), "page_" + pageNo + ".txt");
        // Returns null for a missing file, so a removed page can be checked with assertNull.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** DragSortListView's drop and remove animations re-post themselves until the clock has moved on. */
    private void finishAnimation() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        settle();
    }

    /**
     * Sends a single-pointer event to the decor view at the centre of target, moved down by dy
     * pixels, with the current uptime as both down time and event time.
     */
    private void touch(int action, View target, int dy) {
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        contents.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                at[0] + target.getWidth() / 2, at[1] + target.getHeight() / 2 + dy, 0));
    }

    @Test
    public void contentsListsTitlesAndOpensTappedPage() {
        openContents("\nShopping\nmilk", "\n", "Ideas");
        // Three pages give four rows. The extra last row shows empty_page, as the second page made
        // only of a line break does.
        assertEquals(4, list.getChildCount());
        assertEquals("Shopping", text(list.getChildAt(0), R.id.label));
        assertEquals(context().getString(R.string.empty_page), text(list.getChildAt(1), R.id.label));
        assertEquals("Ideas", text(list.getChildAt(2), R.id.label));
        assertEquals(context().getString(R.string.empty_page), text(list.getChildAt(3), R.id.label));

        // Tapping row 1, the second page, finishes the screen with result code 2, the page number.
        // Given that result, main shows pager item 1, since pager items count from 0.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(contents.isFinishing());
        assertEquals(2, shadowOf(contents).getResultCode());
        shadowOf(main).receiveResult(contentsIntent, 2, null);
        settle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());
    }

    @Test
    public void droppingRowOneOntoRowThreeMovesThePage() throws Exception {
        openContents("One", "Two", "Three");
        // A drag by the handle starts (SectionController makes the floating row) and ends in place.
        View handle = list.getChildAt(0).findViewById(R.id.drag_handle);
        touch(MotionEvent.ACTION_DOWN, handle, 0);
        touch(MotionEvent.ACTION_MOVE, handle, handle.getHeight());
        // Asserting stopDrag shows that the handle touches did start a drag. Page 1 still holds
        // One once the drop animation ends.
        assertTrue(((DragSortListView) list).stopDrag(false));
        touch(MotionEvent.ACTION_UP, handle, handle.getHeight());
        finishAnimation();
        assertEquals("One", read(1));

        ((DragSortListView) list).moveItem(0, 2);
        settle();
        assertEquals("Two", read(1));
        assertEquals("Three", read(2));
        assertEquals("One", read(3));
        assertEquals("Two", text(list.getChildAt(0), R.id.label));
        assertEquals("Two", text(page(1), R.id.edit_text));
        assertEquals("Three", text(page(2), R.id.edit_text));
    }

    @Test
    public void flingRemoveAsksAndOnlyYesDeletes() throws Exception {
        openContents("One", "Two", "Three");
        DragSortListView dslv = (DragSortListView) list;
        // The confirm dialog is fetched only after finishAnimation, once the remove animation has
        // run.
        dslv.removeItem(0);
        finishAnimation();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Answering no closes the dialog and keeps page 1, all four rows and the first row's
        // visible label.
        dialog.findViewById(R.id.no).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("One", read(1));
        assertEquals(4, list.getChildCount());
        assertTrue(list.getChildAt(0).findViewById(R.id.label).isShown());

        dslv.removeItem(1);
        finishAnimation();
        // Yes on row 1 removes page 2: Three moves into page_2.txt, page_3.txt is gone, and three
        // rows remain.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        settle();
        assertEquals("One", read(1));
        assertEquals("Three", read(2));
        assertNull(read(3));
        assertEquals(3, list.getChildCount());
        assertEquals("Three", text(list.getChildAt(1), R.id.label));
    }

    @Test
    public void searchListsMatchingPagesWithBoldMatchAndOpensTheTappedOne() throws Exception {
        openContents("Shopping\nmilk, apple", "\n", "Ideas\nApple pie. APPLE juice");
        EditText search = contents.findViewById(org.belremex.notepad_shared.R.id.search_str);
        // The match ignores case. "aPPle" finds "apple" on page 1 and "Apple" and "APPLE" on page
        // 3, and the empty page 2 gets no row. The bold span covers the text as it appears in the
        // page, and plus_more counts the matches after the one shown.
        search.setText("aPPle");
        settle();
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Shopping", text(first, org.belremex.notepad_shared.R.id.page_title));
        Spanned finding = (Spanned) ((TextView) first.findViewById(org.belremex.notepad_shared.R.id.finding)).getText();
        StyleSpan bold = finding.getSpans(0, finding.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("apple", finding.subSequence(finding.getSpanStart(bold), finding.getSpanEnd(bold)).toString());
        assertEquals("", text(first, org.belremex.notepad_shared.R.id.plus_more));
        assertEquals("Ideas", text(list.getChildAt(1), org.belremex.notepad_shared.R.id.page_title));
        assertEquals("+1 more", text(list.getChildAt(1), org.belremex.notepad_shared.R.id.plus_more));

        // No match gives a single nothing_found row, and clearing the search brings back all four
        // contents rows.
        search.setText("pear");
        settle();
        assertEquals(1, list.getChildCount());
        assertEquals(context().getString(org.belremex.notepad_shared.R.string.nothing_found), text(list.getChildAt(0), R.id.label));
        search.setText("");
        settle();
        assertEquals(4, list.getChildCount());
        assertEquals("Shopping", text(list.getChildAt(0), R.id.label));

        // Cleared while its search still waits to run: the contents stay, and its results are dropped.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks AsyncTask's serial executor until the latch is counted down, so work queued
        // behind it waits.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        search.setText("milk");
        search.setText("");
        // Moving the main looper on 600 ms before countDown lets main-thread posts fire while the
        // executor is still blocked. After settling, the four contents rows must remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        busy.countDown();
        settle();
        assertEquals(4, list.getChildCount());

        search.setText("juice");
        settle();
        // Only page 3 contains "juice", so it is the first row and the result code is 3.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(contents.isFinishing());
        assertEquals(3, shadowOf(contents).getResultCode());
    }
}
