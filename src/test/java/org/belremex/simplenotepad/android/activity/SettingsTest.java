/*
 * Checks that choosing the dark theme and then the large font in settings restyles both the main
 * screen and the contents screen. Each choice is expected to finish the main screen and start
 * PlatformActivity again with SETTINGS_OPEN, which relaunch verifies and follows. The final
 * screen's page_fg theme attribute, the page editor's colour and text size, and the contents
 * screen's search field are compared with page_fg_dark and with FONT_SIZE_LARGE converted from sp
 * to pixels.
 */
package org.belremex.simplenotepad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.belremex.notepad_shared.activity.AbstractMainActivity;
import org.belremex.simplenotepad.android.AppTestBase;
import org.belremex.simplenotepad.android.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 8: menu → settings, dark theme and large font relaunch the main screen; contents follows. */
public class SettingsTest extends AppTestBase {

    @Test
    public void darkThemeAndLargeFontApplyToBothScreens() {
        Activity main = Robolectric.buildActivity(PlatformActivity.class).setup().get();
        settle();
        main.findViewById(R.id.main_pager).findViewWithTag(1).findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the settings item, as a tap on that item
        // would do.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_item_settings));

        ShadowDialog.getLatestDialog().findViewById(R.id.theme_dark).performClick();
        Activity dark = relaunch(main);
        // The relaunched screen reopens settings, where the font is chosen next.
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        settings.findViewById(R.id.font_large).performClick();
        Activity large = relaunch(dark);

        int darkFg = context().getColor(R.color.page_fg_dark);
        // FONT_SIZE_LARGE is in sp; applyDimension turns it into pixels using the display metrics,
        // the unit getTextSize returns, and the 0.01 tolerance covers float rounding.
        float largeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MainActivity.FONT_SIZE_LARGE,
                context().getResources().getDisplayMetrics());
        assertEquals(darkFg, pageFg(large));
        EditText page = large.findViewById(R.id.main_pager).findViewWithTag(1).findViewById(R.id.edit_text);
        assertEquals(darkFg, page.getCurrentTextColor());
        assertEquals(largeSize, page.getTextSize(), 0.01f);

        Activity contents = Robolectric.buildActivity(ContentsActivity.class).setup().get();
        settle();
        assertEquals(darkFg, pageFg(contents));
        // The search field's id comes from the shared library's R class, not the app's.
        assertEquals(largeSize, ((TextView) contents.findViewById(org.belremex.notepad_shared.R.id.search_str)).getTextSize(), 0.01f);
    }

    /**
     * Follows the restart that a settings change causes: it checks that the old screen is
     * finishing and that the next intent targets PlatformActivity with SETTINGS_OPEN, then builds
     * that screen.
     */
    private Activity relaunch(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(from.isFinishing());
        assertEquals(PlatformActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(AbstractMainActivity.SETTINGS_OPEN, false));
        Activity main = Robolectric.buildActivity(PlatformActivity.class, next).setup().get();
        settle();
        return main;
    }

    private static int pageFg(Activity activity) {
        TypedValue value = new TypedValue();
        // Resolves page_fg through any references to its final value, so value.data is the colour
        // itself.
        activity.getTheme().resolveAttribute(R.attr.page_fg, value, true);
        return value.data;
    }
}
