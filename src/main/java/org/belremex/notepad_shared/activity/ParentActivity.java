/*
 * Base activity for a paged notepad: injected storage, a ViewPager whose adapter counts stored
 * pages plus one leading page, and shared actions on the page currently shown. Incoming intents,
 * both at creation and via onNewIntent, can append a page or restore a backup from a URI; both
 * lead to abstract hooks that subclasses implement. Page text or its selection can be sent by
 * email, SMS or the share chooser, and can move to and from the clipboard. Storage reads run on
 * background tasks, and their UI callbacks return early once the destroyed flag set in onDestroy
 * is true. Subclasses assign viewPager and adapter before the page actions or onPagesReordered are
 * used.
 */
package org.belremex.notepad_shared.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.belremex.notepad_shared.R;
import org.belremex.notepad_shared.api.IoAsyncTask;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.storage.BackupRestore;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepad_shared.storage.Undo;

import roboguice.activity.RoboActivity;

public abstract class ParentActivity extends RoboActivity {
    public static final String MAIN_ACTIVITY_DATA = "main_activity_data";
    public static final String PAGE_TEXT = "PAGE_TEXT";
    public static final String APPEND_PAGE = "PAGE_APPEND";
    public static final String SETTINGS_OPEN = "SETTINGS_OPEN";

    public static final int REQUEST_CODE_CONTENTS = 1;
    public static final int REQUEST_CODE_SET_PASSWORD = 2;
    public static final int REQUEST_CODE_OPEN = 3;

    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat DT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    public static final String DUMP_CODE = "310307651";
    public static final int SAVE_DELAY_MILLIS = 1000;

    public static final String RESTORE_FROM_URI = "RESTORE_FROM_URI";

    @Inject protected PageStorage pageStorage;
    @Inject protected BackupRestore backupRestore;
    @Inject protected UiThreadProps uiThreadProps;
    @Inject protected Undo undo;

    protected ViewPager viewPager;
    protected ParentPagerAdapter adapter;
    /**
     * Keyed integer counters; onPagesReordered adds one to every value.
     */
    protected SparseIntArray versionCounters = new SparseIntArray();
    /**
     * Set in onDestroy and checked by async callbacks before they touch the UI.
     */
    protected boolean destroyed;
    /**
     * Set to true by finishButDontSave just before finish().
     */
    protected boolean skipSaveOnDestroy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
       // setIntent is not called here, so getIntent() keeps returning the launching intent.
       processIntent(intent);
    }

    protected void finishButDontSave() {
        skipSaveOnDestroy = true;
        finish();
    }

    private void processIntent(Intent intent) {
        if (intent != null) {
            // The two flags are checked independently, so one intent carrying both appends the
            // page first and then starts the restore.
            if (intent.getBooleanExtra(APPEND_PAGE, false))
                appendPage(intent.getStringExtra(PAGE_TEXT));
            if (intent.getBooleanExtra(RESTORE_FROM_URI, false))
                restoreFromUri((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    abstract protected void appendPage(String text);

    @SuppressLint("StaticFieldLeak")
    protected void restoreFromUri(Uri uri) {
        // The read runs off the UI thread. When the resolver gives no stream, an empty string is
        // returned, so restoreBackup can receive "".
        new IoAsyncTask<Uri, Void, String>() {
            @Override
            protected String doInBackground2(Uri[] uris) throws IOException {
                Uri uri = uris[0];
                InputStream is = getContentResolver().openInputStream(uri);
                if (is == null)
                    return "";
                try {
                    return Utils.readIntoString(is);
                } finally {
                    is.close();
                }
            }

            @Override
            protected void onPostExecute2(String result) {
                // The activity may have been destroyed while reading; in that case the result is
                // dropped.
                if (destroyed)
                    return;
                restoreBackup(result);
            }
        }.execute(uri);
    }

    abstract protected void restoreBackup(String result);

    protected void sendPageAsEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        // getPrimaryItem is the page view last handed to setPrimaryItem by the ViewPager, meaning
        // the page currently shown.
        emailIntent.putExtra(Intent.EXTRA_TEXT, getSelectedPageText(adapter.getPrimaryItem()));
        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_email_feature, Toast.LENGTH_LONG).show();
        }
    }

    protected void sharePage() {

        Intent shareMessageIntent = new Intent(Intent.ACTION_SEND);
        shareMessageIntent.setType("text/plain");
        final String text = getSelectedPageText(adapter.getPrimaryItem());
        shareMessageIntent.putExtra(Intent.EXTRA_TEXT, text);

        if (text.matches("^https?://.*$")) {
            try {
                Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
                Intent openLinkChooser = Intent.createChooser(shareMessageIntent, getString(R.string.menu_share));
                // EXTRA_INITIAL_INTENTS adds an open-link choice ahead of the share targets. Any
                // exception here falls through to the plain share chooser below.
                openLinkChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { openLinkIntent });
                startActivity(openLinkChooser);
                return;
            } catch (Exception ignore) { }
        }

        startActivity(Intent.createChooser(shareMessageIntent, getString(R.string.menu_share)));
    }

    protected void sendPageAsTextMessage() {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // ACTION_VIEW with this type targets a messaging app, and the body travels in the
        // "sms_body" extra. If no app handles it, a toast is shown instead.
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("sms_body", getSelectedPageText(adapter.getPrimaryItem()));
        try {
            startActivity(smsIntent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_sms_feature, Toast.LENGTH_LONG).show();
        }
    }

    protected String getSelectedPageText(View view) {
        // The page view must contain an EditText with id edit_text.
        EditText editText = (EditText) view.findViewById(R.id.edit_text);

        if (!editText.hasSelection())
            return editText.getText().toString();

        final int a, b;
        String text;

        a = editText.getSelectionStart();
        b = editText.getSelectionEnd();
        text = editText.getText().toString();

        // The selection is used only when 0 <= a < b <= length. On "abcdefg", a=2, b=5 gives
        // "cde". A reversed selection such as a=5, b=2 fails a >= b, so the whole text is
        // returned.
        if (!(a < 0
                || b < 0
                || a > text.length()
                || b > text.length()
                || a >= b))
            text = text.substring(a, b);

        return text;
    }

    @SuppressLint("StaticFieldLeak")
    protected void dumpAndSendDebugInfo() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // Any failure becomes the report body instead, as the exception class and
                    // message followed by the printed stack trace.
                    return pageStorage.dumpDebugInfo();
                } catch (Exception e) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    e.printStackTrace(new PrintWriter(baos, true));
                    Utils.closeQuietly(baos);
                    try {
                        // UTF-8 decoding is tried first, with the platform default charset as the
                        // fallback.
                        return e.getClass().getName() + ": " + e.getMessage() + "\n" + baos.toString("UTF-8");
                    } catch (UnsupportedEncodingException ignore) {
                        return e.getClass().getName() + ": " + e.getMessage() + "\n" + baos.toString();
                    }
                }
            }

            @Override
            protected void onPostExecute(String dump) {
                if (destroyed)
                    return;
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_TEXT, dump);
                try {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                } catch (Exception e) {
                    Toast.makeText(ParentActivity.this, R.string.no_email_feature, Toast.LENGTH_LONG).show();
                }

            }
        }.execute();
    }

    @SuppressWarnings("deprecation")
    protected String getClipboardText(String originalText) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        CharSequence text = null;
        if (clipboard != null)
            text = clipboard.getText();
        // Falls back to originalText when there is no clipboard service or the clipboard holds no
        // text.
        return (text != null) ? text.toString() : originalText;
    }

    @SuppressWarnings("deprecation")
    protected void setClipboardText(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null)
            clipboard.setText(text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @SuppressLint("StaticFieldLeak")
    protected void onPagesReordered() {
        // Only views currently attached to the pager are re-bound. Each is given its Integer tag
        // minus one as the position, and views without an Integer tag are skipped.
        int childCount = viewPager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View viewPagerItem = viewPager.getChildAt(i);
            if (viewPagerItem.getTag() instanceof Integer) {
                int pageIdx = (Integer) viewPagerItem.getTag();
                adapter.initViewPagerItem(pageIdx - 1, viewPagerItem);
            }
        }

        for (int i = 0; i < versionCounters.size(); i++) {
            int key = versionCounters.keyAt(i);
            int val = versionCounters.valueAt(i);
            ++val;
            // put on an existing key replaces the value in place, so indexing by i stays valid
            // during the loop.
            versionCounters.put(key, val);
        }

        //Reload page count
        new IoAsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground2(Void... voids) throws IOException {
                return pageStorage.getPageCount();
            }

            @Override
            protected void onPostExecute2(Integer integer) {
                if (destroyed)
                    return;
                adapter.setPageCount(integer);
            }
        }.execute();
    }

    public static boolean haveShareInContextMenu() {
        // Available above API 23; on API 23 only from release 6.0.1 on
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            // A missing release string is treated as supporting share.
            if (Build.VERSION.RELEASE == null)
                return true;
            // This is a lexicographic string comparison: "6.0.1" and "6.0.2" pass, while "6.0" is
            // shorter than "6.0.1" and so returns false.
            return Build.VERSION.RELEASE.compareTo("6.0.1") >= 0;
        }
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }

    /**
     * Parcel form of the adapter state: the pager's own super state comes first, then pageCount.
     * createFromParcel must read in the same order writeToParcel writes.
     */
    public static class AdapterState implements Parcelable {

        private int pageCount;
        private Parcelable superState;

        public static final Creator<AdapterState> CREATOR = new Creator<AdapterState>() {
            @Override
            public AdapterState createFromParcel(Parcel source) {
                AdapterState val = new AdapterState();
                val.superState = source.readParcelable(getClass().getClassLoader());
                val.pageCount = source.readInt();
                return val;
            }

            @Override
            public AdapterState[] newArray(int size) {
                return new AdapterState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(superState, 0);
            dest.writeInt(pageCount);
        }
    }

    public abstract class ParentPagerAdapter extends PagerAdapter {
        /**
         * Stack of spare page views: getRecyclable returns the most recently added one, or null
         * when empty.
         */
        private final List<View> recyclables = new ArrayList<>(5);
        /**
         * Taken from the outer activity when the adapter is built, so the adapter must be created
         * once the activity has its context, e.g. from onCreate.
         */
        protected final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        protected int pageCount = 0;
        View primaryItem;

        @Override
        public int getCount() {
            //Page count doesn't include initial page
            return pageCount + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Page objects are the views themselves, so instantiateItem must return the view it
            // adds.
            return view == o;
        }

        abstract public void initViewPagerItem(int position, View view);

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The ViewPager calls this with the object for the current position; the stored view
            // is what the page actions read their text from.
            primaryItem = (View) object;
        }

        @Override
        public Parcelable saveState() {
            // Wraps the base state together with pageCount so the count survives recreation.
            AdapterState val = new AdapterState();
            val.pageCount = pageCount;
            val.superState = super.saveState();
            return val;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // The cast assumes the state came from saveState above.
            AdapterState adapterState = (AdapterState) state;
            super.restoreState(adapterState.superState, loader);
            pageCount = adapterState.pageCount;
            // Notifying makes the ViewPager pick up the restored count.
            notifyDataSetChanged();
        }

        protected void addRecyclable(View v) {
            recyclables.add(v);
        }

        protected View getRecyclable() {
            int i = recyclables.size() - 1;
            if (i < 0)
                return null;
            return recyclables.remove(i);
        }

        public abstract void setPageCount(int pageCount);

        public int getPageCount() {
            return pageCount;
        }

        public View getPrimaryItem() {
            return primaryItem;
        }
    }

}
