/*
 * Runs the chosen launcher activity through setup, then plays the host's part by building and
 * starting each service it recorded. It ticks real time and the main looper together so that timer
 * threads can post their updates. Afterwards it prints the visible texts of the window, renders
 * the window into a bitmap saved as a PNG under target, and prints the warnings and errors
 * Robolectric logged.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would, with Robolectric as its host: the launcher activity through its
 * lifecycle, the services it starts, and the main looper while its timers tick. Then prints the
 * texts of the main screen and writes a PNG of it. Not one of the tests: see README, "Starting the app".
 * -Dlauncher=LanmeVex starts the paid activity instead of LanmeVexFree; -Dseconds=N ticks N seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-port-xhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String launcher = System.getProperty("launcher", "LanmeVexFree");
        // The launcher property is a simple class name in com.lanmevex; an unknown name fails here
        // with ClassNotFoundException.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.lanmevex." + launcher);
        Activity activity = Robolectric.buildActivity(type).setup().get();

        // The host's part: create the services the activity started.
        Intent started;
        // Loops until no started intent remains, so a service started while another service is
        // created or started is picked up as well.
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            Robolectric.buildService(service, started).create().startCommand(0, 1);
            System.out.println("service started: " + service.getName());
        }
        int seconds = Integer.getInteger("seconds", 5);
        // Four 250 ms rounds per second: the default of 5 seconds gives 20 rounds.
        for (int i = 0; i < seconds * 4; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("---- " + launcher + " main screen ----");
        print(root);
        System.out.println("----");

        // 800 by 1560 pixels is the configured 400 by 780 dp at xhdpi, which is 2 pixels per dp;
        // measure and layout must run before draw so the views have sizes.
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1560, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 1560);
        Bitmap bitmap = Bitmap.createBitmap(800, 1560, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + launcher + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only WARN and higher are printed; any level above WARN is labelled E/.
            if (item.type >= android.util.Log.WARN) {
                System.out.println("log " + (item.type == android.util.Log.WARN ? "W/" : "E/") + item.tag + ": " + item.msg
                        + (item.throwable != null ? " " + item.throwable : ""));
            }
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Depth-first order: a text view's text is printed before anything it holds.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
