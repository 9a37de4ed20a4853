/*
 * Holds process-wide Logger sinks and hands out Log objects that fan each accepted message out to
 * every sink. getLog filters at LEVEL_WARN and tags with the class name after its last dot; sinks
 * added later still receive output, and a failing sink is skipped silently.
 */
package org.belremex.notepad_shared.api.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.belremex.notepad_shared.api.Utils;

public abstract class LogFactory {

    private static final Map<Object, Logger> loggers = new ConcurrentHashMap<>();

    public static void addLogger(Object tag, Logger logger) {
        loggers.put(tag, logger);
    }

    public static void addLogger(final Class<? extends Logger> loggerClass) {
        try {
            loggers.put(loggerClass, loggerClass.newInstance());
        } catch (Exception e) {
            //ok
        }
    }

    private LogFactory() {
    }

    public static Log getLog(Class clazz) {
        final String tag = clazz.getName().replaceAll(".*\\.", "");
        return new AbstractLog(AbstractLog.LEVEL_WARN) {
            @Override
            protected void log(int level, String msg, Object... args) {
                for (Logger logger : loggers.values()) {
                    try {
                        if (args == null || args.length == 0) {
                            logger.log(System.currentTimeMillis(), level, tag, msg, null);
                            continue;
                        } else {
                            // A trailing Throwable becomes the record's throwable; alone, it
                            // leaves msg unformatted. Otherwise msg is formatted with all
                            // arguments, so warn("x {} y", 5, e) logs "x 5 y" with e attached.
                            final Throwable t = args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
                            if (t != null && args.length == 1) {
                                logger.log(System.currentTimeMillis(), level, tag, msg, t);
                                continue;
                            }

                            logger.log(System.currentTimeMillis(), level, tag, Utils.format(msg, args), t);
                        }

                    } catch (Throwable e) {
                        //ok
                    }
                }
            }
        };
    }
}
