/*
 * Stand-in for the TV's launcher, written for this project: the app's host here is Robolectric.
 * Run with `mvn -B -q test -Dtest=AppLauncher [-Dlaunch=LiveTvActivity]`.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the stand-in servers, points the update check at them, then opens the manifest's launcher
 * entry named by -Dlaunch (MainActivity by default) as the TV would, lets the app load, prints the
 * texts on screen and writes a picture of it to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StandIns.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("upgrade", Context.MODE_PRIVATE).edit()
                    .putString("update_hosts", StandIns.BASE).commit();

            String name = System.getProperty("launch", "MainActivity");
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                if (entry.activityInfo.name.endsWith("." + name)) {
                    Intent intent = new Intent(launcher).setClassName(app, entry.activityInfo.name);
                    // setup() runs create through resume and visible at once on the test thread,
                    // where a TV's system would deliver each step separately.
                    Activity activity = Robolectric.buildActivity(
                            Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
                    // Unlike a TV's, Robolectric's main looper runs posted work only when idled,
                    // so it is idled fifty times 100 ms apart, about five seconds of wall time.
                    for (int i = 0; i < 50; i++) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(100);
                    }
                    View root = activity.getWindow().getDecorView();
                    printTexts(root);
                    Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(picture));
                    File file = new File("target", name + ".png");
                    try (OutputStream out = new FileOutputStream(file)) {
                        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("picture: " + file.getAbsolutePath());
                    return;
                }
            }
            throw new IllegalArgumentException("no launcher entry " + name);
        } finally {
            StandIns.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
