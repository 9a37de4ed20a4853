/*
 * Checks at startup that the app's files directory can be written and read back. The constructor
 * starts a background task that writes a random string to a file and reads it back, then stores
 * the outcome in a shared flag and marks the shared AsyncInit done. getSelfTestResult calls await
 * on that AsyncInit before reading the flag, so it reports the task's final outcome.
 */
package org.belremex.notepad_shared.storage;

import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.belremex.notepad_shared.api.AsyncInit;
import org.belremex.notepad_shared.api.AsyncRunner;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;

@Singleton
public class SelfTest {
    private final static String FILE_SELF_TEST = "self_test.txt";
    private final static Log log = LogFactory.getLog(SelfTest.class);

    private AsyncInit asyncInit = new AsyncInit();
    /**
     * Starts false, so any path that never sets it reports a failure.
     */
    private final AtomicBoolean selfTestResult = new AtomicBoolean();

    @Inject
    public SelfTest(AppData appData, AsyncRunner asyncRunner) {
        // The check is started as soon as the singleton is constructed, not when the result is
        // first asked for.
        asyncRunner.runInBackground(new SelfTestAsyncTask(appData.filesRoot, asyncInit, selfTestResult));
    }

    boolean getSelfTestResult() throws IOException {
        asyncInit.await();
        return selfTestResult.get();
    }

    private static class SelfTestAsyncTask implements Runnable {
        private final File filesRoot;
        private final AsyncInit asyncInit;
        private final AtomicBoolean selfTestResult;

        private SelfTestAsyncTask(File filesRoot, AsyncInit asyncInit, AtomicBoolean selfTestResult) {
            this.filesRoot = filesRoot;
            this.asyncInit = asyncInit;
            this.selfTestResult = selfTestResult;
        }

        @Override
        public void run() {
            try {
                // The result is stored before done is called, so a reader that returns from await
                // sees the final value.
                boolean result = doSelfTest();
                selfTestResult.set(result);
            } finally {
                // In a finally block so done is signalled even if the check throws an Error.
                asyncInit.done();
            }
        }

        private boolean doSelfTest() {
            try {
                File file = new File(filesRoot, FILE_SELF_TEST);
                // A fresh UUID each run means content left by an earlier run cannot pass as a
                // successful read.
                String writtenText = UUID.randomUUID().toString();
                Utils.writeFromString(file, writtenText);
                String readText = Utils.readIntoString(file);

                boolean pass = writtenText.equals(readText);
                if (!pass) {
                    log.error("Self test failed: written '{}', read '{}'", writtenText, readText);
                }
                return pass;
            } catch (Exception e) {
                log.error("Self test failed", e);
                return false;
            }
        }
    }
}
