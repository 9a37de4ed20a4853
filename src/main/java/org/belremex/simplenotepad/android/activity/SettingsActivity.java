package org.belremex.simplenotepad.android.activity;

import org.belremex.notepad_shared.activity.LifeCycleActivity;

/**
 * Adds no behavior of its own to LifeCycleActivity.
 */
public class SettingsActivity extends LifeCycleActivity {
}
