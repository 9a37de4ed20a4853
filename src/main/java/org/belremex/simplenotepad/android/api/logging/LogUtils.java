/*
 * Renders a throwable and its cause chain as tab-indented text, and caches the latest result so
 * formatting the same throwable again, matched by identity, returns the stored string without
 * rebuilding it.
 */
package org.belremex.simplenotepad.android.api.logging;

import java.util.concurrent.atomic.AtomicReference;

public abstract class LogUtils {

    /**
     * Keeps the throwable and its text in one immutable object, so a reader never pairs one
     * throwable with another's string.
     */
    private static final AtomicReference<LastThrowableHolder> lastThrowable = new AtomicReference<LastThrowableHolder>(
        new LastThrowableHolder(null, null));

    private LogUtils() {
    }

    public static String formatException(Throwable t) {
        LastThrowableHolder lastThrowableHolder = lastThrowable.get();
        // The initial holder has a null throwable and null text, so passing null before anything
        // is cached returns null.
        if (lastThrowableHolder.t == t) {
            return lastThrowableHolder.s;
        } else {
            // the loop walks the cause chain, so keep the original for the cache
            Throwable original = t;
            StringBuilder builder = new StringBuilder();
            while (t != null) {
                builder.append(String.format("\t%s:%s\n", t.getClass().getName(), t.getMessage()));
                for (StackTraceElement element : t.getStackTrace()) {
                    if (element.isNativeMethod()) {
                        builder.append(String.format("\tat: %s.%s(Native method)\n", element.getClassName(), element.getMethodName()));
                    } else {
                        builder.append(String.format("\tat: %s.%s(%s:%d)\n", element.getClassName(), element.getMethodName(), element.getFileName(), element.getLineNumber()));
                    }
                }
                // Stops at a null cause or a cause that points to itself; otherwise the next
                // section begins with Caused by.
                if (t.getCause() != null && t.getCause() != t) {
                    t = t.getCause();
                    builder.append("Caused by ");
                } else {
                    t = null;
                }
            }
            String s = builder.toString();
            lastThrowable.set(new LastThrowableHolder(original, s));
            return s;
        }
    }

    private static class LastThrowableHolder {
        private final Throwable t;
        private final String s;

        private LastThrowableHolder(Throwable t, String s) {
            this.t = t;
            this.s = s;
        }
    }

}
