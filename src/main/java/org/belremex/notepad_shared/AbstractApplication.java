package org.belremex.notepad_shared;

import android.app.Application;

/**
 * Abstract application class, parent for the Application classes in apks.
 */
public abstract class AbstractApplication extends Application {

    /**
     * Only calls through to Application; overriding subclasses should call super.onCreate.
     */
    @Override public void onCreate() {
        super.onCreate();
    }

}
