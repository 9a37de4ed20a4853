/*
 * Drives the manifest-registered export receiver with explicit broadcasts and checks what it
 * broadcasts back. Each command goes through send, which addresses the receiver by component,
 * clears the shadow application's broadcast record, sends the request and keeps only the recorded
 * intents that have no component. That leaves out the request itself, so only the receiver's
 * replies remain. The tests cover the PING reply with and without the second response action, an
 * EXPORT that carries the saved pages, and commands that must produce no reply.
 */
package org.belremex.simplenotepad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.simplenotepad.android.AppTestBase;
import org.junit.Test;

/** Job 15: the manifest's ExportReceiver answers PING and EXPORT by broadcast. */
public class ExportReceiverTest extends AppTestBase {

    /**
     * Prefix for every extra key, the CMD key included; it is the receiver's canonical class name,
     * so renaming the class changes every key.
     */
    private static final String P = ExportReceiver.class.getCanonicalName();

    /** Sends cmd with the given extras to the receiver by component; returns the broadcasts it sent back. */
    private List<Intent> send(String cmd, String... extras) {
        Intent intent = new Intent().setComponent(new ComponentName(context(), ExportReceiver.class))
                .putExtra(P + ".CMD", cmd);
        // Extras come as key-suffix and value pairs, so the caller must pass an even count for
        // extras[i + 1] to exist.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(P + extras[i], extras[i + 1]);
        }
        shadowOf((Application) context()).clearBroadcastIntents();
        context().sendBroadcast(intent);
        settle();
        List<Intent> responses = new ArrayList<>();
        for (Intent sent : shadowOf((Application) context()).getBroadcastIntents()) {
            if (sent.getComponent() == null) {
                responses.add(sent);
            }
        }
        return responses;
    }

    @Test
    public void pingAnswersPongAndExportSendsAllPages() {
        List<Intent> pong = send("PING", ".ACTION", "test.RESP");
        assertEquals(1, pong.size());
        assertEquals("test.RESP", pong.get(0).getAction());
        assertEquals("PONG", pong.get(0).getStringExtra(P + ".CMD"));

        // When ACTION_V2 is also given, the reply uses that action instead of ACTION and also
        // carries the export content URI as EXTRA_STREAM.
        pong = send("PING", ".ACTION", "test.RESP", ".ACTION_V2", "test.RESP2");
        assertEquals("test.RESP2", pong.get(0).getAction());
        assertEquals("PONG", pong.get(0).getStringExtra(P + ".CMD"));
        assertEquals(Uri.parse("content://org.belremex.simplenotepad.android.export/"),
                pong.get(0).getParcelableExtra(Intent.EXTRA_STREAM));

        PageStorage storage = DIRegistry.getInstanceForType(context(), PageStorage.class);
        storage.savePage(1, "one");
        storage.savePage(2, "two\nlines");
        storage.savePage(3, "three");
        List<Intent> export = send("EXPORT", ".ACTION", "test.RESP");
        assertEquals(1, export.size());
        assertEquals("test.RESP", export.get(0).getAction());
        assertEquals("EXPORT", export.get(0).getStringExtra(P + ".CMD"));
        // Pages come back in page-number order as one string list, with the newline inside page 2
        // kept.
        assertEquals(Arrays.asList("one", "two\nlines", "three"),
                export.get(0).getStringArrayListExtra(P + ".PAGES"));
    }

    @Test
    public void unknownCommandOrMissingResponseActionSendsNothing() {
        DIRegistry.injectMembers(context(), this); // on a device the app's providers start it
        DIRegistry.getInstanceForType(context(), PageStorage.class).savePage(1, "one");
        // Each of these must produce no reply: an unknown command, and PING or EXPORT without the
        // ACTION extra, even though a page exists to export.
        assertTrue(send("HELLO", ".ACTION", "test.RESP").isEmpty());
        assertTrue(send("PING").isEmpty());
        assertTrue(send("EXPORT").isEmpty());
    }
}
