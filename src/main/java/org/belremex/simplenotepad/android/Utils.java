/*
 * Reads and writes whole files as UTF-8 text or raw bytes, and loads a string map from a file of
 * length-prefixed records. writeString and readString share one record format: a 4-byte length, or
 * -1 for null, followed by that many UTF-8 bytes. readIntoMap reads keys and values alternately
 * until a key comes back null. The parse helpers return a caller-supplied default on any failure.
 */
package org.belremex.simplenotepad.android;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.belremex.simplenotepad.android.api.NonSerialAccessException;

public class Utils {
    public static final String FILE_ENCODING = "UTF-8";

    public static String readIntoString(File f) throws IOException {
        String text = "";
        if (f != null && f.exists()) {
            // The buffer is sized from the file length at call time, cast to int. The loop keeps
            // reading until the buffer is full, and throws EOFException if the file ends sooner.
            byte[] temp = new byte[(int) f.length()];
            int total = 0;
            InputStream is = new FileInputStream(f);
            try {
                while (total < temp.length) {
                    int read = is.read(temp, total, temp.length - total);
                    if (read == -1) {
                        throw new EOFException();
                    }
                    total += read;
                }
            } finally {
                is.close();
            }

            text = new String(temp, FILE_ENCODING);
        }
        return text;
    }

    /**
     * Fills the whole array or throws EOFException; an empty array returns at once without
     * reading.
     */
    public static void readFully(InputStream s, byte[] data) throws IOException {
        int pos = 0;
        while (pos < data.length) {
            int nread = s.read(data, pos, data.length - pos);
            if (nread == -1) {
                throw new EOFException();
            }
            pos += nread;
        }
    }

    public static final int MAX_STRING_LENGTH = 100000;

    // Reads a length-prefixed UTF-8 string; a negative length or a truncated stream yields null.
    private static String readString(DataInputStream ds) throws IOException {
        String text = null;
        int len = ds.readInt();
        // The check runs before allocation, so 100000 is accepted and 100001 throws without
        // allocating.
        if (len > MAX_STRING_LENGTH)
            throw new IOException(String.format("String length is  too long: %s",len));

        if (len >= 0) {
            byte[] temp = new byte[len];
            int total = 0;
            while (total < temp.length) {
                int n = ds.read(temp, total, temp.length - total);
                // A stream that ends partway through the bytes returns null, since text is still
                // unset here.
                if (n < 0)
                    return text;
                total += n;
            }

            text = new String(temp, FILE_ENCODING);
        }
        return text;
    }

    /**
     * The prefix counts encoded bytes, not characters: "é" writes length 2 and then two bytes.
     */
    private static void writeString(DataOutputStream os, String s) throws IOException {
        if (s == null) {
            os.writeInt(-1);
        } else {
            byte[] data = s.getBytes(FILE_ENCODING);
            os.writeInt(data.length);
            os.write(data);
        }
    }

    public static void readIntoMap(Map<String, String> result, File f) throws IOException, NonSerialAccessException {
        if (!f.exists())
            return;

        DataInputStream is = new DataInputStream(new FileInputStream(f));
        try {
            String key;
            // readInt throws EOFException when the stream holds fewer than four bytes, and that
            // exception reaches the caller after the stream is closed. A null value is stored as a
            // null entry.
            while ((key = readString(is)) != null) {
                String value = readString(is);
                result.put(key, value);
            }
        } finally {
            closeQuietly(is);
        }
    }

    public static void writeFromString(File f, String text) throws IOException {
        byte[] data = text.getBytes(FILE_ENCODING);
        Utils.writeFromBytes(f, data);
    }

    public static void writeFromBytes(File f, byte[] data) throws IOException {
        // Passing false truncates any existing content rather than appending to it.
        OutputStream os = new FileOutputStream(f, false);
        try {
            os.write(data, 0, data.length);
        } finally {
            os.close();
        }
    }

    /**
     * Catching Exception means null, "12x" and out-of-range text all return defaultValue.
     */
    public static long StrToLongDef(String s, long defaultValue) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int StrToIntDef(String s, int defaultValue) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A null argument is ignored, and an IOException thrown on close is swallowed.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ioe) {
            //Ignore
        }
    }

}
