/*
 * Handles backups laid out as a page count, one ignored record, a contents record, a properties
 * record, then one record per page file for each page. readContents walks the whole stream to
 * validate it without writing anything. restore writes each page's files, then either replaces the
 * current pages, contents and properties or appends the backup's pages after the existing ones.
 */
package org.belremex.notepad_shared.storage;

import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.belremex.notepad_shared.R;
import org.belremex.notepad_shared.api.Pair;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;

@Singleton
public class Restorer0 implements Restorer {
    private static final Log log = LogFactory.getLog(Restorer0.class);

    private final PageStorage pageStorage;
    private final AppData appData;
    private final UiThreadProps uiThreadProps;

    @Inject
    public Restorer0(PageStorage pageStorage, AppData appData, UiThreadProps uiThreadProps) {
        this.pageStorage = pageStorage;
        this.appData = appData;
        this.uiThreadProps = uiThreadProps;
    }

    @Override
    public Pair<Integer,List<String>> readContents(InputStream in) throws IOException {
        int pageCount = Utils.readInt(in);

        // The first record is never used by either method here, so it is skipped rather than read.
        BackupUtils.skipFile(in);

        byte[] contentsBytes = BackupUtils.readFile(in);
        List<String> items = pageStorage.loadContentsFromStream(new ByteArrayInputStream(contentsBytes));
        if (items.size() != pageCount) { //integrity check
            return Pair.create(R.string.bad_backup_format, null);
        }

        BackupUtils.skipFile(in); //properties

        // Page number 0 only serves to learn how many files make up one page; e.g. with two files
        // per page and pageCount 3, six records are skipped.
        PageStorage.PageFileSet files = new PageStorage.PageFileSet(appData, 0);
        for (int num = 0; num < pageCount; num++) {
            for (File file : files.files) {
                BackupUtils.skipFile(in);
            }
        }

        // Any byte left after the last page record means the stream did not match the expected
        // layout.
        if (in.read() != -1) { //integrity check
            return Pair.create(R.string.bad_backup_format, null);
        }

        return Pair.create(null, items);
    }

    @Override
    public int restore(boolean replace, InputStream in) throws IOException {
        int pageCount = Utils.readInt(in);

        BackupUtils.skipFile(in);

        // Both records are read before validation so the stream is already positioned at the first
        // page record.
        byte[] contentsBytes = BackupUtils.readFile(in);
        byte[] propertiesBytes = BackupUtils.readFile(in);

        List<String> items = pageStorage.loadContentsFromStream(new ByteArrayInputStream(contentsBytes));
        // The check runs before any file is written, so a mismatched backup leaves storage
        // untouched.
        if (items.size() != pageCount) { //integrity check
            return R.string.bad_backup_format;
        }

        int oldPageCount = pageStorage.getPageCount();
        // Replace mode writes pages 1 to pageCount; append mode numbers them after the existing
        // pages, e.g. 4 old pages and 2 restored ones give pages 5 and 6.
        for (int num = 0; num < pageCount; num++) {
            int dataNumber;
            if (replace) {
                dataNumber = num + 1;
            } else {
                dataNumber = oldPageCount + num + 1;
            }

            // If a read fails here, page files already written stay on disk while the contents
            // list and page count keep their old values.
            for (File file : new PageStorage.PageFileSet(appData, dataNumber).files) {
                Utils.writeFromBytes(file, BackupUtils.readFile(in));
            }
        }

        if (replace) {
            // The raw contents bytes from the backup are written to disk unchanged, and the parsed
            // list also replaces the in-memory items.
            Utils.writeFromBytes(pageStorage.contentsFile, contentsBytes);

            pageStorage.replaceContentItems(items);

            pageStorage.setPageCount(pageCount);

            Properties properties = new Properties();
            properties.load(new ByteArrayInputStream(propertiesBytes));
            uiThreadProps.replaceProperties(properties);

            // Deletes the page sets left over beyond the new count; e.g. old count 5 and new count
            // 3 deletes sets 4 and 5, since pageCount is incremented before each use. Failed
            // deletions are only logged.
            while (pageCount < oldPageCount) {
                for (File file : new PageStorage.PageFileSet(appData, ++pageCount).files) {
                    if (!file.delete()) {
                        log.warn("Failed to delete file " + file.getAbsolutePath());
                    }
                }
            }
        } else {
            // Appended items start at the first page number after the existing ones, matching the
            // numbers used when the files were written.
            pageStorage.appendContentItems(oldPageCount + 1, items);

            pageStorage.setPageCount(oldPageCount + pageCount);
        }

        // Zero means success; every other return value is a string resource id.
        return 0;
    }
}
