/*
 * Binds the shared contents screen to this app's layout and page-reorder constant, and builds its
 * ContentsAdapter from the base class's page storage, UI properties and search state.
 */
package org.belremex.simplenotepad.android.activity;

import org.belremex.notepad_shared.activity.ContentsActivityBase;
import org.belremex.notepad_shared.activity.ContentsDataFragment;
import org.belremex.simplenotepad.android.R;
import org.belremex.simplenotepad.android.activity.api.SimpleNotepad;

public class ContentsActivity extends ContentsActivityBase<ContentsAdapter> {

    public ContentsActivity() {
        super(R.layout.contents, SimpleNotepad.PAGES_REORDERED);
    }

    @Override
    protected int getThemeIdByPropTheme(String theme) {
        // An absent or empty theme property falls back to the light style; any other value is
        // parsed as a decimal style resource id, so non-numeric text makes parseInt throw.
        if (theme == null  ||  theme.length() == 0) {
            return R.style.notepad_light;
        } else {
            return Integer.parseInt(theme);
        }
    }

    @Override
    protected ContentsAdapter CreateContentsAdapter(ContentsDataFragment fragment) {
        return new ContentsAdapter(pageStorage, uiThreadProps, search, this, fragment);
    }

}
