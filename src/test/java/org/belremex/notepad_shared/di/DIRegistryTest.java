/*
 * Checks DIRegistry's rules through small nested types. A @Singleton class yields the same object
 * on each request, and StorageDecorator resolves to SimpleNotepadStorageDecorator. Two injected
 * constructors that need each other raise a DependencyException whose message starts with
 * "Circular dependency". Two threads asking at once for a singleton that is slow to build receive
 * one object, both when the type is annotated and when it is registered. AppTestBase clears the
 * registry's static state after each test.
 */
package org.belremex.notepad_shared.di;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.belremex.notepad_shared.api.StorageDecorator;
import org.belremex.simplenotepad.android.AppTestBase;
import org.belremex.simplenotepad.android.SimpleNotepadStorageDecorator;
import org.junit.Test;

/** Issue 3: the DI rules the app's wiring rests on. */
public class DIRegistryTest extends AppTestBase {

    /**
     * Needs only a no-argument constructor, so this type checks nothing but the one-instance rule.
     */
    @Singleton
    public static class Lone {
        public Lone() {
        }
    }

    @Singleton
    public static class Chicken {
        /**
         * Chicken's injected constructor needs an Egg, and Egg's needs a Chicken, so building
         * either one leads back to itself.
         */
        @Inject
        public Chicken(Egg egg) {
        }
    }

    @Singleton
    public static class Egg {
        @Inject
        public Egg(Chicken chicken) {
        }
    }

    /** Takes a moment to build, so that two threads asking for it at once overlap. */
    @Singleton
    public static class Slow {
        public Slow() {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static class SlowNode extends Slow {
    }

    /**
     * Both threads ask with a null context. Each slot holds either the instance or the
     * RuntimeException the request threw, so an error shows up in assertSame instead of being lost
     * in the thread. The joins ensure both slots are filled before the array is returned.
     */
    private static Object[] askFromTwoThreads(Class<?> type) throws InterruptedException {
        Object[] got = new Object[2];
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            threads[n] = new Thread(() -> {
                try {
                    got[n] = DIRegistry.getInstanceForType(null, type);
                } catch (RuntimeException e) {
                    got[n] = e;
                }
            });
            threads[n].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        return got;
    }

    @Test
    public void singletonTypeGivesOneInstanceAndRegisteredTypeIsFound() {
        DIRegistry.injectMembers(context(), this); // on a device the app's providers start it
        assertSame(DIRegistry.getInstanceForType(context(), Lone.class),
                DIRegistry.getInstanceForType(context(), Lone.class));

        // Asked for by its interface type, the registry returns the app's
        // SimpleNotepadStorageDecorator, and the same object again on a second request.
        StorageDecorator decorator = DIRegistry.getInstanceForType(context(), StorageDecorator.class);
        assertTrue(decorator instanceof SimpleNotepadStorageDecorator);
        assertSame(decorator, DIRegistry.getInstanceForType(context(), StorageDecorator.class));
    }

    @Test
    public void circularDependencyIsReported() {
        DIRegistry.singleton(Chicken.class);
        DIRegistry.singleton(Egg.class);
        try {
            DIRegistry.getInstanceForType(context(), Chicken.class);
            // fail sits inside the try, so a Chicken that gets built ends the test with this
            // message. The DependencyException is checked only for its message prefix.
            fail("no error for Chicken <-> Egg");
        } catch (DependencyException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Circular dependency"));
        }
    }

    @Test
    public void twoThreadsAskingAtOnceGetOneInstance() throws Exception {
        DIRegistry.injectMembers(context(), this);
        // Slow's 300 ms constructor makes the second request arrive while the first is still
        // building.
        Object[] annotated = askFromTwoThreads(Slow.class);
        assertSame(annotated[0], annotated[1]);
        // SlowNode is registered through singleton(), so the second check covers the registered
        // path rather than the annotated one.
        DIRegistry.singleton(SlowNode.class);
        Object[] registered = askFromTwoThreads(SlowNode.class);
        assertSame(registered[0], registered[1]);
    }
}
