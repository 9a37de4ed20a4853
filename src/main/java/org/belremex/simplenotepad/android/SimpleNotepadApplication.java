/*
 * Application subclass that adds nothing at startup beyond the framework's own onCreate, exposing
 * one public constant TAG.
 */
package org.belremex.simplenotepad.android;

import android.app.Application;

public class SimpleNotepadApplication extends Application {

    public static final String TAG = "SimpleNotepad";

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
