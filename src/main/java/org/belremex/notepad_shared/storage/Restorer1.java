/*
 * Handles the same record layout as Restorer0, preceded by a one-byte backup version that must be
 * 1 or 2. App versions starting with "1" reject version 2 backups. When the app version starts
 * with "2" and the backup is version 1, the stream holds no record for each page's second file:
 * readContents skips one record fewer per page, restore writes that file empty, and the backup's
 * properties are not applied.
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
public class Restorer1 implements Restorer {
    private static final Log log = LogFactory.getLog(Restorer1.class);
    private static final byte[] EMPTY_BYTES = {};

    private final PageStorage pageStorage;
    private final AppData appData;
    private final UiThreadProps uiThreadProps;

    @Inject
    public Restorer1(PageStorage pageStorage, AppData appData, UiThreadProps uiThreadProps) {
        this.pageStorage = pageStorage;
        this.appData = appData;
        this.uiThreadProps = uiThreadProps;
    }

    @Override
    public Pair<Integer,List<String>> readContents(InputStream in) throws IOException {
        // At end of stream read returns -1, which falls below 1 and is reported as a bad format.
        int version = in.read();
        if (version < 1 || version > 2) {
            return Pair.create(R.string.bad_backup_format, null);
        } else if (appData.appVersion.startsWith("1") && version == 2) {
            return Pair.create(R.string.bad_backup_format, null);
        }

        boolean twoVersion = appData.appVersion.startsWith("2");

        // For example, app version "2.x" with backup version 1 sets this; "2.x" with version 2 or
        // "1.x" with version 1 does not.
        boolean ignoreExtra = twoVersion && version == 1;

        int pageCount = Utils.readInt(in);

        BackupUtils.skipFile(in);

        byte[] contentsBytes = BackupUtils.readFile(in);
        List<String> items = pageStorage.loadContentsFromStream(new ByteArrayInputStream(contentsBytes));
        if (items.size() != pageCount) { //integrity check
            return Pair.create(R.string.bad_backup_format, null);
        }

        BackupUtils.skipFile(in); //properties

        PageStorage.PageFileSet files = new PageStorage.PageFileSet(appData, 0);
        for (int num = 0; num < pageCount; num++) {
            // With two files per page, three pages and ignoreExtra set, only three records are
            // skipped instead of six.
            for (int i = 0; i < files.files.size(); i++) {
                if (i == 1 && ignoreExtra) {
                    //version 1 backups have no second page file
                } else {
                    BackupUtils.skipFile(in);
                }
            }
        }

        if (in.read() != -1) { //integrity check
            return Pair.create(R.string.bad_backup_format, null);
        }

        return Pair.create(null, items);
    }

    @Override
    public int restore(boolean replace, InputStream in) throws IOException {
        int version = in.read();
        if (version < 1 || version > 2) {
            return R.string.bad_backup_format;
        } else if (appData.appVersion.startsWith("1") && version == 2) {
            return R.string.bad_backup_format;
        }

        boolean twoVersion = appData.appVersion.startsWith("2");

        boolean ignoreExtra = twoVersion && version == 1;

        int pageCount = Utils.readInt(in);

        BackupUtils.skipFile(in);

        byte[] contentsBytes = BackupUtils.readFile(in);
        // The properties record is read even when it will not be applied, because the page records
        // follow it in the stream.
        byte[] propertiesBytes = BackupUtils.readFile(in);

        List<String> items = pageStorage.loadContentsFromStream(new ByteArrayInputStream(contentsBytes));
        if (items.size() != pageCount) { //integrity check
            return R.string.bad_backup_format;
        }

        int oldPageCount = pageStorage.getPageCount();
        // Same numbering as Restorer0: replace mode uses pages 1 to pageCount, append mode
        // continues after oldPageCount.
        for (int num = 0; num < pageCount; num++) {
            int dataNumber;
            if (replace) {
                dataNumber = num + 1;
            } else {
                dataNumber = oldPageCount + num + 1;
            }

            PageStorage.PageFileSet files = new PageStorage.PageFileSet(appData, dataNumber);
            for (int i = 0; i < files.files.size(); i++) {
                if (i == 1 && ignoreExtra) {
                    //set default content for the second page file
                    Utils.writeFromBytes(files.files.get(i), EMPTY_BYTES);
                } else {
                    // Files are written in set order, so record i of each page goes to file i;
                    // this matches the skip order in readContents.
                    byte[] fileBytes = BackupUtils.readFile(in);
                    Utils.writeFromBytes(files.files.get(i), fileBytes);
                }
            }
        }

        if (replace) {
            Utils.writeFromBytes(pageStorage.contentsFile, contentsBytes);

            pageStorage.replaceContentItems(items);

            pageStorage.setPageCount(pageCount);

            if (!ignoreExtra) { //version 1 backups keep the current properties
                Properties properties = new Properties();
                properties.load(new ByteArrayInputStream(propertiesBytes));
                uiThreadProps.replaceProperties(properties);
            }

            // Removes leftover page sets beyond the new count, as in Restorer0; failed deletions
            // are only logged.
            while (pageCount < oldPageCount) {
                for (File file : new PageStorage.PageFileSet(appData, ++pageCount).files) {
                    if (!file.delete()) {
                        log.warn("Failed to delete file " + file.getAbsolutePath());
                    }
                }
            }
        } else {
            // Append mode never touches properties, whatever the backup version.
            pageStorage.appendContentItems(oldPageCount + 1, items);

            pageStorage.setPageCount(oldPageCount + pageCount);
        }

        // Zero means success; the other returns are string resource ids.
        return 0;
    }
}
