/*
 * Partial Callback whose failure handling only logs the error, so subclasses need implement just
 * onSuccess.
 */
package org.belremex.notepad_shared.api;

import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;

public abstract class CallbackAdapter<T> implements Callback<T> {
    private static final Log log = LogFactory.getLog(CallbackAdapter.class);

    @Override
    public void onFailure(Throwable e) {
        log.error("Async task failure", e);
    }
}
