/*
 * Drives the main screen's share, mail and SMS menu items and the page's selection action in
 * Robolectric, checking the intents each one starts. openPage builds the activity and fills the
 * first editor, then chosen pops the next started intent, checks that it is a chooser with the
 * given title, and unwraps the intent inside it. Each started intent can be read only once, so
 * every click must be followed by exactly one read, in the same order.
 */
package org.belremex.simplenotepad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.EditText;

import org.belremex.simplenotepad.android.AppTestBase;
import org.belremex.simplenotepad.android.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPackageManager;

/** Job 13: the menu shares, mails and texts the page; the selection's Share action shares the selection. */
public class ShareTest extends AppTestBase {

    private Activity main;
    private EditText page;

    private void openPage(String text) {
        main = Robolectric.buildActivity(PlatformActivity.class).setup().get();
        settle();
        // The pager child tagged 1 holds the editor whose text the actions send.
        page = main.findViewById(R.id.main_pager).findViewWithTag(1).findViewById(R.id.edit_text);
        page.setText(text);
    }

    private Intent chosen(String title) {
        // Consumes the oldest unread started intent, so the next call reads the intent from the
        // next click.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void menuSendsPageAndSelectionActionSharesSelection() throws Exception {
        openPage("Milk\nBread");
        // A fake SMS app whose filter matches the view intent the SMS item builds, so that item
        // resolves to it and is started as is, not through a chooser. Implicit activity starts
        // only match filters that carry the default category.
        ComponentName smsApp = new ComponentName("org.example.sms", "org.example.sms.Compose");
        ShadowPackageManager packageManager = shadowOf(context().getPackageManager());
        packageManager.addActivityIfNotPresent(smsApp);
        IntentFilter smsFilter = new IntentFilter(Intent.ACTION_VIEW, "vnd.android-dir/mms-sms");
        smsFilter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(smsApp, smsFilter);

        shadowOf(main).clickMenuItem(R.id.menu_item_share);
        Intent share = chosen(main.getString(R.string.menu_share));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Milk\nBread", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(main).clickMenuItem(R.id.menu_item_send_mail);
        Intent mail = chosen(main.getString(R.string.send_email));
        // The message/rfc822 type is what sets mail apart from the plain share.
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Milk\nBread", mail.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(main).clickMenuItem(R.id.menu_item_send_sms);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("Milk\nBread", sms.getStringExtra("sms_body"));

        // In "Milk\nBread" the newline is index 4, so 5 to 10 spans exactly "Bread".
        page.setSelection(5, 10);
        ActionMode.Callback selectionActions = page.getCustomSelectionActionModeCallback();
        // The callback fills a fresh menu and is driven by hand with a null mode; item 0 is taken
        // to be its Share action, whose chooser uses the same title as the menu share.
        Menu menu = new RoboMenu(main);
        selectionActions.onCreateActionMode(null, menu);
        selectionActions.onActionItemClicked(null, menu.getItem(0));
        assertEquals("Bread", chosen(main.getString(R.string.menu_share)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void urlPageOffersViewAndSmsFallsBackToTextShare() {
        openPage("https://example.org/list");
        shadowOf(main).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // A URL page adds exactly one extra choice ahead of the share targets: a view intent that
        // carries the URL as its data.
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, extra.length);
        Intent view = (Intent) extra[0];
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/list", view.getDataString());

        // No SMS app: the text share (at least the app's own import) takes it.
        shadowOf(main).clickMenuItem(R.id.menu_item_send_sms);
        // The fallback is a plain send intent, not wrapped in a chooser, yet it still carries the
        // text under sms_body.
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("https://example.org/list", sms.getStringExtra("sms_body"));
    }
}
