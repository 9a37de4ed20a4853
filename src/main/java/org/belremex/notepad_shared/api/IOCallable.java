/*
 * Value-returning task that may throw IOException or NonSerialAccessException.
 */
package org.belremex.notepad_shared.api;

import java.io.IOException;

public interface IOCallable<V> {
    V call() throws IOException, NonSerialAccessException;
}
