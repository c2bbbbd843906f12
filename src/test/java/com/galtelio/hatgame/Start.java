/*
 * Resolves the launcher activity through the package manager and builds it. If that activity
 * started another one during setup, the test builds that one too from the started intent and
 * reports it. Only one such hop is followed. The shown window is laid out at a fixed 480 by 800
 * and drawn into a bitmap that is saved as PNG.
 */
package com.galtelio.hatgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app the way its host does: builds the manifest's launcher activity under Robolectric,
 * follows the activity that it starts, prints which screen shows and writes a picture of it to
 * target/. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; with no launcher entry the list is empty and get(0) throws,
        // failing the test.
        ResolveInfo launcher = pm.queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(launcherClass).setup().get();
        // Running the main looper lets work posted during setup record any activity it starts
        // before the next line asks for it.
        ShadowLooper.idleMainLooper();
        // Reads the intent the launcher recorded as started; null means the launcher itself is the
        // screen to show.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // Building with next passes its extras to the second activity, as a real start would.
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            ShadowLooper.idleMainLooper();
        }
        System.out.println("Showing: " + activity.getClass().getName());

        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to 480 by 800 whatever its layout params ask; without
        // measure and layout it would have no size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
