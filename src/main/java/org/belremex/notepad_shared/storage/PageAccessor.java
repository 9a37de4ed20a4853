/*
 * Page storage access by page number: count pages, load a page's text or metadata map, list
 * contents entries, and save a page.
 */
package org.belremex.notepad_shared.storage;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface PageAccessor {

    int getPageCount() throws IOException;

    Map<String, String> loadPageMetadata(int pageNo);

    String loadPageText(int pageNo);

    List<String> getContents() throws IOException;

    Boolean savePage(int pageNo, String text, Map<String, String> metadata, boolean allowModifyContentsFile);
}
