/*
 * Reads, writes and skips length-prefixed byte records, where each record is an int length written
 * by Utils.writeInt followed by that many bytes. The append methods produce exactly the layout
 * that readFile and skipFile consume, so the restorers can walk a backup stream record by record.
 */
package org.belremex.notepad_shared.storage;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.belremex.notepad_shared.api.NonSerialAccessException;
import org.belremex.notepad_shared.api.Utils;

final class BackupUtils {
    private BackupUtils() {
    }

    /**
     * Reads the length first and then fills an array of exactly that size, leaving the stream
     * positioned at the next record; a negative length passes the size check and fails at
     * allocation with NegativeArraySizeException.
     */
    static byte[] readFile(InputStream in) throws IOException {
        int length = Utils.readInt(in);
        // A length over 10 MiB is treated as broken data instead of being allocated.
        if (length > Utils.MAX_FILE_SIZE_BYTES) {
            throw new IllegalArgumentException("Too large file length. Assuming broken data.");
        }
        byte[] bytes = new byte[length];
        Utils.readFully(in, bytes);
        return bytes;
    }

    static void appendFile(OutputStream out, File file) throws IOException, NonSerialAccessException {
        // The file is read as a string and re-encoded as UTF-8, so the record length counts
        // encoded bytes rather than characters.
        byte[] contentsBytes = Utils.readIntoString(file).getBytes("UTF-8");
        Utils.writeInt(out, contentsBytes.length);
        out.write(contentsBytes);
    }

    static void appendStringFile(OutputStream out, String text) throws IOException {
        // Same layout as appendFile: the UTF-8 byte count, not the string length, is written as
        // the prefix so readFile can size its buffer exactly.
        byte[] contentsBytes = text.getBytes("UTF-8");
        Utils.writeInt(out, contentsBytes.length);
        out.write(contentsBytes);
    }

    /**
     * Advances past one record without buffering it; a zero or negative length skips nothing.
     */
    static void skipFile(InputStream in) throws IOException {
        int length = Utils.readInt(in);
        // InputStream.skip may skip fewer bytes than asked, so the loop repeats until the whole
        // length is consumed; e.g. length 5000 with a first skip of 4096 leaves 904 for the next
        // pass.
        while (length > 0) {
            long skipped = in.skip(length);
            length -= skipped;

            // A zero from skip gets one immediate retry; two zeros in a row are treated as the
            // stream having ended before the record did.
            if (skipped == 0) {
                skipped = in.skip(length);
                length -= skipped;

                if (skipped == 0) {
                    throw new EOFException();
                }
            }
        }
    }
}
