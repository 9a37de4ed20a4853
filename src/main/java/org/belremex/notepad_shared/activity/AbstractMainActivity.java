/*
 * Base main screen of the notepad: it hosts a ViewPager of pages and hands the current page's
 * text, or its selection, to email, share, SMS or the clipboard. Launch and new intents may append
 * a page or restore a backup read from a content URI. Background work runs on AsyncTask or
 * IoAsyncTask, and each callback returns early once the activity is destroyed. Nested types save
 * the adapter's page count across state restore and chain timed tasks that count repetitions over
 * a fixed number of seconds.
 */
package org.belremex.notepad_shared.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.belremex.notepad_shared.R;
import org.belremex.notepad_shared.api.IoAsyncTask;
import org.belremex.notepad_shared.api.Pair;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.storage.BackupRestore;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepad_shared.storage.Undo;

/**
 * Parent main activity with the page pager, sharing and undo animation.
 */
public abstract class AbstractMainActivity extends LifeCycleActivity {
    /**
     * Intent extra holding the text to append; processIntent reads it only when APPEND_PAGE is
     * true.
     */
    public static final String PAGE_TEXT = "PAGE_TEXT";
    public static final String DUMP_CODE = "310307651";
    public static final String PERF_CODE = "303769376";
    public static final String APPEND_PAGE = "PAGE_APPEND";
    public static final String SETTINGS_OPEN = "SETTINGS_OPEN";
    public static final String RESTORE_FROM_URI = "RESTORE_FROM_URI";
    public static final int SAVE_DELAY_MILLIS = 1000;
    public static final String MAIN_ACTIVITY_DATA = "main_activity_data";
    public static final int REQUEST_CODE_CONTENTS = 1;
    public static final int REQUEST_CODE_SET_PASSWORD = 2;

    public static final SimpleDateFormat DT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    /**
     * onPagesReordered adds one to every value in this map.
     */
    protected SparseIntArray versionCounters = new SparseIntArray();
    public static final int SUPPRESS_CLEAR_FOCUS_DELAY = 2000;
    /**
     * Stays true for SUPPRESS_CLEAR_FOCUS_DELAY ms after a back press that only cleared focus, so
     * a second press in that window does the default back action.
     */
    private boolean suppressClearFocus = false;
    @Inject protected UiThreadProps uiThreadProps;
    @Inject protected PageStorage pageStorage;
    protected ParentPagerAdapter adapter;
    protected ViewPager viewPager;
    @Inject protected Undo undo;
    /**
     * Set only by finishButDontSave, just before finish().
     */
    protected boolean skipSaveOnDestroy;
    @Inject protected BackupRestore backupRestore;
    public static final int REQUEST_CODE_OPEN = 3;

    @Override public void onBackPressed() {
        // First back press only clears focus.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null && !suppressClearFocus) {
            currentFocus.clearFocus();
            suppressClearFocus = true;
            // The reset is posted on the view that lost focus, so a press more than 2000 ms later
            // clears focus again instead of going back.
            currentFocus.postDelayed(new Runnable() {
                @Override public void run() {
                    suppressClearFocus = false;
                }
            }, SUPPRESS_CLEAR_FOCUS_DELAY);
        } else {
            super.onBackPressed();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handles the launch intent here; intents delivered later arrive through onNewIntent.
        processIntent(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        processIntent(intent);
    }

    protected void finishButDontSave() {
        skipSaveOnDestroy = true;
        finish();
    }

    /**
     * The two flags are checked on their own, so an intent with both set appends the page first
     * and then starts the restore. A missing PAGE_TEXT reaches appendPage as null.
     */
    private void processIntent(Intent intent) {
        if (intent != null) {
            if (intent.getBooleanExtra(APPEND_PAGE, false)) {
                appendPage(intent.getStringExtra(PAGE_TEXT));
            }
            if (intent.getBooleanExtra(RESTORE_FROM_URI, false)) {
                restoreFromUri((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            }
        }
    }

    protected abstract void appendPage(String text);

    /**
     * Reads the whole stream into a String off the UI thread; when the resolver gives no stream,
     * the result is empty text rather than an error.
     */
    protected void restoreFromUri(Uri uri) {
        new IoAsyncTask<Uri, Void, String>() {
            @Override protected String doInBackground2(Uri[] params)
                throws IOException {
                Uri input = params[0];
                InputStream stream = getContentResolver().openInputStream(input);
                if (stream == null) {
                    return "";
                }
                try {
                    return Utils.readIntoString(stream);
                } finally {
                    // Closed in finally, so a read that throws does not leave the stream open.
                    stream.close();
                }
            }

            @Override protected void onPostExecute2(String text) {
                if (destroyed) {
                    return;
                }
                restoreBackup(text);
            }
        }.execute(uri);
    }

    protected abstract void restoreBackup(String text);

    /**
     * The message/rfc822 type narrows the chooser to mail apps; any failure to start it shows a
     * toast instead.
     */
    protected void sendPageAsEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_TEXT, getSelectedPageText(adapter.getPrimaryItem()));
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_email_feature, Toast.LENGTH_LONG).show();
        }
    }

    protected void sharePage() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String page = getSelectedPageText(adapter.getPrimaryItem());
        intent.putExtra(Intent.EXTRA_TEXT, page);
        if (page.matches("^https?://.*$")) {
            try {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
                Intent chooser = Intent.createChooser(intent, getString(R.string.menu_share));
                // Puts the view intent at the front of the share chooser, so the link can also be
                // opened directly.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{viewIntent});
                startActivity(chooser);
                return;
            } catch (Exception e) {
                // Fall back.
            }
        }
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
        } catch (RuntimeException e) {
            // A RuntimeException here is reported to the user as text too large to hand over.
            complainDataTooLarge();
        }
    }

    /**
     * Tries three intents in turn and starts the first one that some app can handle. If none
     * resolves, nothing happens and the user gets no message.
     */
    protected void sendPageAsTextMessage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("vnd.android-dir/mms-sms");
        intent.putExtra("sms_body", getSelectedPageText(adapter.getPrimaryItem()));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            return;
        }
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("vnd.android-dir/mms-sms");
        intent.putExtra("sms_body", getSelectedPageText(adapter.getPrimaryItem()));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            return;
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // This last attempt sets only "sms_body", not EXTRA_TEXT.
        intent.putExtra("sms_body", getSelectedPageText(adapter.getPrimaryItem()));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Returns the selected part when the selection is valid and non-empty, otherwise the whole
     * text. For example, in "hello world" a selection from 3 to 7 gives "lo w", while start >= end
     * gives the full text.
     */
    protected String getSelectedPageText(View pageView) {
        EditText editText = (EditText) pageView.findViewById(R.id.edit_text);
        if (editText.hasSelection()) {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            String fullText = editText.getText().toString();
            boolean correct = start >= 0 && end >= 0 && start <= fullText.length()
                && end <= fullText.length() && start < end;
            if (!correct) {
                return fullText;
            } else {
                return fullText.substring(start, end);
            }
        }
        return editText.getText().toString();
    }

    /**
     * When dumping fails, the text sent is "ExceptionClass: message" followed by the stack trace,
     * so the email chooser opens in both cases.
     */
    protected void dumpAndSendDebugInfo() {
        new AsyncTask<Void, Void, String>() {
            @Override protected String doInBackground(Void... params) {
                try {
                    return pageStorage.dumpDebugInfo();
                } catch (Exception e) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    PrintWriter writer = new PrintWriter(output);
                    e.printStackTrace(writer);
                    writer.flush();
                    // Closing a ByteArrayOutputStream does not discard what was written, so
                    // toString still works after it.
                    Utils.closeQuietly(output);
                    try {
                        return e.getClass().getName() + ": " + e.getMessage() + "\n"
                            + output.toString("UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        return e.getClass().getName() + ": " + e.getMessage() + "\n"
                            + output.toString();
                    }
                }
            }

            @Override protected void onPostExecute(String dump) {
                if (destroyed) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_TEXT, dump);
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
                } catch (Exception e) {
                    Toast.makeText(AbstractMainActivity.this, R.string.no_email_feature,
                        Toast.LENGTH_LONG)
                        .show();
                }
            }
        }.execute();
    }

    protected void setClipboardText(String content) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), content);
        try {
            clipboard.setPrimaryClip(clip);
        } catch (RuntimeException e) {
            complainDataTooLarge();
        }
    }

    /**
     * Each pager child's tag is read as a 1-based page number and passed on as a 0-based position,
     * so tag 3 refreshes position 2. Children without an Integer tag are skipped. The page count
     * is then reloaded in the background.
     */
    protected void onPagesReordered() {
        // Re-initialize visible pages and bump the page version counters.
        for (int i = 0, count = viewPager.getChildCount(); i < count; i++) {
            View child = viewPager.getChildAt(i);
            if (child.getTag() instanceof Integer) {
                int page = (Integer) child.getTag();
                adapter.initViewPagerItem(page - 1, child);
            }
        }
        for (int i = 0; i < versionCounters.size(); i++) {
            // Putting to a key that is already there replaces its value in place, so walking the
            // map by index while updating it visits each entry once.
            versionCounters.put(versionCounters.keyAt(i), versionCounters.valueAt(i) + 1);
        }
        new IoAsyncTask<Void, Void, Integer>() {
            @Override protected Integer doInBackground2(Void[] params)
                throws IOException {
                return pageStorage.getPageCount();
            }

            @Override protected void onPostExecute2(Integer pages) {
                if (destroyed) {
                    return;
                }
                adapter.setPageCount(pages);
            }
        }.execute();
    }

    /**
     * Same fade logic as AbstractCommonPlatformActivity. The listener-reuse guard, the 250 ms
     * retry and the show during a fade-out apply here too.
     */
    protected void setUndoVisibility(final View btnUndo, final int visibility) {
        if (btnUndo.getVisibility() == visibility && (visibility != View.VISIBLE || btnUndo.isEnabled())) {
            return;
        }
        if (visibility == View.INVISIBLE) {
            btnUndo.setEnabled(false);
            // While a view Animation is still attached, the hide is retried every 250 ms until
            // onAnimationEnd's clearAnimation has run.
            if (btnUndo.getAnimation() != null) {
                btnUndo.postDelayed(new Runnable() {
                    @Override public void run() {
                        setUndoVisibility(btnUndo, visibility);
                    }
                }, 250);
                return;
            }
            btnUndo.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                boolean ended;

                @Override public void onAnimationEnd(Animator animation) {
                    if (!ended) {
                        btnUndo.setVisibility(visibility);
                        btnUndo.setEnabled(false);
                        btnUndo.clearAnimation();
                        ended = true;
                    }
                }
            }).start();
        } else {
            btnUndo.setEnabled(true);
            btnUndo.setAlpha(0f);
            btnUndo.setVisibility(visibility);
            // Dropping the hide listener keeps a fade-out that this cancels from hiding the button.
            btnUndo.animate().setListener(null).alpha(1f).setDuration(250).start();
        }
    }

    /**
     * getCount reports one more item than pageCount, so even with zero pages the pager has one
     * item to show.
     */
    public abstract class ParentPagerAdapter extends PagerAdapter {
        /**
         * Stack of spare page views: getRecyclable returns the view added last, or null when none
         * are left.
         */
        private final List<View> recyclables = new ArrayList<>(5);
        protected final LayoutInflater inflater;
        protected int pageCount = 0;
        View primaryItem;

        public ParentPagerAdapter() {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override public int getCount() {
            return pageCount + 1;
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * The page view remembered here is the one the share, email and SMS methods read from.
         */
        @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
            primaryItem = (View) object;
        }

        @Override public Parcelable saveState() {
            AdapterState state = new AdapterState();
            state.pageCount = pageCount;
            state.superState = super.saveState();
            return state;
        }

        /**
         * The Parcelable must be the AdapterState made by saveState. notifyDataSetChanged makes
         * the pager pick up the restored count.
         */
        @Override public void restoreState(Parcelable p, ClassLoader loader) {
            AdapterState state = (AdapterState) p;
            super.restoreState(state.superState, loader);
            pageCount = state.pageCount;
            notifyDataSetChanged();
        }

        protected void addRecyclable(View v) {
            recyclables.add(v);
        }

        protected View getRecyclable() {
            int index = recyclables.size() - 1;
            return index < 0 ? null : recyclables.remove(index);
        }

        public abstract void initViewPagerItem(int position, View v);

        public abstract void setPageCount(int count);

        public int getPageCount() {
            return pageCount;
        }

        public View getPrimaryItem() {
            return primaryItem;
        }
    }

    /**
     * writeToParcel writes superState before pageCount and createFromParcel reads them in that
     * order; the two must change together.
     */
    public static class AdapterState implements Parcelable {
        public static final Creator<AdapterState> CREATOR = new Creator<AdapterState>() {
            @Override public AdapterState createFromParcel(Parcel source) {
                AdapterState result = new AdapterState();
                result.superState = source.readParcelable(getClass().getClassLoader());
                result.pageCount = source.readInt();
                return result;
            }

            @Override public AdapterState[] newArray(int size) {
                return new AdapterState[size];
            }
        };
        private int pageCount;
        private Parcelable superState;

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(superState, 0);
            dest.writeInt(pageCount);
        }
    }

    protected static class PageSaveResult {
        public final int pageCount;
        public final boolean dump;
        public final boolean perfTest;

        public PageSaveResult(int pageCount, boolean dump, boolean perfTest) {
            this.pageCount = pageCount;
            this.dump = dump;
            this.perfTest = perfTest;
        }
    }

    /**
     * On API 23 the release string is compared as text: "6.0.1" or later gives true, "6.0" gives
     * false because it sorts before "6.0.1", and a null release gives true. Any later API gives
     * true and any earlier one gives false.
     */
    public static boolean haveShareInContextMenu() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            if (Build.VERSION.RELEASE == null) {
                return true;
            } else {
                return Build.VERSION.RELEASE.compareTo("6.0.1") >= 0;
            }
        }
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }

    /**
     * If the full text cannot be set, it searches for the longest prefix that can be set, with a
     * the longest length known to work and b the shortest known to fail. For 10 characters where
     * only up to 6 fit, it tries 5 (works, a=5), 7 (fails, b=7), then 6 (works, a=6) and stops.
     * The user is then told the text was too large.
     */
    protected void setTextSizeSafe(String data, EditText editText) {
        try {
            editText.setText(data);
        } catch (RuntimeException e) {
            int a = 0;
            int b = data.length();
            while (b - a > 1) {
                int med = (a + b) / 2;
                try {
                    editText.setText(data.substring(0, med));
                    a = med;
                } catch (RuntimeException e1) {
                    b = med;
                }
            }
            complainDataTooLarge();
        }
    }

    private void complainDataTooLarge() {
        Toast.makeText(this, R.string.tditl, Toast.LENGTH_LONG).show();
    }

    /**
     * Counts how many doRep calls finish within DURATION seconds and passes the count to onDone. A
     * call that starts before the deadline runs to its end and is counted, so the total time can
     * run past five seconds.
     */
    protected static abstract class RepetitionsCalculatorAsyncTask
        extends IoAsyncTask<Void, Void, Long> {

        public static final int DURATION = 5;

        @Override protected Long doInBackground2(Void[] params) throws IOException {
            long start = System.nanoTime();
            long result = 0;
            while (System.nanoTime() - start < TimeUnit.SECONDS.toNanos(DURATION)) {
                doRep();
                ++result;
            }
            return result;
        }

        protected abstract void doRep() throws IOException;

        @Override protected void onPostExecute2(Long result) {
            onDone(result);
        }

        protected abstract void onDone(long repetitions);
    }

    protected static abstract class ChainedRepetitionsCalculatorAsyncTask
        extends RepetitionsCalculatorAsyncTask {
        protected final AsyncTaskChain chain;
        protected final String name;

        /**
         * Adding itself to the chain's queue here means tasks run in the order they were
         * constructed.
         */
        public ChainedRepetitionsCalculatorAsyncTask(AsyncTaskChain chain, String name) {
            this.chain = chain;
            this.name = name;
            this.chain.tasks.add(this);
        }

        /**
         * Records this task's name and count, then starts the next queued task, so the tasks run
         * one after another.
         */
        @Override protected void onDone(long repetitions) {
            chain.results.add(Pair.create(name, repetitions));
            chain.run();
        }
    }

    /**
     * Call run once after all chained tasks are built: each run starts the next task, and done is
     * called after the last task has reported its result.
     */
    protected static abstract class AsyncTaskChain {
        public BlockingQueue<ChainedRepetitionsCalculatorAsyncTask> tasks =
            new LinkedBlockingQueue<>();
        protected BlockingQueue<Pair<String, Long>>
            results = new LinkedBlockingQueue<>();

        public void run() {
            if (tasks.size() == 0) {
                done();
                return;
            }
            try {
                // take does not wait, because the queue was just seen to be non-empty.
                tasks.take().execute();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        protected abstract void done();
    }
}
