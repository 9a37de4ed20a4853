/*
 * Serialises work on a single page by keeping one ReentrantLock per page number in a concurrent
 * map. A lock is created on first use and kept for later calls, since entries are never removed.
 * The exec methods take the page's lock, run the action and always release it, rethrowing
 * IOExceptions and runtime exceptions as they are and wrapping other checked exceptions in
 * RuntimeException. Callers using lockPage and unlockPage directly must pair them on the same
 * thread.
 */
package org.belremex.notepad_shared.storage;

import org.belremex.notepad_shared.di.Singleton;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.belremex.notepad_shared.api.IOCallable;
import org.belremex.notepad_shared.api.IORunnable;

@Singleton
public class Sync {
    private final ConcurrentMap<Integer, ReentrantLock> pageLocks = new ConcurrentHashMap<>();

    /**
     * Use with care if doing long blocking operations within.
     */
    <V> V execPageSynchronousAction(int pageNumber, final IOCallable<V> action) throws IOException {
        // The lock is taken before the try block, so finally only unlocks a lock that was actually
        // acquired.
        ReentrantLock lock = lockPage(pageNumber);
        try {
            return action.call();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            unlockPage(lock);
        }
    }

    /**
     * Use with care if doing long blocking operations within.
     */
    void execPageSynchronousAction(int pageNumber, final IORunnable action) throws IOException {
        // Adapts the runnable into a callable that returns null, so both overloads share the same
        // locking and exception handling.
        execPageSynchronousAction(pageNumber, new IOCallable<Object>() {
            @Override
            public Object call() throws IOException {
                try {
                    action.run();
                    return null;
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    if (e instanceof RuntimeException) {
                        throw (RuntimeException) e;
                    } else {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    /**
     * ReentrantLock.unlock throws IllegalMonitorStateException if the current thread does not hold
     * the lock, so only a lock returned by lockPage on this thread may be passed.
     */
    void unlockPage(ReentrantLock lock) {
        lock.unlock();
    }

    ReentrantLock lockPage(int pageNumber) {
        // A candidate lock is created on every call, but putIfAbsent stores only the first; e.g.
        // two threads racing on page 3 both end up locking the same stored instance.
        ReentrantLock created = new ReentrantLock();

        ReentrantLock lock = pageLocks.putIfAbsent(pageNumber, created);
        if (lock == null) {
            lock = created;
        }

        // Reentrant, so a thread already holding this page's lock can nest further calls on the
        // same page without deadlocking.
        lock.lock();

        return lock;
    }
}
