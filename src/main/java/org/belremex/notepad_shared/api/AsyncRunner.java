/*
 * Abstract hook for handing a Runnable to some background executor.
 */
package org.belremex.notepad_shared.api;

public abstract class AsyncRunner {
    public abstract void runInBackground(Runnable runnable);
}
