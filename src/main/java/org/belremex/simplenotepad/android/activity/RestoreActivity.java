/*
 * Reuses the shared restore screen, handing it PlatformActivity and the name
 * "simplenotepadbackup".
 */
package org.belremex.simplenotepad.android.activity;

import org.belremex.notepad_shared.activity.AbstractRestoreActivity;

public class RestoreActivity extends AbstractRestoreActivity {

    public RestoreActivity() {
        super(PlatformActivity.class, "simplenotepadbackup");
    }

}
