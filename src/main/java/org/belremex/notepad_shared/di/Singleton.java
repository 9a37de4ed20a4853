package org.belremex.notepad_shared.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Instructs {@link DIRegistry} to instantiate objects with this annotation once and cache the
 * instance. This is useful for marking whole singleton-objects as singleton, as an
 * alternative to annotating all their constructors with {@link Inject}
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Singleton {
}
