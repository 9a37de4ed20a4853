package org.belremex.simplenotepad.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.belremex.notepad_shared.di.DIRegistry;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric: AsyncTasks run on real background threads and post back to the
 * paused main looper, so tests settle both before they look at files or views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Waits for background tasks and runs the main looper until neither has work left. */
    protected void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        long deadline = System.currentTimeMillis() + 20000;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || serialTaskActive();
            if (busy) {
                sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * The pool hands a task to an idle worker through a SynchronousQueue, so until that worker
     * wakes the task shows in neither count above; the serial executor's active task covers it.
     */
    private static boolean serialTaskActive() {
        try {
            Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                return active.get(AsyncTask.SERIAL_EXECUTOR) != null;
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the clock run, firing delayed posts (the save delay, the undo poll) on the way. */
    protected void advance(long millis) {
        for (long done = 0; done < millis; done += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250, millis - done)));
            settle();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** DIRegistry keeps its singletons in static fields, which outlive one test's application. */
    @After
    public void resetRegistry() throws Exception {
        settle();
        for (Field field : DIRegistry.class.getDeclaredFields()) {
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof AtomicBoolean) {
                ((AtomicBoolean) value).set(false);
            }
        }
    }
}
