/*
 * Logging contract with a plain and a formatted method for each level from trace to error, plus
 * queries telling whether each level would be emitted.
 */
package org.belremex.notepad_shared.api.logging;

public interface Log {

    void trace(String msg);

    void trace(String format, Object... args);

    void debug(String msg);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String format, Object... args);

    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

}
