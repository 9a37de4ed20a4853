/*
 * Delivers a result to onSuccess, or the error to onFailure.
 */
package org.belremex.simplenotepad.android.api;

public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Throwable t);
}
