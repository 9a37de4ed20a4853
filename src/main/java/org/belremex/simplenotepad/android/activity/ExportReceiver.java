/*
 * Answers broadcast commands: a PING gets a PONG broadcast back, and an EXPORT reads every page's
 * text and broadcasts the list. The request names its reply action in an extra, and an optional V2
 * action changes how the PONG is sent. Export first counts pages on an I/O task. It then loads
 * pages one at a time through a chain of AsyncTasks that share one growing list, and sends the
 * list once it holds the counted number of pages.
 */
package org.belremex.simplenotepad.android.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.belremex.notepad_shared.api.IoAsyncTask;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.storage.PageStorage;

public class ExportReceiver extends BroadcastReceiver {

    public static final String CMD_PING = "PING";
    public static final String CMD_PONG = "PONG";
    public static final String CMD_EXPORT = "EXPORT";

    private static final Log log = LogFactory.getLog(ExportReceiver.class);

    /**
     * Extra keys carry the class's canonical name as a prefix, so the sending app must use the
     * same fully qualified keys.
     */
    private static final String EXTRA_CMD = ExportReceiver.class.getCanonicalName() + ".CMD";
    private static final String EXTRA_RESP_PAGES = ExportReceiver.class.getCanonicalName() + ".PAGES";
    private static final String EXTRA_RESP_ACTION = ExportReceiver.class.getCanonicalName() + ".ACTION";
    private static final String EXTRA_RESP_ACTION_V2 = ExportReceiver.class.getCanonicalName() + ".ACTION_V2";

    @Inject
    PageStorage pageStorage;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Injection runs first so pageStorage is set before any export task touches it.
        DIRegistry.injectMembers(context, this);
        if (intent == null) {
            return;
        }
        String cmd = intent.getStringExtra(EXTRA_CMD);
        if (cmd == null) {
            return;
        }
        if (CMD_PING.equals(cmd)) {
            handlePing(context, intent);
        } else if (CMD_EXPORT.equals(cmd)) {
            handleExport(context, intent);
        } else {
            // An unrecognised command is only logged; no reply is broadcast.
            log.error("Unknown command: ", cmd);
        }
    }

    private void handlePing(Context context, Intent intent) {

        // A PING without the original reply action gets no reply, even when a V2 action is
        // supplied.
        String action = intent.getStringExtra(EXTRA_RESP_ACTION);
        if (action != null  &&  action.length() != 0) {
            String action2 = intent.getStringExtra(EXTRA_RESP_ACTION_V2);
            if (action2 != null  &&  action2.length() > 0) {
                Intent response = new Intent(action2);
                response.putExtra(EXTRA_CMD, CMD_PONG);
                // Only the V2 reply carries a content URI under EXTRA_STREAM; export replies never
                // include it.
                response.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://org.belremex.simplenotepad.android.export/"));
                context.sendBroadcast(response);
            } else {
                Intent response = new Intent(action);
                response.putExtra(EXTRA_CMD, CMD_PONG);
                context.sendBroadcast(response);
            }
        } else {
            log.error("Response action not specified");
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void handleExport(final Context context, final Intent intent) {


        // Counting pages is storage I/O, so it runs in an IoAsyncTask whose onPostExecute2 passes
        // the count on.
        new IoAsyncTask<Void, Void, Integer>() {

             @Override
            protected Integer doInBackground2(Void... params)
                    throws IOException {
                return pageStorage.getPageCount();
            }

             @Override
            protected void onPostExecute2(Integer result) {
                pageCountLoaded(context, intent, result);
             }

         }.execute();
    }

    private void pageCountLoaded(Context context, Intent intent, Integer result) {
        // The count only sets the initial capacity; the list starts empty and is filled in page
        // order.
        ArrayList<String> pages = new ArrayList<String>(result);

        // With zero pages an empty list is sent at once instead of starting a loader for a page 1
        // that doesn't exist.
        if (result > 0) {
            // Page numbers start at 1; with 3 pages the chain loads pages 1, 2 and 3, then sends.
            new RecursivePageLoaderTask(context, intent, pages, result).execute(1);
        } else {
            sendPages(context, intent, pages);
        }
    }

    private void sendPages(Context context, Intent intent, ArrayList<String> pages) {
        String action = intent.getStringExtra(EXTRA_RESP_ACTION);
        if (action != null  &&  action.length() != 0) {
            Intent response = new Intent(action);
            response.putExtra(EXTRA_CMD, CMD_EXPORT);
            response.putExtra(EXTRA_RESP_PAGES, pages);
            context.sendBroadcast(response);
        } else {
            log.error("Response action not specified");
        }
    }

    /**
     * Carries the page number back from the background step, so the next task knows which page to
     * load.
     */
    private class RecursivePageLoaderTaskResult {

        private final int pageNo;
        private final String pageText;

        private RecursivePageLoaderTaskResult(int pageNo, String pageText) {
            this.pageNo = pageNo;
            this.pageText = pageText;
        }

    }

    /**
     * Each task loads a single page and starts its successor from onPostExecute, so loads never
     * overlap and pages are added in order.
     */
    @SuppressLint("StaticFieldLeak")
    private class RecursivePageLoaderTask extends AsyncTask<Integer, Void, RecursivePageLoaderTaskResult> {

        private final Context context;
        private final Intent intent;
        private final int pageCount;
        private final ArrayList<String> pages;

        private RecursivePageLoaderTask(Context context, Intent intent, ArrayList<String> pages, int pageCount) {
            this.context = context;
            this.intent = intent;
            this.pageCount = pageCount;
            this.pages = pages;
        }

        @Override
        protected RecursivePageLoaderTaskResult doInBackground(Integer... params) {
            return new RecursivePageLoaderTaskResult(params[0], pageStorage.loadPageText(params[0]));
        }

        @Override
        protected void onPostExecute(RecursivePageLoaderTaskResult result) {
            pages.add(result.pageText);
            // The chain stops on list size, not page number. With pageCount 3, the size reaches 3
            // after page 3 is added, and sendPages runs.
            if (pages.size() < pageCount) {
                new RecursivePageLoaderTask(context, intent, pages, pageCount).execute(result.pageNo + 1);
            } else {
                sendPages(context, intent, pages);
            }
        }

    }

}
