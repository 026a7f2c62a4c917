/*
 * Starts whatever activity the manifest marks as the launcher, using the same launch intent the
 * launcher would use, then renders its window into target/screens/main.png. The window is measured
 * and laid out at a fixed 1080x1920 before it is drawn. NATIVE graphics mode makes Robolectric
 * draw real pixels, which the bitmap needs.
 */
package com.misaza.callrecord;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and saves its screen to target/screens/main.png.
 * Run it with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, and
        // the next line would then throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The component name is loaded by reflection, so the cast to an Activity class is
        // unchecked, which is why the warning is suppressed.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to the full size whatever its layout params say;
        // measure, then layout, then draw is the order the view system needs.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target/screens/main.png");
        // mkdirs creates target/screens when it is missing; its false result for an existing
        // folder does no harm.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + out.getAbsolutePath());
    }
}
