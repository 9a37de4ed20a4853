/*
 * Stores undo text per page in files named by page index, and keeps a catalog of when each page's
 * undo file was last written, saved as "page,timestamp;" pairs. A background task reads the
 * catalog file, fills the shared map, and only then marks asyncInit done. Blocking methods await
 * that mark, and the others defer their work through afterInit. Catalog file access goes through
 * sync.execPageSynchronousAction with the key -4, while undo() uses the page index as its key.
 * undo() hands back the saved text and drops the entry, and deleteUndoEntry removes both the entry
 * and the file.
 */
package org.belremex.notepad_shared.storage;

import android.os.AsyncTask;

import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.belremex.notepad_shared.api.AsyncInit;
import org.belremex.notepad_shared.api.Callback;
import org.belremex.notepad_shared.api.IOCallable;
import org.belremex.notepad_shared.api.IORunnable;
import org.belremex.notepad_shared.api.NonSerialAccessException;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;

/**
 * Keeps a catalog of page index to the time of that page's last undo write. Catalog use waits on
 * asyncInit until InitTask has loaded the file.
 */
@Singleton
public class Undo {
    private static final String UNDO_FILE_SUFFIX = ".undo";
    private static final String FILE_UNDO_CATALOG = "undo_catalog.txt";

    /**
     * Nineteen, the digit count of Long.MAX_VALUE, used only to size the catalog string buffer.
     */
    private static final int MAX_TIMESTAMP_LENGTH = Long.toString(Long.MAX_VALUE).length();

    /**
     * 90000 ms is 90 seconds.
     */
    public static final long UNDO_TTL_MILLIS = 90000;
    private static final Log log = LogFactory.getLog(Undo.class);

    private final File undoCatalogFile;

    private final File filesRoot;
    private final AsyncInit asyncInit = new AsyncInit();

    /**
     * A single map instance for the object's lifetime. InitTask fills it with putAll, and the
     * getters hand out this live map, not a copy.
     */
    private final Map<Integer, Long> undoCatalog = Collections.synchronizedMap(new HashMap<Integer, Long>());
    private final Sync sync;

    @Inject
    public Undo(Sync sync, AppData appData) {
        this.sync = sync;
        this.filesRoot = appData.filesRoot;
        undoCatalogFile = new File(filesRoot, FILE_UNDO_CATALOG);

        new InitTask(sync, undoCatalogFile, asyncInit, undoCatalog).execute();
    }

    private void writeUndoCatalog(Map<Integer, Long> undoCatalog) throws NonSerialAccessException, IOException {
        // Only a size hint: for example, 3 entries reserve 3 * (19 + 6) = 75 chars, and the
        // builder grows if needed.
        final StringBuilder sb = new StringBuilder(undoCatalog.size() * (MAX_TIMESTAMP_LENGTH + 6));
        // Iterating a synchronizedMap's view needs its lock held, or a concurrent put could break
        // the loop.
        synchronized (undoCatalog) {
            for (Map.Entry<Integer, Long> e : undoCatalog.entrySet()) {
                // Page 2 with timestamp 12345 becomes "2,12345;", the exact format readUndoCatalog
                // parses.
                sb.append(e.getKey().toString()).append(",").append(e.getValue().toString()).append(";");
            }
        }

        // The whole catalog file is rewritten on each change.
        Utils.writeFromString(undoCatalogFile, sb.toString());
    }

    /**
     * The timestamp is taken after the bytes are written, so it marks when the undo file was
     * completed.
     */
    void writeUndoFile(int pageIdx, byte[] undoData) throws NonSerialAccessException, IOException {
        Utils.writeFromBytes(getPageUndoFile(filesRoot, pageIdx), undoData);
        addUndoEntry(pageIdx, System.currentTimeMillis());
    }

    /**
     * Delivers the live map once loading has finished, without blocking the caller.
     */
    public void getUndoCatalog(final Callback<Map<Integer, Long>> callback) {
        asyncInit.afterInit(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(undoCatalog);
            }
        });
    }

    public Map<Integer, Long> getUndoCatalog() throws IOException {
        asyncInit.await();
        return undoCatalog;
    }

    /**
     * Deferred until after init, so the catalog file is never rewritten before its old entries are
     * loaded; writing earlier would leave it with only this entry.
     */
    private void addUndoEntry(final int pageIdx, final long timestamp) {
        asyncInit.afterInit(new Runnable() {
            @Override
            public void run() {
                undoCatalog.put(pageIdx, timestamp);
                try {
                    sync.execPageSynchronousAction(-4, new IORunnable() {
                        @Override
                        public void run() throws IOException, NonSerialAccessException {
                            writeUndoCatalog(undoCatalog);
                        }
                    });
                } catch (IOException e) {
                    // Only logged, so the in-memory entry remains even if the file write failed.
                    log.error("Failed to write undo catalog", e);
                }
            }
        });
    }

    public void deleteUndoEntry(final int pageIdx) throws IOException {
        asyncInit.await();
        sync.execPageSynchronousAction(-4, new IORunnable() {
                    @Override
                    public void run() throws IOException, NonSerialAccessException {
                        // getUndoCatalog() awaits again, but init has already finished, so it
                        // returns the map at once.
                        final Long previousTimestamp = getUndoCatalog().remove(pageIdx);
                        // The catalog file and undo file are touched only if the page had an
                        // entry, or an undo file that undo() left behind.
                        if (previousTimestamp != null || getPageUndoFile(filesRoot, pageIdx).exists()) {
                            writeUndoCatalog(undoCatalog);

                            final File pageUndoFile = getPageUndoFile(filesRoot, pageIdx);
                            if (pageUndoFile.exists()) {
                                if (!pageUndoFile.delete()) {
                                    log.info("Failed to delete undo file: " + pageUndoFile.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Returns null when the undo file is missing or empty, and drops the page's entry in every
     * case. It neither rewrites the catalog file nor deletes the undo file.
     */
    public String undo(final int pageIdx) throws IOException {
        asyncInit.await();
        return sync.execPageSynchronousAction(pageIdx, new IOCallable<String>() {
                    @Override
                    public String call() throws IOException, NonSerialAccessException {
                        final File pageUndoFile = getPageUndoFile(filesRoot, pageIdx);

                        if (!pageUndoFile.exists()) {
                            undoCatalog.remove(pageIdx);
                            return null;
                        }

                        final String undo = Utils.readIntoString(pageUndoFile);

                        // An empty undo file is treated the same as having none.
                        if (undo.length() == 0) {
                            undoCatalog.remove(pageIdx);
                            return null;
                        }

                        undoCatalog.remove(pageIdx);
                        return undo;
                    }
                }
        );
    }

    /**
     * Page 3 maps to "page_3.undo" under filesRoot.
     */
    private static File getPageUndoFile(File filesRoot, int pageIdx) {
        return new File(filesRoot, "page_" + pageIdx + UNDO_FILE_SUFFIX);
    }

    private static class InitTask extends AsyncTask<Void, Void, Map<Integer, Long>> {
        private final Sync sync;
        private final File undoCatalogFile;
        private AsyncInit asyncInit;
        private final Map<Integer, Long> undoCatalog;

        private InitTask(Sync sync, File undoCatalogFile, AsyncInit asyncInit, Map<Integer, Long> undoCatalog) {
            this.sync = sync;
            this.undoCatalogFile = undoCatalogFile;
            this.asyncInit = asyncInit;
            this.undoCatalog = undoCatalog;
        }

        @Override
        protected Map<Integer, Long> doInBackground(Void... voids) {
            try {
                // Reads under the same -4 key that catalog writes use, so a read never overlaps a
                // write.
                return sync.execPageSynchronousAction(-4, new IOCallable<Map<Integer, Long>>() {
                    @Override
                    public Map<Integer, Long> call() throws IOException, NonSerialAccessException {
                        return readUndoCatalog();
                    }
                });
            } catch (Exception e) {
                log.error("Failed to read undo catalog", e);
                return Collections.synchronizedMap(new HashMap<Integer, Long>());
            }
        }

        @Override
        protected void onPostExecute(Map<Integer, Long> undoCatalog) {
            // Entries are filled before done() is called, so every waiter released by done() sees
            // the loaded data.
            this.undoCatalog.putAll(undoCatalog);
            asyncInit.done();
        }

        /**
         * Walks "page,timestamp;" pairs. For "2,100;5,200;", the comma at 1 gives page 2, and the
         * semicolon at 5 gives timestamp 100, leaving start at 6. The next pair gives page 5 and
         * timestamp 200, leaving start at 12, which equals the length and ends the loop.
         */
        private Map<Integer, Long> readUndoCatalog() throws NonSerialAccessException, IOException {
            if (!undoCatalogFile.exists()) {
                return Collections.synchronizedMap(new HashMap<Integer, Long>());
            }
            final String content = Utils.readIntoString(undoCatalogFile);
            final Map<Integer, Long> newCatalog = Collections.synchronizedMap(new HashMap<Integer, Long>());

            int start = 0;
            while (start < content.length()) {
                final int endIdx = content.indexOf(',', start);
                // A truncated final pair is dropped, while pairs parsed before it are kept.
                if (endIdx < 0) {
                    log.error("Unexpected end of undo catalog file");
                    break;
                }
                // Non-numeric text throws NumberFormatException, which is handled in
                // doInBackground.
                final int pageIdx = Integer.parseInt(content.substring(start, endIdx));
                start = endIdx + 1;

                final int endIdx2 = content.indexOf(';', start);
                if (endIdx2 < 0) {
                    log.error("Unexpected end of undo catalog file");
                    break;
                }
                final long timestamp = Long.parseLong(content.substring(start, endIdx2));
                start = endIdx2 + 1;

                newCatalog.put(pageIdx, timestamp);
            }
            return newCatalog;
        }
    }
}
