/*
 * Sink that receives each message a LogFactory log passes on, with its timestamp.
 */
package org.belremex.simplenotepad.android.api.logging;

public interface Logger {

    void log(long time, int level, String tag, String message, Throwable t);

}
