/*
 * Builds LandingActivity, then PlatformActivity, and checks by identity that their fields hold the
 * very objects DIRegistry returns for UiThreadProps, PageStorage, Undo and BackupRestore. The
 * landing screen's UiThreadProps must be the same object the main screen holds.
 */
package org.belremex.simplenotepad.android.activity;

import static org.junit.Assert.assertSame;

import android.app.Activity;

import java.lang.reflect.Field;

import org.belremex.notepad_shared.activity.AbstractMainActivity;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.BackupRestore;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepad_shared.storage.Undo;
import org.belremex.simplenotepad.android.AppTestBase;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Issue 3: the screens' members are DIRegistry's singletons, shared between activities. */
public class DiWiringTest extends AppTestBase {

    /**
     * The field is looked up on AbstractMainActivity, so the activity passed in must be an
     * instance of it, or field.get throws.
     */
    private Object member(Activity activity, String name) throws Exception {
        Field field = AbstractMainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    @Test
    public void screensGetRegistrySingletons() throws Exception {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        settle();
        Activity main = Robolectric.buildActivity(PlatformActivity.class).setup().get();
        settle();
        assertSame(DIRegistry.getInstanceForType(context(), UiThreadProps.class), landing.uiThreadProps);
        // assertSame compares identity, so two equal but separate instances would fail.
        assertSame(landing.uiThreadProps, member(main, "uiThreadProps"));
        assertSame(DIRegistry.getInstanceForType(context(), PageStorage.class), member(main, "pageStorage"));
        assertSame(DIRegistry.getInstanceForType(context(), Undo.class), member(main, "undo"));
        assertSame(DIRegistry.getInstanceForType(context(), BackupRestore.class), member(main, "backupRestore"));
    }
}
