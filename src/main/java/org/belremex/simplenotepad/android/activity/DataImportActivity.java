/*
 * Reuses the shared data import screen, handing it PlatformActivity as its activity class.
 */
package org.belremex.simplenotepad.android.activity;

import org.belremex.notepad_shared.activity.AbstractDataImportActivity;

public class DataImportActivity extends AbstractDataImportActivity {

    public DataImportActivity() {
        super(PlatformActivity.class);
    }

}
