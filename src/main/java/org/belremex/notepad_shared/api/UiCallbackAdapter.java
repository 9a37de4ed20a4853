/*
 * Hands onSuccess and onFailure from any thread to the activity's UI thread, where subclasses
 * handle them in onSuccess2 and onFailure2. By default, failures fall back to CallbackAdapter's
 * logging.
 */
package org.belremex.notepad_shared.api;

import android.app.Activity;

import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;

/**
 * Callback which is guaranteed to be invoked on UI thread.
 */
public abstract class UiCallbackAdapter<T> extends CallbackAdapter<T> {
    private static final Log log = LogFactory.getLog(UiCallbackAdapter.class);

    private final Activity activity;

    protected UiCallbackAdapter(Activity activity) {
        this.activity = activity;
    }

    protected abstract void onSuccess2(T value);

    @Override
    public final void onSuccess(final T value) {
        try {
            // runOnUiThread runs the task at once when already on the UI thread and otherwise
            // posts it, so onSuccess2 may finish before or after this returns. Exceptions that
            // escape here are logged, not rethrown.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess2(value);
                }
            });
        } catch (Exception e) {
            log.error("Unexpected exception", e);
        }
    }

    @Override
    public final void onFailure(final Throwable t) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFailure2(t);
                }
            });
        } catch (Exception e) {
            log.error("Unexpected exception", e);
        }
    }

    protected void onFailure2(Throwable e) {
        super.onFailure(e);
    }
}
