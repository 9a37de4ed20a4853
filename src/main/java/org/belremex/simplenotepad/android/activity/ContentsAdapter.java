/*
 * Builds one row of the contents list for each page. A row shows the page title, or an empty-page
 * string, sized to the activity's font size. The row is coloured by a theme attribute that depends
 * on whether the title is empty. Its drag handle is hidden on the final row.
 */
package org.belremex.simplenotepad.android.activity;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.belremex.notepad_shared.activity.ActivityConnector;
import org.belremex.notepad_shared.activity.ContentsActivityBase;
import org.belremex.notepad_shared.activity.ContentsDataFragment;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.Search;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.simplenotepad.android.R;

public class ContentsAdapter extends ContentsActivityBase.ContentsAdapterBase {
    public ContentsAdapter(PageStorage pageStorage, UiThreadProps uiProps, Search search, ActivityConnector activityConnector, ContentsDataFragment contentsDataFragment) {
        super(pageStorage, uiProps, search, activityConnector, contentsDataFragment);
    }

    @Override
    protected View getContentsItemView(int index, View view, ViewGroup parent) {
        // A recycled row is reused as it is. Only a null view inflates a new contents_item.
        if (view == null) {
            view = activityConnector.getActivity().getLayoutInflater().inflate(R.layout.contents_item, parent, false);
        }
        TextView label = (TextView) view.findViewById(R.id.label);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, activityConnector.getActivity().fontSize);
        // The title is read by item id, not by position. It is used without a null check.
        String title = getPageTitle(getItemId(index));
        label.setText(title.length() == 0 ? activityConnector.getActivity().getString(R.string.empty_page) : title);

        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, references are followed to a final value, and typedValue.data is
        // then applied directly as a colour.
        activityConnector.getActivity().getTheme().resolveAttribute(
                title.length() == 0 ? R.attr.contents_item_blank : R.attr.contents_item,
                typedValue,
                true
        );
        label.setTextColor(typedValue.data);

        // Only the last position loses its handle. With 5 items, index 4 equals 5 - 1 and gets
        // INVISIBLE, which still keeps its space in the layout.
        view.findViewById(R.id.drag_handle).setVisibility(index == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        return view;
    }
}
