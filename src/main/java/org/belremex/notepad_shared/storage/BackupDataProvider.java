/*
 * Serves the most recent backup text as a read-only file through a content provider. Each openFile
 * call checks the mode and extension, writes the current backup into a new cache file, opens it
 * and unlinks its name before returning the descriptor. Inserts, updates and deletes throw, and
 * query returns null.
 */
package org.belremex.notepad_shared.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.belremex.notepad_shared.api.NonSerialAccessException;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.di.Inject;

public class BackupDataProvider extends ContentProvider {

    @Inject
    private BackupRestore backupRestore;
    @Inject
    private AppData appData;

    /**
     * volatile so the value set in onCreate is seen by whichever thread later calls openFile.
     */
    private volatile String ext;

    @Override
    public boolean onCreate() {
        DIRegistry.injectMembers(getContext(), this);
        // Injection must run first, as appData is an injected field. A version starting with "1"
        // gives ".simplenotepadbackup"; any other, such as "2.0", gives ".notepadprobackup".
        ext = (appData.appVersion.startsWith("1") ? ".simplenotepad" : ".notepadpro") + "backup";
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted, and a path not ending with the extension fails as not found.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Bad mode for " + uri + ": " + mode);
        }
        if (uri == null || uri.getPath() == null || !uri.getPath().endsWith(ext)) {
            throw new FileNotFoundException("File " + uri + " not found");
        }

        final File file;
        try {
            // Empty when no backup has been saved, which gives an empty file.
            final String data = backupRestore.getLastBackup();
            // Each request writes a fresh copy under a random name in the cache directory, so
            // concurrent reads never share a file. It is deleted once opened.
            file = new File(getContext().getCacheDir(), UUID.randomUUID().toString() + ext);
            Utils.writeFromString(file, data);

        } catch (NonSerialAccessException | IOException e) {
            // openFile may throw only FileNotFoundException, so read and write failures are
            // converted to it.
            throw new FileNotFoundException(e.getMessage());
        }

        final ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The open descriptor keeps the data readable; the name goes, so copies do not pile up.
        file.delete();
        return descriptor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
}
