package org.belremex.simplenotepad.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;

import org.belremex.notepad_shared.storage.UiThreadProps;

import roboguice.activity.RoboActivity;

public class LandingActivity extends RoboActivity {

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
