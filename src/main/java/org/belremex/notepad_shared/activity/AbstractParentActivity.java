package org.belremex.notepad_shared.activity;

import androidx.fragment.app.FragmentActivity;

/**
 * Parent fragment activity.
 * */
public class AbstractParentActivity extends FragmentActivity {

}
