/*
 * Runs an action that may throw IOException or NonSerialAccessException.
 */
package org.belremex.simplenotepad.android.api;

import java.io.IOException;

public interface IORunnable {
    void run() throws IOException, NonSerialAccessException;
}
