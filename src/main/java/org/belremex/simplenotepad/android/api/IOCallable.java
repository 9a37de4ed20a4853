/*
 * Computes a value; may throw IOException or NonSerialAccessException.
 */
package org.belremex.simplenotepad.android.api;

import java.io.IOException;

public interface IOCallable<V> {
    V call() throws IOException, NonSerialAccessException;
}
