/*
 * Produces and consumes backup text: a gzip stream of page files, Base64-encoded and framed by
 * begin and end marker lines. backup builds the text under page locks, then stores it in
 * last_backup.txt, where getLastBackup reads it back; both file accesses run as PAGE_LAST_BACKUP
 * page actions. validateAndReadBackupContents and restore strip the markers, decode, decompress,
 * and let the first decompressed byte pick restorer 0 or 1, which does the rest. Most input
 * problems come back as string resource ids.
 */
package org.belremex.notepad_shared.storage;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.belremex.notepad_shared.R;
import org.belremex.notepad_shared.api.Base64;
import org.belremex.notepad_shared.api.IOCallable;
import org.belremex.notepad_shared.api.IORunnable;
import org.belremex.notepad_shared.api.IoAsyncTask;
import org.belremex.notepad_shared.api.NonSerialAccessException;
import org.belremex.notepad_shared.api.Pair;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;

@Singleton
public class BackupRestore {

    private static final Log log = LogFactory.getLog(BackupRestore.class);

    /**
     * Found with indexOf, so text before the begin marker or after the end marker is ignored.
     */
    private static final String BEGIN_NOTEPAD_BACKUP = "-----BEGIN NOTEPAD BACKUP-----";
    private static final String END_NOTEPAD_BACKUP = "-----END NOTEPAD BACKUP-----";
    private static final String FILE_LAST_BACKUP = "last_backup.txt";
    /**
     * First byte of every backup written here; on reading it selects the restorer under key 1.
     */
    private static final byte NOTEPAD_VERSION_MARKER = 1;

    /**
     * False until the background existence check finishes, even when the file exists; backup sets
     * it once a write succeeds.
     */
    private volatile boolean lastBackupAvailable;

    private final AppData appData;
    private final Sync sync;
    private final PageStorage pageStorage;
    private final Undo undo;
    private final SparseArray<Restorer> restorers;

    @Inject
    @SuppressLint("StaticFieldLeak")
    public BackupRestore(Sync sync, PageStorage pageStorage, final AppData appData, Undo undo, Restorer0 restorer0, Restorer1 restorer1) {
        this.appData = appData;
        this.sync = sync;
        this.pageStorage = pageStorage;
        this.undo = undo;

        // Keyed by the marker byte read at the start of the decompressed data.
        restorers = new SparseArray<>();
        restorers.append(0, restorer0);
        restorers.append(1, restorer1);

        new IoAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground2(Void[] params) throws IOException {
                return (new File(appData.filesRoot, FILE_LAST_BACKUP)).exists();
            }

            @Override
            protected void onPostExecute2(Boolean lastBackupAvailable) {
                BackupRestore.this.lastBackupAvailable = lastBackupAvailable;
            }
        }.execute();
    }

    public boolean isLastBackupAvailable() {
        return lastBackupAvailable;
    }

    /**
     * Returns an empty string when no backup file exists.
     */
    public String getLastBackup() throws IOException {
        final File f = new File(appData.filesRoot, FILE_LAST_BACKUP);
        if (!f.exists()) {
            return "";
        }
        // Runs under the same page id, PAGE_LAST_BACKUP, as the write in backup().
        return sync.execPageSynchronousAction(PageStorage.PAGE_LAST_BACKUP, new IOCallable<String>() {
            @Override
            public String call() throws IOException, NonSerialAccessException {
                return Utils.readIntoString(f);
            }
        });
    }

    public String backup() throws IOException {
        // Built before the PAGE_LAST_BACKUP action, so all page locks are released before last_backup.txt is
        // written.
        final String backup = prepareBackup();
        final File f = new File(appData.filesRoot, FILE_LAST_BACKUP);
        sync.execPageSynchronousAction(PageStorage.PAGE_LAST_BACKUP, new IORunnable() {

            @Override
            public void run() throws IOException, NonSerialAccessException {
                Utils.writeFromString(f, backup);
                lastBackupAvailable = true;
            }
        });
        return backup;
    }

    private String prepareBackup() throws IOException {
        // Read once and used for the locks, the header and the page loop alike.
        final int count = pageStorage.getPageCount();
        final List<ReentrantLock> locks = new ArrayList<>(count + 3);
        // Locks pages 1 through count, then 0, -1 and -2, count + 3 locks in all, and holds them
        // while files are copied. All are released in finally. The pages come first, as savePage
        // and removePage lock the page count while they hold a page.
        for (int pageId = 1; pageId <= count; pageId++) {
            locks.add(sync.lockPage(pageId));
        }
        for (int pageId = 0; pageId >= -2; pageId--) {
            locks.add(sync.lockPage(pageId));
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStream os = null;

        try {
            os = new GZIPOutputStream(baos);

            // Header: marker byte, app flag (1 when appVersion starts with "1", else 2), then the
            // page count as four little-endian bytes, so a count of 3 is written 0x03 0x00 0x00
            // 0x00.
            os.write(NOTEPAD_VERSION_MARKER);
            final byte appVersionFlag = appData.appVersion.startsWith("1") ? (byte) 1 : (byte) 2;
            os.write(appVersionFlag);
            Utils.writeInt(os, count);

            // 0: notePage count
            BackupUtils.appendStringFile(os, Integer.toString(count));
            // 1: content index
            pageStorage.updateContentsFile();
            BackupUtils.appendFile(os, pageStorage.contentsFile);
            // 2: info
            BackupUtils.appendFile(os, pageStorage.infoFile);

            for (int pageId = 1; pageId <= count; pageId++) {
                PageStorage.PageFileSet pfs = new PageStorage.PageFileSet(appData, pageId);
                for (File f : pfs.files) {
                    BackupUtils.appendFile(os, f);
                }
            }
            // Closing writes the gzip trailer into baos; without it the captured bytes would be
            // incomplete.
            os.close();

        } catch (NonSerialAccessException e) {
            // A backup cut short could not be restored, so it is neither returned nor saved.
            throw new IOException(e);
        } finally {
            for (ReentrantLock lock : locks) {
                lock.unlock();
            }
            // Ends the deflater when an error left the stream open.
            Utils.closeQuietly(os);
            Utils.closeQuietly(baos);
        }
        final byte[] data = baos.toByteArray();
        return BEGIN_NOTEPAD_BACKUP + "\n" + Base64.encodeToString(data, true) + "\n" + END_NOTEPAD_BACKUP;
    }

    /**
     * Returns a resource id with a null list for marker, Base64 or version problems, otherwise the
     * chosen restorer's readContents result. Any Exception while decoding is logged and reported
     * as bad_backup_format.
     */
    public Pair<Integer, List<String>> validateAndReadBackupContents(String backup) throws IOException {

        try {
            InputStream is = null;
            try {
                int beginPos = backup.indexOf(BEGIN_NOTEPAD_BACKUP);
                int endPos = backup.indexOf(END_NOTEPAD_BACKUP);
                // An end marker before the begin marker, as in "END ... BEGIN", counts as bad
                // markers.
                if (beginPos < 0 || endPos < 0 || beginPos > endPos) {
                    return Pair.create(R.string.bad_backup_markers, null);
                }
                // Only the text strictly between the markers is decoded; a null result is reported
                // as bad format.
                final byte[] data = Base64.decode(backup.substring(beginPos + BEGIN_NOTEPAD_BACKUP.length(), endPos));
                if (data == null) {
                    return Pair.create(R.string.bad_backup_format, null);
                }

                final ByteArrayInputStream bais = new ByteArrayInputStream(data);
                is = new GZIPInputStream(bais);
                final int marker = is.read();
                if (marker == -1) {
                    return Pair.create(R.string.bad_backup_format, null);
                }
                final Restorer restorer = restorers.get(marker);
                if (restorer == null) {
                    return Pair.create(R.string.bad_backup_version, null);
                }
                return restorer.readContents(is);

            } catch (Exception e) {
                log.error("Failed to decode backup", e);
                return Pair.create(R.string.bad_backup_format, null);

            } finally {
                if (is != null) {
                    is.close();//bais not closed - never mind
                }
            }

        } catch (Throwable t) {
            // Passes on unchanged what escapes the inner catch, such as an Error or an IOException
            // from closing the stream.
            throw rethrow(t);
        }

    }

    /**
     * Throws t without wrapping: the cast to T is unchecked and erased, and T is inferred as
     * RuntimeException at the call site, so no throws clause is needed there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Same marker test as restore, without decoding; text holding only the begin marker gives
     * false.
     */
    public static boolean checkSentinels(String text) {
        int s = text.indexOf(BEGIN_NOTEPAD_BACKUP);
        final int e = text.indexOf(END_NOTEPAD_BACKUP);
        return s >= 0 && e >= 0 && s <= e;
    }

    /**
     * Returns a string resource id: the restorer's result on success, or an error id for bad
     * markers, data or version.
     */
    public int restore(String backup, boolean deleteOld) throws IOException {
        int beginPos = backup.indexOf(BEGIN_NOTEPAD_BACKUP);
        final int endPos = backup.indexOf(END_NOTEPAD_BACKUP);
        if (beginPos < 0 || endPos < 0 || beginPos > endPos) {
            return R.string.bad_backup_markers;
        }
        final byte[] data = Base64.decode(backup.substring(beginPos + BEGIN_NOTEPAD_BACKUP.length(), endPos));
        if (data == null) {
            return R.string.bad_backup_format;
        }
        final ByteArrayInputStream bais = new ByteArrayInputStream(data);
        // The constructor reads the gzip header outside the try, so a bad header throws
        // IOException to the caller instead of returning bad_backup_format.
        InputStream is = new GZIPInputStream(bais);
        try {
            final int marker = is.read();
            if (marker == -1) {
                return R.string.bad_backup_format;
            }
            final Restorer restorer = restorers.get(marker);
            if (restorer == null) {
                return R.string.bad_backup_version;
            }

            // With deleteOld every undo entry above page 0 is dropped; otherwise only ids past the
            // current count go, so with 5 pages entries 6 and 7 are deleted. This runs before
            // restorer.restore, so it stands even if the restore fails.
            final int backupPageCount = deleteOld ? 0 : pageStorage.getPageCount();
            // Walks a copy of the keys, so deleting entries does not change the set being
            // iterated.
            for (Integer pageId : new ArrayList<>(undo.getUndoCatalog().keySet())) {
                if (pageId > backupPageCount) {
                    undo.deleteUndoEntry(pageId);
                }
            }

            return restorer.restore(deleteOld, is);

        } catch (Exception e) {
            // Any Exception, including one from the restorer, is logged and reported as
            // bad_backup_format.
            log.error("Failed to restore", e);
            return R.string.bad_backup_format;

        } finally {
            is.close();//bais not closed - never mind
        }
    }
}
