/*
 * Holds a shared registry of Logger sinks and returns Log instances that send each warn or error
 * message to every sink registered at call time.
 */
package org.belremex.simplenotepad.android.api.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LogFactory {

    private static final Map<Object, org.belremex.simplenotepad.android.api.logging.Logger> loggers = new ConcurrentHashMap<Object, org.belremex.simplenotepad.android.api.logging.Logger>();

    private LogFactory() {
    }

    public static void addLogger(Object tag, org.belremex.simplenotepad.android.api.logging.Logger logger) {
        loggers.put(tag, logger);
    }

    /**
     * Keyed by the class itself, so registering it again replaces the old instance; if
     * construction throws an exception nothing is added.
     */
    public static void addLogger(Class<? extends Logger> logger) {
        try {
            loggers.put(logger, logger.newInstance());
        } catch (Exception ignored) {
        }
    }

    public static Log getLog(Class clazz) {
        // Greedy match strips through the last dot: org.example.Foo gives Foo.
        final String tag = clazz.getName().replaceAll(".*\\.", ""); //remove package name
        Log log = new AbstractLog(AbstractLog.LEVEL_WARN) {
            @Override
            protected void log(int level, String message, Throwable throwable) {
                for (Logger logger : loggers.values()) {
                    try {
                        // A failing sink is ignored so the remaining sinks still receive the
                        // message.
                        logger.log(System.currentTimeMillis(), level, tag, message, throwable);
                    } catch (Throwable ignored) {
                    }
                }
            }
        };
        return log;
    }

}
