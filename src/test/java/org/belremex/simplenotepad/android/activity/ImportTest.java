package org.belremex.simplenotepad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;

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
        assertEquals("hello", Utils.readIntoString(new File(context().getFilesDir(), "page_1.txt")));
        TextView page = main.get().findViewById(R.id.main_pager).findViewWithTag(1).findViewById(R.id.edit_text);
        assertEquals("hello", page.getText().toString());

        main.newIntent(next);
        settle();
        assertEquals("hello", Utils.readIntoString(new File(context().getFilesDir(), "page_2.txt")));
    }
}
