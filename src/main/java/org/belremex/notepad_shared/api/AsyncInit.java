/*
 * Runs tasks once an initialization finishes. Tasks added before done() wait in a queue that
 * done() drains after setting the flag, and await() blocks until that drain has finished.
 */
package org.belremex.notepad_shared.api;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncInit {
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final CountDownLatch done = new CountDownLatch(1);
    private final Queue<Runnable> initTasks = new LinkedBlockingQueue<>();

    public void done() {
        if (initialized.compareAndSet(false, true)) {
            processInitTasks();
            done.countDown();
        }
    }

    /**
     * The second flag check covers a done() that ran between the first check and the add. Without
     * it the task could stay queued forever. Since poll() hands each task out once, it still runs
     * only once.
     */
    public void afterInit(Runnable runnable) {
        if (initialized.get()) {
            runnable.run();
        } else {
            initTasks.add(runnable);
            if (initialized.get()) {
                processInitTasks();
            }
        }
    }

    public void await() throws IOException {
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void processInitTasks() {
        while (true) {
            Runnable r = initTasks.poll();
            if (r == null) {
                break;
            }
            r.run();
        }
    }
}
