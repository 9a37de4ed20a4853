/*
 * Cuts a preview of text around one search hit. It first bounds a window of about maxLen
 * characters centred on the hit, then narrows it to stop at line breaks or after maxWordsToAppend
 * word breaks on each side, and returns the hit's offsets within the preview.
 */
package org.belremex.notepad_shared.tools;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.belremex.notepad_shared.storage.Search;

public class SearchResultPreviewExtractor {

    private static final Set<Character> BREAKERS = new HashSet<>(Arrays.asList(' ', ',', '.', '?', '!'));
    private static final Set<Character> HARD_BREAKERS = new HashSet<>(Arrays.asList('\r', '\n'));

    public static Search.SearchResultPreview extractSearchResultPreview(Search.SearchResult searchResult, String text,
                                                                        int maxLen, int maxWordsToAppend) {
        int start = 0, end;
        // A maxLen of 0 or above 32 KiB makes the whole text the window; end is inclusive here.
        if (maxLen == 0 || maxLen > 32 * 1024) {
            start = 0;
            end = text.length() - 1;
        } else {
            // Example: hit [40,45) with maxLen 25 gives offset 20, a window of 30 to 54 inclusive,
            // 10 characters on each side.
            int offset = maxLen - (searchResult.end - searchResult.start);
            if (offset <= 0) {
                return new Search.SearchResultPreview(text.substring(searchResult.start, searchResult.end), 0,
                        searchResult.end - searchResult.start);
            }
            start = searchResult.start - offset / 2;
            if (start < 0) {
                start = 0;
            }
            end = searchResult.end + offset - offset / 2 - 1;
            if (end >= text.length()) {
                end = text.length() - 1;
            }
        }

        int quota = maxWordsToAppend;
        int i;
        // Walks left from just before the hit and stops at a line break or at the breaker that
        // exceeds the quota, e.g. with maxWordsToAppend 1 it stops at the second space.
        for (i = searchResult.start - 1; i >= start; i--) {
            char ch = text.charAt(i);
            if (HARD_BREAKERS.contains(ch)) {
                break;
            }
            if (BREAKERS.contains(ch)) {
                quota--;
                if (quota < 0) {
                    break;
                }
            }
        }
        start = i + 1;
        quota = maxWordsToAppend;
        for (i = searchResult.end; i <= end; i++) {
            char ch = text.charAt(i);
            if (HARD_BREAKERS.contains(ch)) {
                break;
            }
            if (BREAKERS.contains(ch)) {
                quota--;
                if (quota < 0) {
                    break;
                }
            }
        }
        // end is exclusive: the stopping breaker, or one past the window when nothing stopped the
        // scan.
        end = i;
        return new Search.SearchResultPreview(text.substring(start, end), searchResult.start - start,
                searchResult.end - start);
    }
}
