/*
 * A single-method callback that receives one item at a time.
 */
package org.belremex.notepad_shared.storage;

public interface Consumer<T> {
    void accept(T item);
}
