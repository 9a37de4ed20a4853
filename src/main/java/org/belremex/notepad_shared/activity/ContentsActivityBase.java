/*
 * Shows a notebook's page titles in a drag-sortable list with a search field above it, and returns
 * the chosen page number as the activity result. State lives in a retained ContentsDataFragment
 * whose mode field decides what the nested adapter shows: the titles, search results, one
 * nothing-found row, or no rows while loading or waiting. Typing starts a background search
 * through the adapter. A delayed runnable switches to the waiting state only if nothing else
 * happened to searchNumber within half a second. Moves and deletions are written to PageStorage in
 * the background, then a broadcast makes each activity registered for that action reload the
 * titles.
 */
package org.belremex.notepad_shared.activity;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.belremex.notepad_shared.R;
import org.belremex.notepad_shared.api.IoAsyncTask;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.Search;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepad_shared.tools.Pluralizer;

/**
 * A is the concrete adapter built by CreateContentsAdapter; subclasses also supply the theme
 * mapping and the row view for contents items.
 */
public abstract class ContentsActivityBase<A extends ContentsActivityBase.ContentsAdapterBase> extends LifeCycleActivity
    implements ActivityConnector
{
  /**
   * Display state of the list, kept in the retained fragment: the waiting and loading states show
   * zero rows, MODE_NOTHING_FOUND shows one.
   */
  public enum Mode
  {
    MODE_CONTENTS,
    MODE_SEARCH,
    MODE_AWAIT_SEARCH_RESULTS,
    MODE_NOTHING_FOUND,
    MODE_LOADING_CONTENTS
  }

  /**
   * View types for getItemViewType; their ordinals serve as the type numbers, so getViewTypeCount
   * reports three.
   */
  public enum ItemKind {
    ITEM_CONTENTS,
    ITEM_SEARCH_RESULT,
    ITEM_NOTHING_FOUND
  }

  public static final String CONTENTS_ACTIVITY_DATA = "contents_activity_data";
  /**
   * Bundle key for pageToDelete; onCreate reads -3 when the key is absent.
   */
  public static final String PAGE_TO_DELETE = "PAGE_TO_DELETE";

  /**
   * How long a search may run before the current list is replaced by the waiting state.
   */
  private static final long MILLIS_BEFORE_SEARCH_SPINNER = 500;
  /**
   * Static and shared by all searches. It is bumped when a search starts, when any search finishes
   * and when the field is cleared, so a pending spinner runs only if none of these happened in the
   * meantime.
   */
  private static final AtomicInteger searchNumber = new AtomicInteger();
  public static final int DIALOG_CONFIRM = 1;
  private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);

  @Inject
  protected Search search;

  /**
   * String resources for each plural category of the extra-matches label on a search result row.
   */
  protected static final Pluralizer.NumeralResources NUMERAL_RESOURCES = new Pluralizer.NumeralResources(
      R.string.found_more_zero,
      R.string.found_more_one,
      R.string.found_more_two,
      R.string.found_more_few,
      R.string.found_more_many,
      R.string.found_more_other);

  /**
   * Broadcast action sent after pages are moved or removed, and also listened for by this
   * activity.
   */
  private final String pagesReorderedEventName;
  private A adapter;
  private BroadcastReceiver broadcastReceiver;
  SectionController sectionController;
  private DragSortListView listView;
  private EditText searchEditor;
  /**
   * Text size in sp for the search field and list rows, read once in onCreate; adapters read it
   * through the connector.
   */
  public int fontSize;
  /**
   * Zero-based list position of the page awaiting delete confirmation, saved in the instance state
   * so the dialog can still act on it after recreation.
   */
  private int pageToDelete;

  @Inject
  protected UiThreadProps uiThreadProps;

  protected abstract int getThemeIdByPropTheme(String propTheme);

  @Inject
  protected PageStorage pageStorage;

  private ContentsDataFragment dataFragment;
  private final int contentsLayoutId;

  public ContentsActivityBase(int contentsLayoutId, String pagesReorderedEventName) {
    this.contentsLayoutId = contentsLayoutId;
    this.pagesReorderedEventName = pagesReorderedEventName;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme has to be set before setContentView so the inflated views pick it up.
    setTheme(getThemeIdByPropTheme(uiThreadProps.getUiThreadProperty("PROP_THEME")));
    if (savedInstanceState != null) {
      pageToDelete = savedInstanceState.getInt(PAGE_TO_DELETE, -3);
    }
    setContentView(contentsLayoutId);
    fontSize = Utils.getActiveFontSize(uiThreadProps);
    FragmentManager fm = getFragmentManager();
    dataFragment = (ContentsDataFragment) fm.findFragmentByTag(CONTENTS_ACTIVITY_DATA);
    // A retained fragment keeps its fields across configuration changes, so trueInstance stays
    // true; a fragment rebuilt from saved state is a new object with the flag false and null
    // lists, so a fresh one is created and added under the same tag.
    if ((dataFragment == null) || !dataFragment.trueInstance) {
      dataFragment = newDataFragment();
      dataFragment.trueInstance = true;
      fm.beginTransaction().add(dataFragment, CONTENTS_ACTIVITY_DATA).commit();
    }
    listView = (DragSortListView) findViewById(R.id.lv_contents);
    searchEditor = (EditText) findViewById(R.id.search_str);
    searchEditor.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    searchEditor.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // An emptied field cancels the search: bumping searchNumber stops a pending spinner, and
        // once titles are loaded, MODE_CONTENTS makes setPageSearchResults drop any result still
        // in flight.
        if (s.length() == 0) {
          searchNumber.incrementAndGet();
          dataFragment.mode = dataFragment.contents == null ? Mode.MODE_LOADING_CONTENTS : Mode.MODE_CONTENTS;
          dataFragment.searchResults = null;
          adapter.notifyDataSetChanged();
          return;
        }
        // From contents mode the list empties at once; in a search mode the old results stay on
        // screen until new ones arrive or the delayed check fires.
        if (dataFragment.mode == Mode.MODE_CONTENTS) {
          dataFragment.mode = Mode.MODE_AWAIT_SEARCH_RESULTS;
        }
        refreshSearch();
      }
    });
    adapter = CreateContentsAdapter(dataFragment);
    listView.setAdapter(adapter);
    sectionController = new SectionController(listView, adapter);
    listView.setFloatViewManager(sectionController);
    listView.setOnTouchListener(sectionController);
    listView.setDragEnabled(true);
    // Titles survive in the retained fragment across rotation, so they are loaded only when the
    // fragment has none.
    if (dataFragment.contents == null)
      loadContentsAsync();
    // This result stands if the user leaves without picking a row; a click replaces it with a page
    // number.
    setResult(RESULT_OK);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows in the waiting, loading and nothing-found states are not pages, so clicks on them
        // are ignored.
        if ((dataFragment.mode != Mode.MODE_SEARCH) && (dataFragment.mode != Mode.MODE_CONTENTS))
          return;
        // The item id is a one-based page number, which the caller receives as the result code.
        setResult((int) adapter.getItemId(position));
        finish();
      }
    });
    broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (pagesReorderedEventName.equals(intent.getAction())) {
          onPagesReordered();
        }
      }
    };

    // Unregistered in onDestroy; broadcasts sent by this activity itself also arrive here.
    registerReceiver(broadcastReceiver, new IntentFilter(pagesReorderedEventName));
  }

  protected ContentsDataFragment newDataFragment() {
    return new ContentsDataFragment();
  }

  /**
   * Starts a background search for the current text and schedules a check after
   * MILLIS_BEFORE_SEARCH_SPINNER. Example: this search takes number 7; if its results arrive after
   * 300 ms, finishing bumps the counter to 8, so the check at 500 ms sees 8 and leaves the results
   * on screen.
   */
  protected void refreshSearch() {
    final int number = searchNumber.incrementAndGet();
    adapter.refreshSearch(searchEditor.getText().toString());
    searchEditor.postDelayed(new Runnable()
    {
      @Override
      public void run() {
        if (searchNumber.get() == number) { // otherwise there have been another search initiated after this search
          dataFragment.mode = Mode.MODE_AWAIT_SEARCH_RESULTS;
          adapter.notifyDataSetChanged();
        }
      }
    }, MILLIS_BEFORE_SEARCH_SPINNER);
  }

  /**
   * Reads all page titles off the UI thread; the destroyed check keeps a late result from updating
   * an activity that is already gone.
   */
  private void loadContentsAsync() {
    new IoAsyncTask<Void, Void, List<String>>() {
      @Override
      protected List<String> doInBackground2(Void... params) throws IOException {
        return pageStorage.getContents();
      }

      @Override
      protected void onPostExecute2(List<String> result) {
        if (destroyed) return;
        dataFragment.contents = result;
        // Only the loading state moves to contents; if a search began during loading, its mode is
        // kept.
        if (dataFragment.mode == Mode.MODE_LOADING_CONTENTS)
          dataFragment.mode = Mode.MODE_CONTENTS;
        adapter.notifyDataSetChanged();
      }
    }.execute();
  }

  @Override
  protected void onDestroy() {
    unregisterReceiver(broadcastReceiver);
    super.onDestroy();
  }

  /**
   * Reloads the titles after a broadcast so the list matches storage after a move or removal,
   * whichever activity made it.
   */
  private void onPagesReordered() {
    new IoAsyncTask<Void, Void, List<String>>() {
      @Override
      protected List<String> doInBackground2(Void... params) throws IOException {
        return pageStorage.getContents();
      }

      @Override
      protected void onPostExecute2(List<String> result) {
        if (destroyed) return;
        if (sectionController != null)
          adapter.replacePages(result);
      }
    }.execute();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putInt(PAGE_TO_DELETE, pageToDelete);
    super.onSaveInstanceState(outState);
  }

  /**
   * The framework builds this dialog once for DIALOG_CONFIRM and reuses it on later showDialog
   * calls, which is why onPrepareDialog resets pageDeleted.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    if (id == DIALOG_CONFIRM) {
      final DeleteDialog dialog = new DeleteDialog(this);

      // Window features must be requested before content is set, so this has to come before
      // setContentView.
      Window window = dialog.getWindow();
      if (window != null) {
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(0));
      }

      dialog.setContentView(R.layout.confirmation);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
          // A flung row vanishes before confirmation; redrawing from the unchanged titles shows it
          // again when the user says No or cancels.
          if (!dialog.pageDeleted)
            ((android.widget.BaseAdapter) listView.getAdapter()).notifyDataSetChanged(); // removing list item cancelling
        }
      });
      Button btnYes = (Button) dialog.findViewById(R.id.yes);
      Button btnNo = (Button) dialog.findViewById(R.id.no);
      btnNo.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          dialog.dismiss();
        }
      });
      btnYes.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // pageDeleted is set before dismiss so the dismiss listener does not bring the row back.
          removePage(pageToDelete);
          dialog.pageDeleted = true;
          dialog.dismiss();
        }
      });

      dialog.setCancelable(true);

      return dialog;
    }
    else {
      return super.onCreateDialog(id);
    }
  }

  /**
   * pageDeleted records whether Yes was pressed during the current showing.
   */
  public static class DeleteDialog extends Dialog
  {
    private boolean pageDeleted;

    DeleteDialog(Context context) {
      super(context);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    if (id == DIALOG_CONFIRM) {
      ((DeleteDialog)dialog).pageDeleted = false;
    }
    else {
      super.onPrepareDialog(id, dialog);
    }
  }

  /**
   * Storage numbers pages from one while list positions start at zero, so position 0 removes page
   * 1. The in-memory list is trimmed only after the storage call returns, then the broadcast
   * prompts a reload.
   */
  private void removePage(final int pageToRemove) {
    new IoAsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground2(Void... params) throws IOException {
        pageStorage.removePage(pageToRemove+1);
        return null;
      }

      @Override
      protected void onPostExecute2(Void result) {
        if (destroyed) return;
        adapter.removePage(pageToRemove);
        adapter.notifyDataSetChanged();
        Intent intent = new Intent(pagesReorderedEventName);
        sendBroadcast(intent);
      }
    }.execute();
  }

  @Override
  public void firePagesReorderedEvent() {
    if (destroyed) return;
    Intent intent = new Intent(pagesReorderedEventName);
    sendBroadcast(intent);
  }

  @Override
  public void setPageToDeleteAndShowDeleteDialog(int pageToDelete) {
    this.pageToDelete = pageToDelete;
    showDialog(DIALOG_CONFIRM);
  }

  @Override
  public SectionController getSectionController() {
    return sectionController;
  }

  /**
   * Called once in onCreate after the data fragment is ready, and the adapter is bound to that
   * fragment.
   */
  protected abstract A CreateContentsAdapter(ContentsDataFragment fragment);

  /**
   * Takes all its data from the shared fragment, so a new activity instance after rotation shows
   * the same state; it also handles drops and fling removals from DragSortListView.
   */
  public static abstract class ContentsAdapterBase extends BaseAdapter
      implements DragSortListView.DropListener, DragSortListView.RemoveListener
  {
    protected final PageStorage pageStorage;
    protected final UiThreadProps uiThreadProps;
    protected final Search search;
    protected final ActivityConnector activityConnector;
    protected final ContentsDataFragment fragment;

    public ContentsAdapterBase(PageStorage pageStorage, UiThreadProps uiThreadProps, Search search,
                               ActivityConnector activityConnector, ContentsDataFragment fragment)
    {
      this.pageStorage = pageStorage;
      this.uiThreadProps = uiThreadProps;
      this.search = search;
      this.activityConnector = activityConnector;
      this.fragment = fragment;
      // Without titles the list cannot show contents, so it starts in the loading state until
      // loadContentsAsync fills it.
      if ((fragment.mode == null) || (fragment.contents == null))
        fragment.mode = Mode.MODE_LOADING_CONTENTS;
    }

    @Override
    public int getCount() {
      // One row per result or title, a single row for nothing found, and none while waiting or
      // loading.
      switch(fragment.mode) {
        case MODE_SEARCH: return fragment.searchResults.size();
        case MODE_NOTHING_FOUND: return 1;
        case MODE_CONTENTS: return fragment.contents.size();
        case MODE_AWAIT_SEARCH_RESULTS:
        case MODE_LOADING_CONTENTS: return 0;
        default: return 0;
      }
    }

    @Override
    public String getItem(int i) {
      return null;
    }

    /**
     * pageNo is one-based, so page 1 is element 0 of contents.
     */
    public String getPageTitle(long pageNo) {
      return fragment.contents.get((int) pageNo-1);
    }

    @Override
    public long getItemId(int position) {
      // In contents mode position 0 maps to page 1; in search mode the id is the page holding that
      // result.
      return fragment.mode == Mode.MODE_SEARCH ? fragment.searchResults.get(position).pageNo : position+1;
    }

    @Override
    public int getItemViewType(int position) {
      if (fragment.mode == Mode.MODE_SEARCH)
        return ItemKind.ITEM_SEARCH_RESULT.ordinal();
      if (fragment.mode == Mode.MODE_NOTHING_FOUND)
        return ItemKind.ITEM_NOTHING_FOUND.ordinal();
      return ItemKind.ITEM_CONTENTS.ordinal();
    }

    @Override
    public int getViewTypeCount() {
      return ItemKind.values().length;
    }

    /**
     * Dispatching by view type means the recycled view passed in matches the layout the chosen
     * builder expects.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      int viewType = getItemViewType(i);
      ItemKind itemKind = ItemKind.values()[viewType];
      switch (itemKind)
      {
        case ITEM_CONTENTS: return getContentsItemView(i, view, viewGroup);
        case ITEM_SEARCH_RESULT: return getSearchResultsItemView(i, view, viewGroup);
        case ITEM_NOTHING_FOUND: return getNothingFoundView(view, viewGroup);
      }
      return view;
    }

    protected abstract View getContentsItemView(int position, View view, ViewGroup viewGroup);

    /**
     * Fills a row with the page title, the best match with the matched range in bold, and a count
     * of further matches on that page.
     */
    protected View getSearchResultsItemView(int position, View view, ViewGroup viewGroup) {
      if (view == null)
        view = activityConnector.getActivity().getLayoutInflater().inflate(R.layout.search_result, viewGroup, false);
      TextView pageTitleView = (TextView) view.findViewById(R.id.page_title);
      pageTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, activityConnector.getActivity().fontSize);
      TextView findingView = (TextView) view.findViewById(R.id.finding);
      findingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, activityConnector.getActivity().fontSize);
      TextView plusMoreView = (TextView) view.findViewById(R.id.plus_more);
      // The extra-matches label is two sp smaller than the other text.
      plusMoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, activityConnector.getActivity().fontSize-2);

      Search.PageSearchResults pageSearchResults = fragment.searchResults.get(position);
      pageTitleView.setText(getPageTitle(pageSearchResults.pageNo));
      // top1Preview holds surrounding text plus the start and end of the match within it; those
      // bounds place the bold span.
      SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(pageSearchResults.top1Preview.context);

      spannableStringBuilder.setSpan(STYLE_BOLD, pageSearchResults.top1Preview.start,
          pageSearchResults.top1Preview.end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

      findingView.setText(spannableStringBuilder);
      // A single match needs no label; with 4 matches, 3 is passed to the pluralizer with the "+%d
      // more" format.
      if (pageSearchResults.results.size() <= 1)
        plusMoreView.setText("");
      else {
        String pluralizedMessage = Pluralizer.getPluralizedMessage(activityConnector.getActivity(),
            NUMERAL_RESOURCES, pageSearchResults.results.size() - 1, "+%d more");
        plusMoreView.setText(pluralizedMessage);
      }
      return view;
    }

    protected View getNothingFoundView(View view, ViewGroup viewGroup) {
      if (view == null)
        view = activityConnector.getActivity().getLayoutInflater().inflate(R.layout.nothing_found, viewGroup, false);
      TextView titleView = (TextView) view.findViewById(R.id.label);
      titleView.setText(R.string.nothing_found);
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, activityConnector.getActivity().fontSize);
      TypedValue typedValue = new TypedValue();
      Resources.Theme theme = activityConnector.getActivity().getTheme();
      // The label color comes from the theme attribute contents_item_blank, so it follows the
      // active theme.
      theme.resolveAttribute(R.attr.contents_item_blank, typedValue, true);
      titleView.setTextColor(typedValue.data);
      return view;
    }

    /**
     * Runs the search off the UI thread; finishing bumps searchNumber so a pending check for this
     * search does not show the spinner.
     */
    protected void refreshSearch(final String searchString) {
      new IoAsyncTask<Void, Void, List<Search.PageSearchResults>>() {
        @Override
        protected List<Search.PageSearchResults> doInBackground2(Void[] params) throws IOException {
          return search.findInAllPages(searchString);
        }

        @Override
        protected void onPostExecute2(List<Search.PageSearchResults> searchResults) {
          setPageSearchResults(searchResults);
          searchNumber.incrementAndGet();
        }
      }.execute();
    }

    /**
     * A null result list means nothing was found and shows the single nothing-found row.
     */
    private void setPageSearchResults(List<Search.PageSearchResults> searchResults) {
      if (fragment.mode == Mode.MODE_CONTENTS)
        return; //cancelled
      fragment.mode = searchResults == null ? Mode.MODE_NOTHING_FOUND : Mode.MODE_SEARCH;
      fragment.searchResults = searchResults;
      notifyDataSetChanged();
    }

    protected void removePage(int pageToRemove) {
      fragment.contents.remove(pageToRemove);
    }

    /**
     * The title list is reordered at once for the UI, then storage moves the page with one-based
     * numbers. For example, dragging row 2 to row 0 calls movePage(3, 1). The broadcast after the
     * write makes open lists reload.
     */
    @Override
    public void drop(final int from, final int to) {
      if (from == to) return;
      fragment.contents.add(to, fragment.contents.remove(from));
      new AsyncTask<Void, Void, Void>()
      {
        @Override
        protected Void doInBackground(Void... params) {
          pageStorage.movePage(from+1, to+1);
          return null;
        }

        @Override
        protected void onPostExecute(Void __) {
          activityConnector.firePagesReorderedEvent();
        }
      }.execute();
      notifyDataSetChanged();
    }

    @Override
    public void remove(int which) {
      activityConnector.setPageToDeleteAndShowDeleteDialog(which);
    }

    /**
     * Swaps in titles freshly read from storage after a reorder broadcast.
     */
    public void replacePages(List<String> pages) {
      fragment.contents = pages;
      notifyDataSetChanged();
    }
  }

  @Override
  public ContentsActivityBase<A> getActivity() {
    return this;
  }
}
