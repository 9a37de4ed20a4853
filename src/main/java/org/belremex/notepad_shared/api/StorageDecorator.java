/*
 * Contract for loading a page's text by number, counting pages, and building a preview for a
 * search result from its text.
 */
package org.belremex.notepad_shared.api;

import java.io.IOException;

import org.belremex.notepad_shared.storage.Search;

public interface StorageDecorator {
    String loadPageText(int pageNumber) throws IOException;

    int getPageCount() throws IOException;

    Search.SearchResultPreview extractSearchResultPreview(Search.SearchResult result, String text);
}
