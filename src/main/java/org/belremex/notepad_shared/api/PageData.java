/*
 * Mutable holder pairing page text with string key-value metadata; the fields are public and
 * stored as given.
 */
package org.belremex.notepad_shared.api;

import java.util.Map;

public final class PageData {
    public String text;
    public Map<String, String> metadata;

    public PageData(final String text, final Map<String, String> metadata) {
        this.text = text;
        this.metadata = metadata;
    }
}
