/*
 * Receives either an asynchronous result or the error that prevented it.
 */
package org.belremex.notepad_shared.api;

public interface Callback<T> {
    void onSuccess(T value);
    void onFailure(Throwable e);
}
