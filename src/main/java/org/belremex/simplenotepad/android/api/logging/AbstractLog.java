/*
 * Filters log calls by a severity threshold fixed at construction and forwards those that pass to
 * one abstract sink, log. Each public method compares the threshold with its own level constant,
 * so a higher threshold admits more messages and the order is none < error < warn < info < debug <
 * trace. The isXEnabled checks use the same comparisons, letting callers skip building costly
 * messages.
 */
package org.belremex.simplenotepad.android.api.logging;

public abstract class AbstractLog implements Log {

    /**
     * Do not logging anything.
     */
    public static final int LEVEL_NONE = 0;
    /**
     * Log on error level.
     */
    public static final int LEVEL_ERROR = 1;
    /**
     * Log on warn level.
     */
    public static final int LEVEL_WARN = 2;
    /**
     * Log on info level.
     */
    public static final int LEVEL_INFO = 3;
    /**
     * Log on debug level.
     */
    public static final int LEVEL_DEBUG = 4;
    /**
     * Log on trace level.
     */
    public static final int LEVEL_TRACE = 5;

    /**
     * Threshold for this instance; only >= comparisons read it, so 0 or below blocks everything
     * and anything above 5 behaves like trace.
     */
    private final int level;

    protected AbstractLog(int level) {
        this.level = level;
    }

    @Override
    public void trace(String message) {
        // With a threshold of LEVEL_WARN (2), 2 >= 5 fails and the trace is dropped; the
        // one-argument overloads pass a null throwable.
        if (level >= LEVEL_TRACE) {
            log(LEVEL_TRACE, message, null);
        }
    }

    @Override
    public void trace(String message, Throwable throwable) {
        if (level >= LEVEL_TRACE) {
            log(LEVEL_TRACE, message, throwable);
        }
    }

    @Override
    public void debug(String message) {
        if (level >= LEVEL_DEBUG) {
            log(LEVEL_DEBUG, message, null);
        }
    }

    @Override
    public void debug(String message, Throwable throwable) {
        if (level >= LEVEL_DEBUG) {
            log(LEVEL_DEBUG, message, throwable);
        }
    }

    @Override
    public void info(String message) {
        if (level >= LEVEL_INFO) {
            log(LEVEL_INFO, message, null);
        }
    }

    @Override
    public void info(String message, Throwable throwable) {
        if (level >= LEVEL_INFO) {
            log(LEVEL_INFO, message, throwable);
        }
    }

    @Override
    public void warn(String message) {
        if (level >= LEVEL_WARN) {
            log(LEVEL_WARN, message, null);
        }
    }

    @Override
    public void warn(String message, Throwable throwable) {
        if (level >= LEVEL_WARN) {
            log(LEVEL_WARN, message, throwable);
        }
    }

    @Override
    public void error(String message) {
        if (level >= LEVEL_ERROR) {
            log(LEVEL_ERROR, message, null);
        }
    }

    @Override
    public void error(String message, Throwable throwable) {
        if (level >= LEVEL_ERROR) {
            log(LEVEL_ERROR, message, throwable);
        }
    }

    @Override
    public boolean isTraceEnabled() {
        return level >= LEVEL_TRACE;
    }

    @Override
    public boolean isDebugEnabled() {
        return level >= LEVEL_DEBUG;
    }

    @Override
    public boolean isInfoEnabled() {
        return level >= LEVEL_INFO;
    }

    @Override
    public boolean isWarnEnabled() {
        return level >= LEVEL_WARN;
    }

    @Override
    public boolean isErrorEnabled() {
        return level >= LEVEL_ERROR;
    }

    /**
     * Called only after the threshold check passes, with the message's own level rather than the
     * threshold; throwable may be null.
     */
    protected abstract void log(int level, String message, Throwable throwable);

}
