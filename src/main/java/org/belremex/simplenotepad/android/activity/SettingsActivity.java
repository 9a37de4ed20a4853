package org.belremex.simplenotepad.android.activity;

import roboguice.activity.RoboActivity;

/**
 * Adds no behavior of its own to RoboActivity.
 */
public class SettingsActivity extends RoboActivity {
}
