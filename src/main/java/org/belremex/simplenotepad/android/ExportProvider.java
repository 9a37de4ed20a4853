/*
 * Serves every stored page as one gzip-compressed, read-only file. onCreate fills pageStorage
 * through DIRegistry. openFile then writes the page count, followed by each page's UTF-8 byte
 * length and bytes, to a temporary cache file, returns a read-only descriptor and deletes the
 * file's name. Queries return null, and inserts, updates and deletes throw.
 */
package org.belremex.simplenotepad.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.storage.PageStorage;

public class ExportProvider extends ContentProvider {

    @Inject
    private PageStorage pageStorage;

    @Override
    public boolean onCreate() {
        DIRegistry.injectMembers(getContext(), this);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only plain read mode is accepted, and any other mode fails with FileNotFoundException.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Bad mode for " + uri + ": " + mode);
        }
        final Context context = getContext();
        if (context == null) {
            throw new FileNotFoundException("Failed to get context");
        }
        final File out;
        try {
            // A random UUID name keeps concurrent exports from writing to the same cache file.
            out = new File(context.getCacheDir(), UUID.randomUUID().toString());
            OutputStream outputStream = new GZIPOutputStream(new FileOutputStream(out));
            // The count is read once, so the loop writes exactly that many pages, matching the
            // count written first.
            int size = pageStorage.getPageCount();
            try {
                Utils.writeInt(outputStream, size);
                for (int i = 0; i < size; i++) {
                    // Page numbers start at 1, so loop index i maps to page i + 1.
                    byte[] bytes = pageStorage.loadPageText(i + 1).getBytes("UTF-8");
                    Utils.writeInt(outputStream, bytes.length);
                    outputStream.write(bytes);
                }
            } finally {
                // Closing writes the gzip trailer, so the file is complete before it is opened for
                // reading below.
                outputStream.close();
            }

        } catch (IOException e) {
            // I/O errors are rethrown as FileNotFoundException to fit openFile's declared
            // exception, and only the message is kept.
            throw new FileNotFoundException(e.getMessage());
        }
        final ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
        // The open descriptor keeps the data readable; the name goes, so copies do not pile up.
        out.delete();
        return descriptor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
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
}
