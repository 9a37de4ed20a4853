/*
 * Retained fragment without a view that holds the contents activity's titles, search results and
 * display mode across configuration changes; trueInstance marks a fragment this code created
 * itself.
 */
package org.belremex.notepad_shared.activity;

import android.app.Fragment;
import android.os.Bundle;

import java.util.List;

import org.belremex.notepad_shared.storage.Search;

public class ContentsDataFragment extends Fragment
{
  public List<String> contents;
  public List<Search.PageSearchResults> searchResults;
  public boolean trueInstance;
  public ContentsActivityBase.Mode mode;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }
}
