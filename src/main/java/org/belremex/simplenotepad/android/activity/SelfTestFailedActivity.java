package org.belremex.simplenotepad.android.activity;

import android.app.Activity;
import android.os.Bundle;

import org.belremex.simplenotepad.android.R;

/**
 * Shown instead of the main screen when the storage self test failed.
 */
public class SelfTestFailedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selftestfailed);
    }

}
