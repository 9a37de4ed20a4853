/*
 * Subtype of Callback that adds no methods.
 */
package org.belremex.notepad_shared.api;

public interface UiCallback<T> extends Callback<T> {
}
