/*
 * Callback that takes one value, returns nothing and may throw any exception.
 */
package org.belremex.notepad_shared.api;

public interface Predicate<T> {
    void run(final T data) throws Exception;
}
