/*
 * Exercises PageStorage's files in the app's files directory: page_N.txt per page, page_count.txt
 * for the count, contentsFile for the titles, plus Undo for earlier texts. obtainStorage has
 * DIRegistry inject the storage under test. restarted() builds a second PageStorage from the
 * registry's AppData, Sync and Undo to see what is read back from disk. Saves and undo work finish
 * on background tasks and the main looper, so tests call settle() before looking at files or undo
 * state.
 */
package org.belremex.notepad_shared.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.simplenotepad.android.AppTestBase;
import org.junit.Before;
import org.junit.Test;

/** The storage rules (issues 9 and 17), through the instances the program's DI registry gives. */
public class PageStorageTest extends AppTestBase {

    @Inject
    private PageStorage storage;

    @Before
    public void obtainStorage() {
        // injectMembers fills the @Inject storage field, and settle() lets start-up tasks finish
        // before the test writes.
        DIRegistry.injectMembers(context(), this);
        settle();
    }

    private <T> T registry(Class<T> type) {
        return DIRegistry.getInstanceForType(context(), type);
    }

    private File file(String name) {
        return new File(context().getFilesDir(), name);
    }

    /**
     * Pages are numbered from 1, so texts[0] goes to page 1, and every save must report success.
     */
    private void savePages(String... texts) {
        for (int i = 0; i < texts.length; i++) {
            assertTrue(storage.savePage(i + 1, texts[i]));
        }
    }

    /**
     * The count is checked first, so extra or missing pages fail before any text is compared.
     */
    private void assertPages(String... texts) {
        assertEquals(texts.length, storage.getPageCount());
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], storage.loadPageText(i + 1));
        }
    }

    /** The program builds PageStorage through this constructor; a new one re-reads the files. */
    private PageStorage restarted() {
        // The fresh instance gets the same AppData, Sync and Undo objects as the injected storage,
        // but its pages come from what it reads off disk.
        PageStorage fresh = new PageStorage(registry(AppData.class), registry(Sync.class), registry(Undo.class));
        settle();
        return fresh;
    }

    @Test
    public void savedPagesLoadBackFromTheirPageFiles() throws Exception {
        savePages("one", "two");
        assertEquals("two", Utils.readIntoString(file("page_2.txt")));
        assertPages("one", "two");
        // A page past the count loads as "", and saving page 4 when two pages exist raises the
        // count to 4.
        assertEquals("", storage.loadPageText(3));
        assertTrue(storage.savePage(4, "four"));
        assertEquals(4, storage.getPageCount());
    }

    @Test
    public void titlesAreTheFirstNonEmptyLine() {
        savePages("Plain\nbody", "\n\nAfter blanks\nx", "\r\nWindows\r\nx", "\n\r\n", "\nFirst\rSecond");
        // getContents has one entry more than there are pages, ending in "": six entries for five
        // pages. A page of only line breaks gives "", and a lone "\r" also ends a line, so
        // "\nFirst\rSecond" gives "First".
        assertEquals(Arrays.asList("Plain", "After blanks", "Windows", "", "First", ""), storage.getContents());
    }

    @Test
    public void emptyingTheLastPageRemovesTheEmptyPagesBeforeIt() {
        savePages("a", "b", "c", "d");
        // Emptied middle pages stay as empty pages. Only when page 4, the last one, is emptied do
        // pages 2 to 4 all go, and with them their files.
        assertTrue(storage.savePage(2, ""));
        assertTrue(storage.savePage(3, ""));
        assertPages("a", "", "", "d");
        assertTrue(storage.savePage(4, ""));
        assertPages("a");
        assertFalse(file("page_2.txt").exists() || file("page_3.txt").exists() || file("page_4.txt").exists());
        assertEquals(Arrays.asList("a", ""), storage.getContents());
    }

    @Test
    public void movingRotatesThePagesBetween() throws Exception {
        savePages("p1", "p2", "p3", "p4", "p5", "p6");
        // Moving page 2 to 5 shifts p3 to p5 down one place and puts p2 at 5. Moving 5 back to 2
        // restores the order. The contents file holds one title per line, each ended by "\n".
        storage.movePage(2, 5);
        assertPages("p1", "p3", "p4", "p5", "p2", "p6");
        assertEquals(Arrays.asList("p1", "p3", "p4", "p5", "p2", "p6", ""), storage.getContents());
        assertEquals("p1\np3\np4\np5\np2\np6\n", Utils.readIntoString(storage.contentsFile));
        storage.movePage(5, 2);
        assertPages("p1", "p2", "p3", "p4", "p5", "p6");
        assertEquals(Arrays.asList("p1", "p2", "p3", "p4", "p5", "p6", ""), storage.getContents());
        // No file named by 36 hex digits and dashes plus ".txt" may be left in the files directory
        // after the moves.
        assertEquals(0, context().getFilesDir().list((dir, name) -> name.matches("[0-9a-f-]{36}\\.txt")).length);
    }

    @Test
    public void removingShiftsTheLaterPagesDown() {
        savePages("p1", "p2", "p3", "p4");
        storage.removePage(2);
        assertPages("p1", "p3", "p4");
        // Removing page 2 of 4 moves p3 and p4 to pages 2 and 3, so page_4.txt must be gone.
        assertFalse(file("page_4.txt").exists());
        assertEquals(Arrays.asList("p1", "p3", "p4", ""), storage.getContents());
    }

    @Test
    public void withoutTheCountFileTheHighestPageFileGivesTheCount() throws Exception {
        // With page_2.txt and page_count.txt deleted, a new PageStorage still counts 3 pages from
        // page_3.txt and writes "3" back to page_count.txt.
        savePages("p1", "p2", "p3");
        assertTrue(file("page_2.txt").delete());
        assertTrue(file("page_count.txt").delete());
        assertEquals(3, restarted().getPageCount());
        assertEquals("3", Utils.readIntoString(file("page_count.txt")));
    }

    @Test
    public void contentsFileIsRebuiltOnlyWhenItsLineCountIsOff() throws Exception {
        savePages("\np1", "p2");
        // A contents file with as many lines as there are pages (2) is kept as written, even with
        // wrong titles. One with a single line is rebuilt from the pages, where "\np1" gives "p1".
        Utils.writeFromString(storage.contentsFile, "kept 1\nkept 2\n");
        assertEquals(Arrays.asList("kept 1", "kept 2", ""), restarted().getContents());
        Utils.writeFromString(storage.contentsFile, "stale\n");
        assertEquals(Arrays.asList("p1", "p2", ""), restarted().getContents());
        assertEquals("p1\np2\n", Utils.readIntoString(storage.contentsFile));
    }

    @Test
    public void changedSaveLeavesAnUndoOfTheEarlierText() throws Exception {
        Undo undo = registry(Undo.class);
        savePages("first");
        // Saving unchanged text adds no undo entry for page 1. Only the changed save does, and
        // undo(1) returns the text from before that change.
        assertTrue(storage.savePage(1, "first"));
        settle();
        assertFalse(undo.getUndoCatalog().containsKey(1));
        assertTrue(storage.savePage(1, "second"));
        settle();
        assertTrue(undo.getUndoCatalog().containsKey(1));
        assertEquals("first", undo.undo(1));
    }

    @Test
    public void settingsAreStoredWhenTheAppVersionIsUnknown() throws Exception {
        // The AppData gets null as its second argument. UiThreadProps must still create an
        // instance id and write PROP_FONT_SIZE=20 to notepad_info.dat once settled.
        UiThreadProps props = new UiThreadProps(registry(SelfTest.class), new AppData(context().getFilesDir(), null));
        settle();
        assertNotNull(props.getUiThreadProperty(UiThreadProps.PROP_INSTANCE_ID));
        props.setUiThreadProperty(UiThreadProps.PROP_FONT_SIZE, "20");
        settle();
        assertTrue(Utils.readIntoString(file("notepad_info.dat")).contains("PROP_FONT_SIZE=20"));
    }

    @Test
    public void pageSavedWhileABackupWaitsForItIsNotDeadlocked() throws Exception {
        savePages("one");
        Sync sync = registry(Sync.class);
        BackupRestore backupRestore = registry(BackupRestore.class);
        // An array, so that the lambda can keep the lock that lockPage returns.
        final ReentrantLock[] page = new ReentrantLock[1];
        Thread backup = new Thread(() -> {
            try {
                backupRestore.backup();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // The saver takes page 1's lock and starts the backup. It spins until a thread is queued
        // on that lock, then saves while still holding it. A save that had to wait for the backup
        // would hang here.
        Thread saver = new Thread(() -> {
            page[0] = sync.lockPage(1);
            backup.start();
            while (!page[0].hasQueuedThreads()) {
                Thread.yield();
            }
            storage.savePage(1, "two");
            sync.unlockPage(page[0]);
        });
        // Both threads are daemons joined with a 5 s limit, so a deadlock fails the assertion
        // instead of holding up the test run.
        backup.setDaemon(true);
        saver.setDaemon(true);
        saver.start();
        saver.join(5000);
        backup.join(5000);
        assertFalse("deadlocked", saver.isAlive() || backup.isAlive());
        assertEquals("two", storage.loadPageText(1));
    }
}
