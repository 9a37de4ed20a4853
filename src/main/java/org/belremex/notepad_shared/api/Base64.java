package org.belremex.notepad_shared.api;

/**
 * Base64 text coding done by java.util.Base64.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * With lineSep the text is broken into lines of 76 characters by "\r\n" (MIME), otherwise it
     * is one line.
     */
    public static String encodeToString(final byte[] data, final boolean lineSep) {
        return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder())
            .encodeToString(data);
    }

    /**
     * Whitespace, line breaks included, is skipped. Returns null for text that is not Base64.
     */
    public static byte[] decode(final String str) {
        try {
            return java.util.Base64.getDecoder().decode(str.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
