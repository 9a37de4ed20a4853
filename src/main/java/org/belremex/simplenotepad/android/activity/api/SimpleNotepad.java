package org.belremex.simplenotepad.android.activity.api;

/**
 * Static API of a notepad as a whole
 */
public class SimpleNotepad {

    /**
     * Whenever Page List Reordered
     */
    public static final String PAGES_REORDERED = SimpleNotepad.class.getCanonicalName() + '.' + "PAGES_REORDERED";

    /**
     * Private constructor blocks instantiation; the class only holds static constants.
     */
    private SimpleNotepad() {
    }

}
