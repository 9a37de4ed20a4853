/*
 * Startup screen that waits until the UI properties are ready, then opens PlatformActivity. It
 * finishes itself so going back doesn't return to it.
 */
package org.belremex.simplenotepad.android.activity;

import android.content.Intent;
import android.os.Bundle;

import org.belremex.notepad_shared.activity.LifeCycleActivity;
import org.belremex.notepad_shared.di.Inject;

import org.belremex.notepad_shared.storage.UiThreadProps;

public class LandingActivity extends LifeCycleActivity {

    @Inject
    UiThreadProps uiThreadProps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uiThreadProps.addOnUiPropsReadyHandler(new Runnable() {

            @Override
            public void run() {
                startActivity(new Intent(LandingActivity.this, PlatformActivity.class));
                finish();
            }

        });
    }

}
