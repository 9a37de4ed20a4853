/*
 * Wraps Android AsyncTask so that background work may throw. doInBackground catches any exception
 * from doInBackground2, stores it and returns null. onPostExecute then routes to onFailure or
 * onPostExecute2.
 */
package org.belremex.notepad_shared.api;

import android.os.AsyncTask;

import java.io.IOException;

import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;

public abstract class IoAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final Log log = LogFactory.getLog(IoAsyncTask.class);

    /**
     * Volatile because it is written on the background thread and read in onPostExecute on the UI
     * thread.
     */
    private volatile Exception exception;

    @Override
    protected final Result doInBackground(Params[] params) {
        try {
            return doInBackground2(params);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (exception != null) {
            onFailure(exception);
        } else {
            onPostExecute2(result);
        }
    }

    protected abstract Result doInBackground2(Params[] params) throws IOException;

    protected void onPostExecute2(Result result) {}

    protected void onFailure(Exception e) {
        log.error("Exception in IoAsyncTask", e);
    }
}
