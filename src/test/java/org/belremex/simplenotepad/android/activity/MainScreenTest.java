/*
 * Exercises the main pager screen: saving typed text into page files, the page hint and count,
 * reopening the current page in a new process, the undo button, the debug-code mail, the self-test
 * failure path and a page's opening scroll. Each test starts PlatformActivity through launch and
 * reaches a page's views through the pager child tagged with its 1-based page number. After each
 * edit the tests call advance(1000) and only then check the files directory or the views.
 */
package org.belremex.simplenotepad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.widget.MagnetScrollView;
import org.belremex.simplenotepad.android.AppTestBase;
import org.belremex.simplenotepad.android.R;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 2, 3, 14 and 17 on the main screen, and the page's opening scroll (issue 4). */
public class MainScreenTest extends AppTestBase {

    private ViewPager launch() {
        Activity main = Robolectric.buildActivity(PlatformActivity.class).setup().get();
        settle();
        return main.findViewById(R.id.main_pager);
    }

    /**
     * Tag 1 is pager item 0, since tags count pages from 1 and items from 0.
     */
    private static EditText editor(ViewPager pager, int pageNo) {
        return pager.findViewWithTag(pageNo).findViewById(R.id.edit_text);
    }

    private String hint(ViewPager pager, int pageNo) {
        return ((TextView) pager.findViewWithTag(pageNo).findViewById(R.id.page_hint)).getText().toString();
    }

    private File file(String name) {
        return new File(context().getFilesDir(), name);
    }

    @Test
    public void writingSavesAddsAndRemovesPagesAndRemembersTheCurrentOne() throws Exception {
        ViewPager pager = launch();
        editor(pager, 1).setText("first");
        advance(1000);
        assertEquals("first", new String(Files.readAllBytes(file("page_1.txt").toPath()), StandardCharsets.UTF_8));
        // The hint's second number counts the blank page after the written ones: one written page
        // gives 1 of 2.
        assertEquals(context().getString(R.string.page_hint, 1, 2), hint(pager, 1));

        // Item index 1 is page 2.
        pager.setCurrentItem(1);
        settle();
        editor(pager, 2).setText("second");
        advance(1000);
        assertTrue(file("page_2.txt").exists());
        // With pages 1 and 2 written, the count is 3, two written pages plus the blank one.
        assertEquals(context().getString(R.string.page_hint, 2, 3), hint(pager, 2));
        // Emptying page 2 deletes its file and drops the count from 3 to 2, leaving page 2 as the
        // blank trailing page.
        editor(pager, 2).setText("");
        advance(1000);
        assertFalse(file("page_2.txt").exists());
        assertEquals(context().getString(R.string.page_hint, 2, 2), hint(pager, 2));

        resetRegistry(); // a new process: settings come back from the files
        // Page 2 was current at the reset, so the new launch opens item 1.
        assertEquals(1, launch().getCurrentItem());
    }

    @Test
    public void undoButtonPutsBackTheEarlierText() {
        ViewPager pager = launch();
        EditText editor = editor(pager, 1);
        View undo = pager.findViewWithTag(1).findViewById(R.id.btn_undo);
        editor.setText("before");
        advance(1000);
        // After the first save there is no earlier text, so undo stays hidden; the second save
        // makes "before" available.
        assertEquals(View.INVISIBLE, undo.getVisibility());
        editor.setText("after");
        advance(1000);
        assertEquals(View.VISIBLE, undo.getVisibility());
        // Shown again while it fades out, it stays shown.
        PlatformActivity main = (PlatformActivity) pager.getContext();
        main.setUndoVisibility(undo, View.INVISIBLE);
        main.setUndoVisibility(undo, View.VISIBLE);
        settle();
        assertEquals(View.VISIBLE, undo.getVisibility());
        // Clicking undo puts back the text saved before the last change.
        undo.performClick();
        settle();
        assertEquals("before", editor.getText().toString());
    }

    @Test
    public void debugCodeMailsTheStorageDump() {
        ViewPager pager = launch();
        // Saving the debug code as page text is what triggers the chooser wrapping an ACTION_SEND
        // mail.
        editor(pager, 1).setText("310307651");
        advance(1000);
        Intent chooser = shadowOf((Activity) pager.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail body must equal the storage dump, fetched here from the registry with a null
        // context.
        assertEquals(DIRegistry.getInstanceForType(null, PageStorage.class).dumpDebugInfo(),
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // The text is unchanged, so no new save happens and no second chooser may start.
        editor(pager, 1).setText("310307651"); // saved again unchanged: no second mail
        advance(1000);
        assertNull(shadowOf((Activity) pager.getContext()).getNextStartedActivity());
    }

    @Test
    public void failedSelfTestOpensItsOwnScreen() throws Exception {
        resetRegistry(); // a new process, whose self test cannot write its file
        File selfTestFile = file("self_test.txt");
        selfTestFile.delete();
        // Replacing the self-test file with a directory of the same name makes writing it fail;
        // mkdir returns true only if it created the directory.
        assertTrue(selfTestFile.mkdir());
        Activity main = Robolectric.buildActivity(PlatformActivity.class).setup().get();
        settle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelfTestFailedActivity.class.getName(), next.getComponent().getClassName());
        // The main screen finishes after handing off to the failure screen.
        assertTrue(main.isFinishing());
        Activity failed = Robolectric.buildActivity(SelfTestFailedActivity.class, next).setup().get();
        assertEquals(context().getString(R.string.would_not_work),
                ((TextView) ((ViewGroup) failed.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void pageOpensScrolledPastItsHeader() {
        MagnetScrollView scroll = launch().findViewWithTag(1).findViewById(R.id.scroll_view);
        // A positive overflow is required first, so the next check proves the page scrolled by the
        // whole overflow and not merely by zero.
        assertTrue(scroll.getHeightOverflow() > 0);
        assertEquals(scroll.getHeightOverflow(), scroll.getScrollY());
    }
}
