/*
 * Starts the app as its icon would and dumps the resulting screen: the launch intent is taken from
 * the package manager, its activity is built and idled, every visible non-empty text is printed
 * depth-first, and the drawn window is saved as a PNG.
 */
package io.github.belvanex.wwe12;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start: does the Android host's part, as a phone does from the app's icon. Starts the
 * manifest's launcher activity, prints the texts on the screen and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        Intent icon = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("io.github.belvanex.wwe12");
        // The activity class comes from the launch intent, so the test follows whatever the
        // manifest names as launcher.
        Class<? extends Activity> main = Class.forName(icon.getComponent().getClassName())
            .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, icon).setup().get();
        // Idling runs the work posted during start-up before the screen is read.
        shadowOf(getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The bitmap is sized from the laid-out window; the NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
            Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(shot));
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    static void print(View v) {
        // A hidden view is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
