package org.belremex.notepad_shared.di;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Builds one instance of clazz on first request and returns it after that.
 */
public class DependencyNode<T> {
    private final AtomicBoolean instantiating = new AtomicBoolean();
    private final AtomicReference<T> instance = new AtomicReference<T>();
    private final Class<T> clazz;

    public DependencyNode(final Class<T> clazz) {
        this.clazz = clazz;
    }

    public synchronized T getInstance(final Context context) {
        T theInstance = instance.get();
        if (theInstance != null) {
            return theInstance;
        }

        // The flag detects re-entry. If building clazz asks for clazz again, the nested call
        // throws instead of recursing forever. Another thread waits for the instance instead.
        if (instantiating.compareAndSet(false, true)) {
            try {
                theInstance = DIRegistry.instantiate(context, clazz);
                instance.set(theInstance);
                return theInstance;
            } finally {
                // Reset even when construction fails, so a later call can try again.
                instantiating.set(false);
            }
        } else {
            throw new DependencyException("Circular dependency encountered while instantiating " + clazz.getCanonicalName());
        }
    }

    /**
     * True when clazz is the requested type or a subtype of it.
     */
    public boolean fits(final Class<?> anInterface) {
        return anInterface.isAssignableFrom(clazz);
    }
}
