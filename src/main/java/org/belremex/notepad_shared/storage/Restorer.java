/*
 * Reads backup streams, either checking them and listing their contents or writing their pages
 * into storage.
 */
package org.belremex.notepad_shared.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.belremex.notepad_shared.api.Pair;

public interface Restorer {
    /**
     * The pair holds an error resource id with a null list on failure, or a null id with the
     * items.
     */
    Pair<Integer,List<String>> readContents(InputStream in) throws IOException;

    int restore(boolean replace, InputStream in) throws IOException;
}
