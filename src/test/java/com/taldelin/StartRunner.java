package com.taldelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldelin.server.BackendServer;
import com.taldelin.tablet.HomeActivity;
import com.taldelin.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program under Robolectric, its host here: starts the backend's stand-in, builds the
 * launcher and the screen it opens on top of itself, prints the text each shows and writes PNGs of
 * them to target/home.png and target/screen.png.
 * Run with: mvn -q test -Dtest=StartRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartRunner {

    @Test
    public void start() throws Exception {
        // The server is set before any activity is built, since the launcher talks to it while
        // starting.
        PrefsUtils.putStrings(HBOApplication.getInstance(), new String[] {"config_server"}, new String[] {BackendServer.start()});
        // what a device gives the app: its device id, and where the app's native libraries are installed
        Settings.Secure.putString(HBOApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1c07a93b2d4f86");
        // A relative path, resolved against the working directory of the test run.
        HBOApplication.getInstance().getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Runs work posted during start-up, so the capture below shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        show("home screen", controller.get(), System.getProperty("home.png", "target/home.png"));
        // the home screen opens its default choice on top of itself: show that screen once its posters are in
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        if (next != null) {
            // The activity is built from the recorded intent itself, so its extras reach it.
            Activity front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // 40 rounds of 50 ms give about 2 s for posters to arrive, with the looper idled each
            // round so their callbacks run.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            show(front.getClass().getSimpleName(), front, System.getProperty("screen.png", "target/screen.png"));
        }
        // Not reached if anything above throws.
        BackendServer.stop();
    }

    /**
     * The system properties home.png and screen.png override the output paths.
     */
    private static void show(String name, Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("---- " + name + " ----");
        printText(root);
        writePng(root, png);
    }

    /** Prints the text of every visible TextView below a view, in layout order. */
    public static void printText(View view) {
        // An invisible or gone view is skipped together with everything below it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }

    /** Draws a view into a bitmap and writes it as a PNG file. */
    public static void writePng(View view, String path) throws Exception {
        // createBitmap throws on a zero width or height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The parent directory of path must already exist.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + path);
    }
}
