/*
 * Checks when the Rate and Get Pro banners on the last pager page, and the rate button in the
 * settings dialog, are shown. Each check relaunches the main screen after changing the stored
 * INSTANCE_ID, INSTALL_DATE, RATE_HIDDEN and GETNP_HIDDEN properties through UiThreadProps, so the
 * new screen reads the changed values. Dates are set relative to now, the install stamp read at
 * first start. Clicks on a rate button are checked through the RATE_COUNT property and the
 * ACTION_VIEW store intent they start.
 */
package org.belremex.simplenotepad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.concurrent.TimeUnit;

import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.simplenotepad.android.AppTestBase;
import org.belremex.simplenotepad.android.R;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 18: the Rate / Get Pro banners and the settings rate button follow the page-count and time rules. */
public class RatePromotionTest extends AppTestBase {

    private static final String HASH_0 = "00000000-0000-0000-0000-000000000000";
    private static final String HASH_65535 = "00000000-0000-0000-0000-00000000ffff";
    private static final String STORE = "market://details?id=org.belremex.simplenotepad.android";
    /**
     * Milliseconds in one day, used to move the stored timestamps back.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private UiThreadProps props;
    private PageStorage storage;
    /**
     * Replaced on every launch, so checks on started activities and menus look at the latest
     * screen.
     */
    private Activity main;
    private long now;

    @Before
    public void firstStart() {
        launch();
        props = DIRegistry.getInstanceForType(context(), UiThreadProps.class);
        storage = DIRegistry.getInstanceForType(context(), PageStorage.class);
        // The app's own clock, as it stamped the first start.
        now = Long.parseLong(props.getUiThreadProperty("INSTALL_DATE"));
    }

    /**
     * Inclusive at both ends: savePages(5, 5) adds just page 5, and every page gets non-empty
     * text.
     */
    private void savePages(int from, int to) {
        for (int i = from; i <= to; i++) {
            storage.savePage(i, "page " + i);
        }
    }

    private void launch() {
        main = Robolectric.buildActivity(PlatformActivity.class).setup().get();
        settle();
    }

    /** Opens the blank last page of a fresh main screen and checks both banners there. */
    private View assertBanners(boolean rate, boolean pro) {
        launch();
        ViewPager pager = main.findViewById(R.id.main_pager);
        // The last item is the blank page; tags are 1-based, so it has tag count and index count -
        // 1.
        int last = pager.getAdapter().getCount();
        pager.setCurrentItem(last - 1, false);
        settle();
        View page = pager.findViewWithTag(last);
        assertEquals("rate banner", rate, page.findViewById(R.id.rate_layout).getVisibility() == View.VISIBLE);
        assertEquals("get pro banner", pro, page.findViewById(R.id.get_np_page_layout).getVisibility() == View.VISIBLE);
        return page;
    }

    private void assertStoreOpened(String rateCount) {
        assertEquals(rateCount, props.getUiThreadProperty("RATE_COUNT"));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
    }

    @Test
    public void bannersFollowPageCountInstallAgeAndDismissals() {
        props.setUiThreadProperty("INSTANCE_ID", HASH_0);
        props.setUiThreadProperty("INSTALL_DATE", Long.toString(now - 40 * DAY));
        savePages(1, 4);
        // Four pages show neither banner, even 40 days after install.
        assertBanners(false, false);

        // 40 days is past both the 7-day rate and the 30-day Get Pro wait; rate gives way.
        savePages(5, 5);
        View last = assertBanners(false, true);
        // Page 5, the last written page, has its Get Pro banner gone, so the banner appears only
        // on the blank last page.
        View page5 = ((View) last.getParent()).findViewWithTag(5);
        assertEquals(View.GONE, page5.findViewById(R.id.get_np_page_layout).getVisibility());

        // The largest instance hash stretches the waits to 14 and 60 days.
        props.setUiThreadProperty("INSTANCE_ID", HASH_65535);
        // With the waits at 14 and 60 days, 40 days clears only the rate wait, so rate shows and
        // Get Pro does not.
        assertBanners(true, false);

        // A 30-day-old rate dismissal decides alone, over a fresh Get Pro dismissal's 7-day hold.
        props.setUiThreadProperty("RATE_HIDDEN", Long.toString(now - 31 * DAY));
        props.setUiThreadProperty("GETNP_HIDDEN", Long.toString(now));
        last = assertBanners(true, false);
        last.findViewById(R.id.rate_button).performClick();
        assertStoreOpened("1");
        // Hiding takes effect on the open page at once, and after the relaunch neither banner
        // shows.
        last.findViewById(R.id.hide_rate).performClick();
        assertEquals(View.GONE, last.findViewById(R.id.rate_layout).getVisibility());
        assertBanners(false, false);
        // Once rated, the banner stays away after the dismissal has run out.
        props.setUiThreadProperty("RATE_HIDDEN", Long.toString(now - 31 * DAY));
        assertBanners(false, false);
    }

    @Test
    public void settingsRateButtonNeedsThreePagesAndStopsAfterThreeRatings() {
        // Two saved pages are one short of the three the settings rate button needs.
        savePages(1, 2);
        launch();
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.rate_layout).getVisibility());

        savePages(3, 3);
        launch();
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rate_layout).getVisibility());
        // Each click raises RATE_COUNT by one, from 1 to 3, and opens the store page each time.
        for (int i = 1; i <= 3; i++) {
            settings.findViewById(R.id.rate_button).performClick();
            assertStoreOpened(Integer.toString(i));
        }
        // After the third rating, the relaunched settings dialog hides the button even though
        // three pages exist.
        launch();
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.rate_layout).getVisibility());
    }
}
