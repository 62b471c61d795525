import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import host.SurfaceHost;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host here: starts an Activity (-Dscreen, default Main) with extras (-Dextras=k=v,k2=v2), prints what it
 * shows (logs, visible texts, target/screen.png) and, with -Dpress=tap|KEYCODE_NAME (Main: tap), what a press does.
 * Run: mvn -q test -Dtest=StartApp [-Dscreen=...] [-Dextras=...] [-Dpress=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static final String MAIN = "net.pelratra.android.pirate_ja.Main";

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String screen = System.getProperty("screen", MAIN);
        if (screen.startsWith("com.melvodor.")) server.SdkSession.launch(System.getProperty("user", "u1"));
        Activity a = open(screen, System.getProperty("extras", ""));
        run(a, 2500);
        for (int i = 0; i < 10 && screen.equals(MAIN) && SurfaceHost.frame == null; i++) run(a, 1000);
        show(a);
        String press = System.getProperty("press", screen.equals(MAIN) ? "tap" : "");
        if (!press.isEmpty()) {
            System.out.println("press: " + press);
            press(a, press);
            run(a, 3000);
            show(a);
        }
        System.out.println(a.isFinishing() ? "finished" : "still open");
    }

    /** Starts the Activity class named, with string extras "k=v,k2=v2", through onCreate/onStart/onResume. */
    public static Activity open(String name, String extras) throws Exception {
        Class<? extends Activity> c = Class.forName(name).asSubclass(Activity.class);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        for (String kv : extras.split(",")) {
            int e = kv.indexOf('=');
            if (e > 0) server.SdkSession.putExtra(i, c, kv.substring(0, e), kv.substring(e + 1));
        }
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Runs the main looper (and its clock) for up to ms, or until the activity finishes. */
    public static void run(Activity a, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !a.isFinishing(); t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap at the window's centre, a key press by KeyEvent name (e.g. KEYCODE_DPAD_CENTER), or click:<view id>. */
    public static void press(Activity a, String what) throws InterruptedException {
        if (server.SdkSession.click(a, what)) return;
        View d = a.getWindow().getDecorView();
        if (what.equals("tap")) {
            long t = SystemClock.uptimeMillis();
            float x = d.getWidth() / 2f, y = d.getHeight() / 2f;
            d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            d.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        } else {
            int code = KeyEvent.keyCodeFromString(what);
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            Thread.sleep(100);
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /** Prints every visible TextView's text and writes the window to target/screen.png. */
    public static void show(Activity a) throws Exception {
        View d = a.getWindow().getDecorView();
        texts(d);
        server.SdkSession.describe(d);
        if (d.getWidth() == 0) return;
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new android.graphics.Canvas(b));
        new File("target").mkdirs();
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screen: target/screen.png " + b.getWidth() + "x" + b.getHeight());
    }

    static void texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
    }
}
