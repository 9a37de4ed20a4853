/*
 * Reads a backup stream either to inspect it or to restore its pages into PageStorage. Both paths
 * parse the same layout in order: a format byte, a page count, one skipped file entry, the
 * contents file, the metadata properties file, then one entry per file of a
 * PageStorage.PageFileSet for each page. readBackupInfo only validates the stream and reports
 * contents and metadata. restore writes each page's files, optionally through a PageVisitor, then
 * either replaces the existing pages or appends after them.
 */
package org.belremex.notepad_shared.storage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.belremex.notepad_shared.R;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

@Singleton
public class Restorer2 implements Restorer {

    private static final Log log = LogFactory.getLog(Restorer2.class);

    private static final byte[] EMPTY_BYTES = new byte[0];

    private final PageStorage pageStorage;
    private final AppData appData;
    private final UiThreadProps uiThreadProps;

    @Inject
    public Restorer2(PageStorage pageStorage, AppData appData, UiThreadProps uiThreadProps) {
        this.pageStorage = pageStorage;
        this.appData = appData;
        this.uiThreadProps = uiThreadProps;
    }

    @Override
    public BackupInfo readBackupInfo(InputStream is) throws IOException {
        int backupFormat = is.read();
        // Formats 1 and 2 are accepted, except that an app version starting with "1" rejects 2;
        // read returns -1 on an empty stream, which also fails here.
        if ((backupFormat < 1) || (backupFormat > 2) ||
                (appData.appVersion.startsWith("1") && backupFormat == 2)) {
            return new BackupInfo(R.string.bad_backup_format);
        }

        // True only for a format 1 backup read by an app version starting with "2"; such a backup
        // holds no entry for file index 1 of a page.
        boolean restoreEmptyFileForSystemPage =
                appData.appVersion.startsWith("2") && backupFormat == 1;
        int numPages = Utils.readInt(is);

        BackupUtils.skipFile(is);

        byte[] contentsBytes = BackupUtils.readFile(is);
        List<String> contents = pageStorage.loadContentsFromStream(new ByteArrayInputStream(contentsBytes));

        // The page count header must equal the number of contents entries, so a mismatched stream
        // is rejected before any page data is read.
        if (contents.size() != numPages) {
            return new BackupInfo(R.string.bad_backup_format);
        }

        byte[] metadataFileBytes = BackupUtils.readFile(is);
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(metadataFileBytes));

        PageStorage.PageFileSet fileSet = new PageStorage.PageFileSet(appData, 0);

        for (int i = 0; i < numPages; i++) {
            for (int f = 0; f < fileSet.files.size(); f++) {
                // File index 1 has no entry in old-format backups, so nothing is consumed for it;
                // the page 0 file set above only supplies the file count.
                if (f != 1 || !restoreEmptyFileForSystemPage) {
                    BackupUtils.skipFile(is);
                }
            }
        }

        if (is.read() != -1) {
            return new BackupInfo(R.string.bad_backup_format);
        }

        return new BackupInfo(2, contents, properties);
    }

    /**
     * Returns 0 on success, or the bad_backup_format string resource id when the header checks
     * fail; those early returns happen before any file is written or the visitor is called.
     */
    @Override
    public int restore(boolean wipeBeforeRestore, InputStream backupIs, PageVisitor visitor) throws IOException {
        int backupFormat = backupIs.read();
        if ((backupFormat < 1) || (backupFormat > 2) ||
                (appData.appVersion.startsWith("1") && backupFormat == 2)) {
            return R.string.bad_backup_format;
        }

        boolean restoreEmptyFileForSystemPage =
                appData.appVersion.startsWith("2") && backupFormat == 1;
        int numPages = Utils.readInt(backupIs);

        BackupUtils.skipFile(backupIs);

        byte[] contentsFileBytes = BackupUtils.readFile(backupIs);
        List<String> contents = pageStorage.loadContentsFromStream(new ByteArrayInputStream(contentsFileBytes));
        if (contents.size() != numPages) { //integrity check
            return R.string.bad_backup_format;
        }

        byte[] metadataFileBytes = BackupUtils.readFile(backupIs);

        int oldNumPages = pageStorage.getPageCount();
        Iterator<File> files;

        // Wiping overwrites from page 1; otherwise pages go after the last existing one, e.g. 4
        // existing pages means the first restored page is 5.
        int currentPageNo = wipeBeforeRestore ? 1 : oldNumPages + 1;
        int contentIndex = 0;
        for (int i = 0; i < numPages; i++) {
            try {
                PageStorage.PageFileSet fileSet = new PageStorage.PageFileSet(appData, currentPageNo);
                files = fileSet.files.iterator();

                boolean skipPage = false;

                for (int f = 0; files.hasNext(); f++) {
                    File file = files.next();
                    // Old-format backups store no bytes here, so an empty file is written, even
                    // for a page the visitor drops.
                    if (f == 1 && restoreEmptyFileForSystemPage) {
                        Utils.writeFromBytes(file, EMPTY_BYTES);
                    } else if (skipPage) {
                        // A dropped page's later entries must still be consumed to keep the stream
                        // aligned with the next page.
                        BackupUtils.skipFile(backupIs);
                    } else {
                        byte[] bytes = BackupUtils.readFile(backupIs);
                        // Only each page's first file goes through the visitor, with its index in
                        // the backup rather than its new page number.
                        if (f == 0 && visitor != null) {
                            bytes = visitor.onPage(i, bytes);
                        }
                        if (bytes == null) {
                            // the visitor asked to leave this page out
                            skipPage = true;
                        } else {
                            Utils.writeFromBytes(file, bytes);
                        }
                    }
                }

                // A dropped page leaves currentPageNo unchanged, so the next page overwrites the
                // same file set, and its contents entry is removed; e.g. dropping backup page 1 of
                // 3 leaves 2 entries.
                if (skipPage) {
                    contents.remove(contentIndex);
                    continue;
                }

                currentPageNo++;
                contentIndex++;
            } catch (Throwable e) {
                if (visitor != null) {
                    visitor.onDone();
                }
                throw e;
            }
        }
        if (visitor != null) {
            visitor.onDone();
        }

        int newNumPages = contents.size();
        int pageNo;
        if (wipeBeforeRestore) {
            // The raw contents bytes from the backup are written, while the in-memory items come
            // from the filtered list.
            Utils.writeFromBytes(pageStorage.contentsFile, contentsFileBytes);
            pageStorage.replaceContentItems(contents);
            pageStorage.setPageCount(newNumPages);
            // Current properties are kept when restoring a format 1 backup under an app version
            // starting with "2".
            if (!restoreEmptyFileForSystemPage) {
                Properties properties = new Properties();
                properties.load(new ByteArrayInputStream(metadataFileBytes));
                uiThreadProps.replaceProperties(properties);
            }
            // delete files of pages beyond the restored page count
            pageNo = newNumPages;
            // E.g. 5 old pages and 3 restored deletes the file sets of pages 4 and 5; a failed
            // delete is only logged.
            while (pageNo < oldNumPages) {
                pageNo++;
                files = new PageStorage.PageFileSet(appData, pageNo).files.iterator();

                while (files.hasNext()) {
                    File file = files.next();
                    if (!file.delete()) {
                        log.warn("Failed to delete file " + file.getAbsolutePath());
                    }
                }
            }
        } else {
            // Items are numbered from the first new page, and the count grows only by the pages
            // actually written.
            pageStorage.appendContentItems(1 + oldNumPages, contents);
            pageStorage.setPageCount(oldNumPages + newNumPages);
        }

        return 0;
    }
}
