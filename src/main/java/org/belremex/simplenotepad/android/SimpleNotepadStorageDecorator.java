/*
 * Implements StorageDecorator by passing page text and page count straight through to the injected
 * PageStorage. It builds search-result previews with SearchResultPreviewExtractor, using fixed
 * extra arguments.
 */
package org.belremex.simplenotepad.android;

import java.io.IOException;

import org.belremex.notepad_shared.api.StorageDecorator;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.Search;
import org.belremex.notepad_shared.tools.SearchResultPreviewExtractor;

public class SimpleNotepadStorageDecorator implements StorageDecorator {
    @Inject
    PageStorage pageStorage;

    @Override
    public String loadPageText(int pageNum) {
        return pageStorage.loadPageText(pageNum);
    }

    @Override
    public int getPageCount() throws IOException {
        return pageStorage.getPageCount();
    }

    @Override
    public Search.SearchResultPreview extractSearchResultPreview(
            Search.SearchResult searchResult,
            String text
    ) {
        // Every search result gets the same fixed arguments 0 and 2. The text is passed unchanged.
        return SearchResultPreviewExtractor.extractSearchResultPreview(searchResult, text, 0, 2);
    }
}
