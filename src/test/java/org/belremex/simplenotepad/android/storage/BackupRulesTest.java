/*
 * Builds gzip-compressed, Base64-armored backups byte by byte and feeds them to the app's
 * BackupRestore to check what it accepts. backup() takes the header and trailing bytes that each
 * test varies. backupRestore() brings storage up before the registry hands out the restorer. Each
 * test checks validateAndReadBackupContents, whose first value is an error string id or null, and
 * restore, which returns 0 on success or that id.
 */
package org.belremex.simplenotepad.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.belremex.notepad_shared.api.Pair;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.BackupDataProvider;
import org.belremex.notepad_shared.storage.BackupRestore;
import org.belremex.simplenotepad.android.AppTestBase;
import org.belremex.simplenotepad.android.R;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The backup rules restore rests on: the old layout, the version byte, no bytes after the pages. */
public class BackupRulesTest extends AppTestBase {

    /**
     * Header and tail choices for backup(); NONE adds no bytes.
     */
    private static final byte[] OLD = {0};
    private static final byte[] CURRENT = {1, 1};
    private static final byte[] NONE = {};

    private BackupRestore backupRestore() {
        // The system creates the app's providers at start; this one starts the DI registry.
        Robolectric.setupContentProvider(BackupDataProvider.class, "org.belremex.simplenotepad.android.backup");
        settle(); // storage finishes loading, as it has before any restore the app starts
        return DIRegistry.getInstanceForType(context(), BackupRestore.class);
    }

    /** A backup laid out as the restorers read it: header, page count, count, contents, properties, pages. */
    private static String backup(byte[] header, byte[] tail, String... pages) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes are read only after the try closes the gzip stream, since closing writes its
        // final block and trailer.
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            out.write(header);
            // For pages "one" and "two" this writes count 2, then the files "2", "one\ntwo", an
            // empty properties file, "one" and "two".
            Utils.writeInt(out, pages.length);
            file(out, Integer.toString(pages.length));
            file(out, String.join("\n", pages));
            file(out, "");
            for (String page : pages) {
                file(out, page);
            }
            // Anything written here lands inside the compressed data after the last page, which
            // restore must refuse.
            out.write(tail);
        }
        return "-----BEGIN NOTEPAD BACKUP-----\n" + Base64.getMimeEncoder().encodeToString(bytes.toByteArray())
                + "\n-----END NOTEPAD BACKUP-----";
    }

    private static void file(OutputStream out, String text) throws IOException {
        // The length prefix counts UTF-8 bytes, not characters, so non-ASCII pages stay readable.
        byte[] data = text.getBytes("UTF-8");
        Utils.writeInt(out, data.length);
        out.write(data);
    }

    @Test
    public void oldLayoutBackupRestores() throws Exception {
        BackupRestore backupRestore = backupRestore();
        String old = backup(OLD, NONE, "one", "two");
        Pair<Integer, List<String>> read = backupRestore.validateAndReadBackupContents(old);
        assertNull(read.first);
        assertEquals(Arrays.asList("one", "two"), read.second);
        // The restore writes each page to its own file; the second page lands in page_2.txt.
        assertEquals(0, backupRestore.restore(old, true));
        assertEquals("two", Utils.readIntoString(new File(context().getFilesDir(), "page_2.txt")));
    }

    @Test
    public void unknownVersionAndTrailingBytesAreRefused() throws Exception {
        BackupRestore backupRestore = backupRestore();
        String unknown = backup(new byte[] {7}, NONE, "one");
        // The cast unboxes the Integer, so assertEquals compares numbers instead of making an
        // ambiguous int/Integer call.
        assertEquals(R.string.bad_backup_version, (int) backupRestore.validateAndReadBackupContents(unknown).first);
        assertEquals(R.string.bad_backup_version, backupRestore.restore(unknown, true));
        // A single extra byte after the pages is refused for both header forms.
        assertEquals(R.string.bad_backup_format,
                (int) backupRestore.validateAndReadBackupContents(backup(OLD, new byte[] {0}, "one")).first);
        assertEquals(R.string.bad_backup_format,
                (int) backupRestore.validateAndReadBackupContents(backup(CURRENT, new byte[] {0}, "one")).first);
    }
}
