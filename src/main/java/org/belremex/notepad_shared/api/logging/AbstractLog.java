/*
 * Level filter shared by Log implementations: each trace, debug, info, warn and error call reaches
 * the abstract log method only when the configured level is at least the call's level, and the
 * enabled queries apply the same test. Higher numbers are more verbose, so a log built at
 * LEVEL_WARN (2) passes error and warn and drops info, debug and trace, while LEVEL_NONE (0) drops
 * everything. The level is fixed at construction, and the package-private constructor limits
 * subclasses to this package.
 */
package org.belremex.notepad_shared.api.logging;

public abstract class AbstractLog implements Log {

	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_ERROR = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_INFO = 3;
	public static final int LEVEL_DEBUG = 4;
	public static final int LEVEL_TRACE = 5;

	private final int level;

    AbstractLog(int level) {
		this.level = level;
	}

    /**
     * Receives the level of the call, not the configured one; the single-argument overloads pass
     * no arguments, so args is empty for them.
     */
    protected abstract void log(int level, String msg, Object... args);

    @Override
	public void trace(String msg) {
		if (level >= LEVEL_TRACE) {
			log(LEVEL_TRACE, msg);
		}
	}

    @Override
	public void trace(String format, Object... args) {
		if (level >= LEVEL_TRACE) {
			log(LEVEL_TRACE, format, args);
		}
	}

	@Override
	public void debug(String msg) {
		if (level >= LEVEL_DEBUG) {
			log(LEVEL_DEBUG, msg);
		}
	}

	@Override
	public void debug(String format, Object... args) {
		if (level >= LEVEL_DEBUG) {
			log(LEVEL_DEBUG, format, args);
		}
	}

	@Override
	public void info(String msg) {
		if (level >= LEVEL_INFO) {
			log(LEVEL_INFO, msg);
		}
	}

	@Override
	public void info(String format, Object... args) {
		if (level >= LEVEL_INFO) {
			log(LEVEL_INFO, format, args);
		}
	}

	@Override
	public void warn(String msg) {
		if (level >= LEVEL_WARN) {
			log(LEVEL_WARN, msg);
		}
	}

	@Override
	public void warn(String format, Object... args) {
		if (level >= LEVEL_WARN) {
			log(LEVEL_WARN, format, args);
		}
	}

	@Override
	public void error(String msg) {
		if (level >= LEVEL_ERROR) {
			log(LEVEL_ERROR, msg);
		}
	}

	@Override
	public void error(String format, Object... args) {
		if (level >= LEVEL_ERROR) {
			log(LEVEL_ERROR, format, args);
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

}
