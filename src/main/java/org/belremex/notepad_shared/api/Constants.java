/*
 * Three fixed font sizes, small to large; the class cannot be instantiated.
 */
package org.belremex.notepad_shared.api;

public final class Constants {
    private Constants() {
    }

    public static final int FONT_SIZE_SMALL = 12;
    public static final int FONT_SIZE_MEDIUM = 18;
    public static final int FONT_SIZE_LARGE = 24;
}
