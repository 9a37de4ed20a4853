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

    @Singleton
    public static class Lone {
        public Lone() {
        }
    }

    @Singleton
    public static class Chicken {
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

    @Test
    public void singletonTypeGivesOneInstanceAndRegisteredTypeIsFound() {
        DIRegistry.injectMembers(context(), this); // on a device the app's providers start it
        assertSame(DIRegistry.getInstanceForType(context(), Lone.class),
                DIRegistry.getInstanceForType(context(), Lone.class));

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
            fail("no error for Chicken <-> Egg");
        } catch (DependencyException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Circular dependency"));
        }
    }
}
