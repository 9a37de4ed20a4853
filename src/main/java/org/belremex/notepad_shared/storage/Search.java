/*
 * Finds query matches in one page's text or across all pages. findInAllPages asks the injected
 * StorageDecorator for the page count and each page's text, runs findInPage on it, and pairs each
 * matching page's hits with a preview of its first hit built by the decorator. A shared counter
 * lets a newer search cancel an older one that is still running. The nested classes hold the
 * results.
 */
package org.belremex.notepad_shared.storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.belremex.notepad_shared.api.StorageDecorator;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

/**
 * Case-insensitive search. The query is matched literally with indexOf, not as a pattern.
 */
@Singleton
public class Search {

    private static final int MAX_SEARCH_RESULTS = 100;

    @Inject
    StorageDecorator decorator;

    /**
     * Incremented by every findInAllPages call; a running search compares its own id with it to
     * notice a newer call.
     */
    private final AtomicInteger searchId = new AtomicInteger();

    /**
     * Returns null, not an empty list, for null or empty input or no match. Matches may overlap
     * because the next search starts one past the last hit: "aa" in "aaa" gives [0,2) and [1,3).
     * Collection stops once it holds MAX_SEARCH_RESULTS + 1 entries, i.e. 101.
     */
    public List<SearchResult> findInPage(String text, String query) {
        List<SearchResult> ret = null;
        if ((query != null) && (query.length() != 0) && (text != null) && (text.length() != 0)) {
            text = text.toLowerCase();
            query = query.toLowerCase();
            int pos = text.indexOf(query);
            while (pos >= 0) {
                if (ret == null) {
                    ret = new ArrayList<>(MAX_SEARCH_RESULTS + 1);
                }
                ret.add(new SearchResult(pos, pos + query.length()));
                if (ret.size() == MAX_SEARCH_RESULTS + 1) {
                    break;
                }
                pos = text.indexOf(query, pos + 1);
            }
        }
        return ret;
    }

    /**
     * Pages are numbered from 1. Returns null when no page matches or when a newer call has
     * started; that check runs before each page, so a cancel takes effect at the next page.
     */
    public List<PageSearchResults> findInAllPages(String query)
            throws IOException {
        int id = searchId.incrementAndGet();
        int numPages = decorator.getPageCount();

        List<PageSearchResults> ret = null;
        for (int i = 1; i <= numPages; i++) {
            if (id != searchId.get()) {
                // search cancelled
                return null;
            }
            String text = decorator.loadPageText(i);
            // Pages whose text loads as null are skipped and produce no result.
            if (text == null) {
                continue;
            }

            List<SearchResult> searchResults = findInPage(text, query);
            if ((searchResults != null) && !searchResults.isEmpty()) {
                if (ret == null) {
                    ret = new ArrayList<>(numPages);
                }
                ret.add(new PageSearchResults(i, searchResults,
                        decorator.extractSearchResultPreview(searchResults.get(0), text)));
            }
        }

        return ret;
    }

    /**
     * A match as the half-open range [start, end) in the lowercased text.
     */
    public static class SearchResult {
        public final int start;
        public final int end;

        public SearchResult(int s, int e) {
            start = s;
            end = e;
        }

        @Override
        public String toString() {
            return "SR{ start: " + start + "; end: " + end + " }";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            SearchResult that = (SearchResult) o;

            if (start != that.start) {
                return false;
            }
            return end == that.end;
        }

        @Override
        public int hashCode() {
            int result = start;
            result = 31 * result + end;
            return result;
        }
    }

    public static class PageSearchResults {
        public final int pageNo;
        public final List<SearchResult> results;
        public final SearchResultPreview top1Preview;

        public PageSearchResults(int pageNo, List<SearchResult> results, SearchResultPreview top1Preview) {
            this.pageNo = pageNo;
            this.results = results;
            this.top1Preview = top1Preview;
        }

        /**
         * equals and hashCode compare pageNo and the results element by element; top1Preview is
         * ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            PageSearchResults that = (PageSearchResults) o;

            if (pageNo != that.pageNo) {
                return false;
            }
            return Arrays.equals(results.toArray(), that.results.toArray());
        }

        @Override
        public int hashCode() {
            int result = pageNo;
            result = 31 * result + Arrays.hashCode(results.toArray());
            return result;
        }

        @Override
        public String toString() {
            return "PageSearchResults{" +
                    "pageNo=" + pageNo +
                    ", results=" + results +
                    ", top1Preview=" + top1Preview +
                    '}';
        }
    }

    /**
     * Preview text, with start and end locating the match inside context rather than inside the
     * page.
     */
    public static class SearchResultPreview {
        public final String context;
        public final int start;
        public final int end;

        public SearchResultPreview(String context, int start, int end) {
            this.context = context;
            this.start = start;
            this.end = end;
        }
    }
}
