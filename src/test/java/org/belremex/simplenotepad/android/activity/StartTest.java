/*
 * Follows the app's launch path. The package's launch intent opens the landing activity, which
 * forwards to the main activity and finishes itself, and the main activity shows the hint for page
 * 1 of 1. The screen is then rendered to target/main-screen.png, and native graphics mode is what
 * makes the drawing produce real pixels.
 */
package org.belremex.simplenotepad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.belremex.simplenotepad.android.AppTestBase;
import org.belremex.simplenotepad.android.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Job 1, and the README's start command: the launcher reaches the main screen, drawn to a PNG. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensMainScreenOnPageOne() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity landing = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
        assertEquals(LandingActivity.class.getName(), launch.getComponent().getClassName());
        settle();
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(PlatformActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(landing.isFinishing());

        // Built with the forwarded intent, so the main activity gets whatever extras landing
        // passed on.
        Activity main = Robolectric.buildActivity(PlatformActivity.class, next).setup().get();
        settle();
        View page = main.findViewById(R.id.main_pager).findViewWithTag(1);
        assertEquals(context().getString(R.string.page_hint, 1, 1),
                ((TextView) page.findViewById(R.id.page_hint)).getText().toString());

        View decor = main.getWindow().getDecorView();
        // Sized to the laid-out decor view; a zero width or height before layout would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream(new File("target/main-screen.png"))) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
