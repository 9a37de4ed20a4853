/*
 * Reads the export content URI through the ContentResolver and compares its gunzipped bytes with a
 * buffer built by hand. It then checks that opening the URI in mode "w" throws
 * FileNotFoundException. The pages are saved through the PageStorage the registry gives, once
 * injectMembers has started the app's DI.
 */
package org.belremex.simplenotepad.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.PageStorage;
import org.junit.Test;

/** Job 16: the export URI serves a gzip of the page count and each page as LE length and UTF-8 bytes. */
public class ExportProviderTest extends AppTestBase {

    private static final Uri URI = Uri.parse("content://org.belremex.simplenotepad.android.export/");

    @Test
    public void readGivesGzipOfPagesAndOtherModesAreRefused() throws Exception {
        DIRegistry.injectMembers(context(), this); // on a device the app's providers start it
        PageStorage storage = DIRegistry.getInstanceForType(context(), PageStorage.class);
        storage.savePage(1, "one");
        storage.savePage(2, "zwölf ü");
        byte[] second = "zwölf ü".getBytes(StandardCharsets.UTF_8);
        // The 15 bytes are three 4-byte little-endian ints (page count 2, then each page's byte
        // length) plus the 3 bytes of "one". The second length is the UTF-8 byte count: 9 for the
        // 7 characters of "zwölf ü", since ö and ü take two bytes each.
        byte[] expected = ByteBuffer.allocate(15 + second.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(2).putInt(3).put("one".getBytes(StandardCharsets.UTF_8))
                .putInt(second.length).put(second).array();
        try (InputStream in = new GZIPInputStream(context().getContentResolver().openInputStream(URI))) {
            assertArrayEquals(expected, in.readAllBytes());
        }

        try {
            // fail inside the try reports a provider that accepts writing.
            context().getContentResolver().openFileDescriptor(URI, "w");
            fail("mode w was accepted");
        } catch (FileNotFoundException expectedError) {
            // refused
        }
    }
}
