/*
 * Action without a result that may throw IOException or NonSerialAccessException.
 */
package org.belremex.notepad_shared.api;

import java.io.IOException;

public interface IORunnable {
    void run() throws IOException, NonSerialAccessException;
}
