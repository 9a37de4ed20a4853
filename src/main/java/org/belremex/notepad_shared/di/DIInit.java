/*
 * Startup hook given an Android Context; DIRegistry calls initialize once while it sets up.
 */
package org.belremex.notepad_shared.di;

import android.content.Context;

public interface DIInit {
    void initialize(Context context);
}
