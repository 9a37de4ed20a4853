/*
 * Callback that receives one value of type T and returns nothing.
 */
package org.belremex.notepad_shared.api;

public interface Consumer<T> {
    void accept(T data);
}
