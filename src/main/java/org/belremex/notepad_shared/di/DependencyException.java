/*
 * Unchecked exception for failures to find, build or inject dependencies, so callers need not
 * declare it; it takes a message, a cause, or both.
 */
package org.belremex.notepad_shared.di;

public class DependencyException extends RuntimeException {
    public DependencyException(final String detailMessage) {
        super(detailMessage);
    }

    public DependencyException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DependencyException(final Throwable throwable) {
        super(throwable);
    }
}
