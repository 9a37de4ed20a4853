/*
 * Sink for one record: time in milliseconds, level, tag, message and optional throwable.
 */
package org.belremex.notepad_shared.api.logging;

public interface Logger {

    void log(long time, int level, String tag, String msg, Throwable t);

}
