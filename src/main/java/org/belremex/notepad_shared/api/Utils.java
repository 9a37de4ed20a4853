/*
 * Static helpers for whole-file reads and writes in UTF-8, a length-prefixed string map file
 * format, little-endian int encoding, string parsing with defaults, and small text and view
 * utilities. The map methods share a private string codec. writeFromMap emits a key then a value
 * for each entry through writeString and ends with a null marker, and readIntoMap reads pairs back
 * through readString until it meets that marker. The stream reader stops at MAX_FILE_SIZE_BYTES,
 * the map reader rejects strings over MAX_STRING_LENGTH bytes, and getFirstLine looks at no more
 * than MAX_LINE_LENGTH characters.
 */
package org.belremex.notepad_shared.api;

import android.os.Build;
import android.view.View;

import java.io.ByteArrayOutputStream;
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

import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.storage.PropStore;
import org.belremex.notepad_shared.storage.UiThreadProps;

public class Utils {

    /**
     * Upper bound, in bytes, on one encoded string accepted by readString; a larger length prefix
     * fails the whole map read.
     */
    public static final int MAX_STRING_LENGTH = 100000;
    /**
     * 10 * 1024 * 1024 = 10485760 bytes; readIntoString(InputStream) fails once this many bytes
     * have been read, so a stream of exactly 10485760 bytes is already rejected.
     */
    public static final int MAX_FILE_SIZE_BYTES = 10 * 1024 * 1024;
    public static final String FILE_ENCODING = "UTF-8";
    /**
     * getFirstLine searches only the first 1024 characters, so text with no break in that span
     * comes back cut to 1024 characters.
     */
    private static final int MAX_LINE_LENGTH = 1024;

    private static final Log log = LogFactory.getLog(Utils.class);

    /**
     * Allocates an array of the file's current length and fills it through readFully, which throws
     * EOFException if the file ends early; the stream is closed in every case.
     */
    public static byte[] readIntoBytes(File f) throws IOException, NonSerialAccessException {
        byte[] data = new byte[(int) f.length()];

        FileInputStream fis = new FileInputStream(f);
        try {
            readFully(fis, data);

        } finally {
            fis.close();
        }

        return data;
    }

    /**
     * A null or missing file gives an empty string rather than an error. Otherwise reads exactly
     * the length seen at the start, throwing EOFException if fewer bytes arrive, and decodes them
     * as UTF-8.
     */
    public static String readIntoString(File f) throws IOException, NonSerialAccessException {
        if (f == null || !f.exists()) return "";
        byte[] data = new byte[(int) f.length()];
        InputStream is = new FileInputStream(f);
        try {
            int count = 0;
            while (count < data.length) {
                int read = is.read(data, count, data.length - count);
                if (read == -1)
                    throw new EOFException();
                count += read;
            }
        } finally {
            is.close();
        }
        return new String(data, FILE_ENCODING);
    }

    /**
     * Reads to end of stream in 4096-byte chunks and decodes all bytes as UTF-8. The caller still
     * owns the stream; only the internal buffer is closed here.
     */
    public static String readIntoString(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count = is.read(buffer);
            int total = 0;
            while (count >= 0) {
                baos.write(buffer, 0, count);
                total += count;
                if (total >= MAX_FILE_SIZE_BYTES)
                    throw new IOException("File is too large");
                count = is.read(buffer);
            }
            return baos.toString(FILE_ENCODING);
        } finally {
            baos.close();
        }
    }

    /**
     * Returns the literal text "Failed to read file" in place of content on any failure, runtime
     * exceptions included; a missing file still gives an empty string.
     */
    public static String readIntoStringSafe(File file) {
        try {
            return readIntoString(file);
        } catch (Exception e) {
            return "Failed to read file";
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; stops only when the buffer is full and
     * throws EOFException if the stream ends first. An empty buffer returns at once.
     */
    public static void readFully(InputStream is, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int count = is.read(buffer, offset, buffer.length - offset);
            if (count == -1)
                throw new EOFException();
            else
                offset += count;
        }
    }

    /**
     * A missing file leaves the map untouched. Entries are added to what the map already holds,
     * overwriting equal keys, and a null value is stored as null. A null key ends the loop; if the
     * file ends without the marker, readInt throws EOFException.
     */
    public static void readIntoMap(Map<String, String> map, File file) throws IOException, NonSerialAccessException {
        if (!file.exists()) return;
        DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file));
        try {
            for (; ; ) {
                String key = readString(dataInputStream);
                if (key == null) return;
                String value = readString(dataInputStream);
                map.put(key, value);
            }
        } finally {
            closeQuietly(dataInputStream);
        }
    }

    public static void writeFromString(File f, String data) throws IOException, NonSerialAccessException {
        writeFromBytes(f, data.getBytes(FILE_ENCODING));
    }

    public static void writeFromBytes(File f, byte[] data) throws IOException {
        // Passing false truncates any existing content before writing.
        OutputStream fos = new FileOutputStream(f, false);
        try {
            fos.write(data, 0, data.length);
        } finally {
            fos.close();
        }
    }

    /**
     * Each key and value is written as a big-endian int length and UTF-8 bytes, then a length of
     * -1 ends the file. A null map yields a file holding only that marker, which reads back as no
     * entries.
     */
    public static void writeFromMap(File file, Map<String, String> map) throws IOException, NonSerialAccessException {
        DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file));
        try {
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    writeString(dataOutputStream, entry.getKey());
                    writeString(dataOutputStream, entry.getValue());
                }
            }
            writeString(dataOutputStream, null);

        } finally {
            closeQuietly(dataOutputStream);
        }
    }

    /**
     * Any parse failure, including null or text like "12a", returns def.
     */
    public static long StrToLongDef(String str, long def) {
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * "2147483648" overflows int and so also returns def.
     */
    public static int StrToIntDef(String str, int def) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * The font size setting, or the medium size when it is not set.
     */
    public static int getActiveFontSize(PropStore propStore) {
        // A stored value that is not a plain integer falls back to the medium size as well.
        return StrToIntDef(propStore.getUiThreadProperty(UiThreadProps.PROP_FONT_SIZE), Constants.FONT_SIZE_MEDIUM);
    }

    /**
     * Always returns null, so a caller can close and clear a field in one assignment. Only
     * IOException is swallowed; other exceptions from close propagate.
     */
    public static <T extends Closeable> T closeQuietly(T c) {
        if (c == null)
            return null;
        try {
            c.close();
        } catch (IOException e) {
            // ok
        }
        return null;
    }

    /**
     * Reads four bytes least significant first, the inverse of writeInt: bytes 0x01 0x02 0x00 0x00
     * give 0x0201 = 513. This order differs from the big-endian DataInputStream.readInt used by
     * the map format.
     */
    public static int readInt(InputStream is) throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int ch = is.read();
            if (ch < 0)
                throw new EOFException();
            value |= ch << (i * 8);
        }
        return value;
    }

    /**
     * Low byte first: writeInt(os, 513) emits 0x01 0x02 0x00 0x00.
     */
    public static void writeInt(OutputStream os, int value) throws IOException {
        os.write((byte) (value & 0xFF));
        os.write((byte) ((value >> 8) & 0xFF));
        os.write((byte) ((value >> 16) & 0xFF));
        os.write((byte) ((value >> 24) & 0xFF));
    }

    /**
     * The size check comes before the sign check, so any negative length, not only -1, returns
     * null. A stream that ends inside the bytes also returns null, which readIntoMap treats as end
     * of data when it happens on a key.
     */
    private static String readString(DataInputStream dataInputStream) throws IOException {
        int length = dataInputStream.readInt();
        if (length > MAX_STRING_LENGTH)
            throw new IOException("String length is  too long: " + length);
        if (length < 0)
            return null;

        byte[] b = new byte[length];
        int offset = 0;
        while (offset < b.length) {
            int count = dataInputStream.read(b, offset, b.length - offset);
            if (count < 0)
                return null;
            offset += count;
        }
        return new String(b, FILE_ENCODING);
    }

    /**
     * Null becomes length -1 with no bytes, which readString turns back into null; the length
     * counts UTF-8 bytes, not characters.
     */
    private static void writeString(DataOutputStream dataOutputStream, String value) throws IOException {
        if (value == null) {
            dataOutputStream.writeInt(-1);

        } else {
            byte[] bytes = value.getBytes(FILE_ENCODING);
            dataOutputStream.writeInt(bytes.length);
            dataOutputStream.write(bytes);
        }
    }

    /**
     * Returns the first non-empty line, splitting on '\n' or '\r', or an empty string if none. For
     * "\r\nabc": pos 0 finds '\r' at 0, an empty piece; pos 1 finds '\n' at 1, empty again; pos 2
     * finds no break, so len is 5 and "abc" is returned.
     */
    public static String getFirstLine(String line) {
        if (line.length() > MAX_LINE_LENGTH) {
            line = line.substring(0, MAX_LINE_LENGTH);
        }
        int pos = 0;
        while (pos < line.length()) {
            final int pos2 = line.indexOf('\n', pos);
            final int pos3 = line.indexOf('\r', pos);
            // The nearer of the two breaks ends the piece; a missing break counts as the string's
            // end.
            final int len = Math.min(pos2 < 0 ? line.length() : pos2, pos3 < 0 ? line.length() : pos3);

            try {
                final String result = line.substring(pos, len);
                if (result.length() != 0) return result;
            } catch (Exception e) {
                log.error("error", e);
            }
            pos = len + 1;
        }
        return "";
    }

    /**
     * On KITKAT and later the platform's isAttachedToWindow decides; on older versions the view
     * counts as attached only with both a window token and a parent.
     */
    @SuppressWarnings("deprecation")
    public static boolean isViewAttached(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return v.isAttachedToWindow();

        if (v.getWindowToken() == null)
            return false;

        if (v.getParent() == null)
            return false;

        return true;
    }

    /**
     * This method behaves like {@link java.text.MessageFormat} but doesn't support patterns.
     * It uses {@code {}} instead.
     *
     * @param s an unformatted string
     * @return a formatted string
     */
    public static String format(String s, Object... args) {
        // Each "{}" takes the next argument through StringBuilder.append, so null prints as
        // "null". Surplus placeholders stay as "{}" and surplus arguments are ignored:
        // format("a{}b{}c", 1) gives "a1b{}c".
        StringBuilder sb = new StringBuilder();
        int last = 0;
        int pos = s.indexOf("{}", 0);
        int arg = 0;
        while (pos >= 0) {
            sb.append(s.substring(last, pos));
            if (arg < args.length) {
                sb.append(args[arg++]);
            } else {
                sb.append("{}");
            }
            last = pos + 2;
            pos = s.indexOf("{}", last);
        }
        if (last < s.length()) {
            sb.append(s.substring(last));
        }

        return sb.toString();
    }

    /**
     * Two lowercase hex digits per byte. Masking with 0xff turns byte -1 into "ff", and a leading
     * zero pads values under 16, so byte 10 becomes "0a".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder ret = new StringBuilder();
        for (byte aByte : bytes) {
            String s = Integer.toHexString(aByte & 0xff);
            if (s.length() < 2) ret.append("0");
            ret.append(s);
        }
        return ret.toString();
    }
}
