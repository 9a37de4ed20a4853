package org.belremex.notepad_shared.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Place this annotation on an object constructor or field. Object provided there
 * must be registered in DIRegistry as a singleton or annotated with @Singleton.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {
}
