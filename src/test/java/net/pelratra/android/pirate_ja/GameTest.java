/*
 * Drives the game's Main activity under Robolectric, one scenario per test, and checks the engine
 * classes Canvas, FormManager, Persistent, SoundPlayer and Jingle through it. Each test calls
 * start first, which clears those classes' static singletons by reflection and waits for
 * SurfaceHost's first posted frame, so state from one test does not reach the next. The helpers
 * drive the game: key sends a down/up pair, until polls a condition while advancing the main
 * looper, and end presses select and waits for the activity to finish. Several tests call end
 * first and then call Canvas directly, so those checks run with the game loop stopped.
 */
package net.pelratra.android.pirate_ja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import data.Persistent;
import game.FormManager;
import host.SurfaceHost;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import ralrarex.android.surface.SurfaceManager;
import ralrarex.android.surface.TouchListener;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Jingle;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.TextTable;
import ralrarex.common.config.GlobalFlags;

/** The game's features, each from Main's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    /**
     * Holds the controller of the Main most recently built by start; stopGame and the rotation,
     * pause and resume steps act on it, so every test must call start before anything else.
     */
    static ActivityController<Main> controller;

    /** Starts Main afresh (the engine's singletons reset) and waits for the start form's first frame. */
    static Main start(boolean ads) throws Exception {
        // Each entry is a class name plus a static field, split at the last dot:
        // "game.FormManager.instance" gives class game.FormManager and field instance. The
        // error-log test nulls Persistent's singleton the same way when it reads its saved log
        // back.
        for (String f : new String[] {"ralrarex.android.ui.Canvas.instance", "ralrarex.android.ui.Canvas.sharedGraphics",
                "ralrarex.android.ui.SoundPlayer.instance", "game.FormManager.instance", "data.Persistent.instance"}) {
            int d = f.lastIndexOf('.');
            field(Class.forName(f.substring(0, d)), f.substring(d + 1)).set(null, null);
        }
        // The ad height left by an earlier run is put back to -1, so the ads test reads the value
        // measured in its own run (52).
        field(ralrarex.android.ad.AdMobView.class, "adHeight").set(null, -1);
        // Jingle.instances is static, so it is emptied before this test creates any jingle.
        Jingle.instances.clear();
        GlobalFlags.adsEnabled = ads;
        // Cleared so the wait below succeeds only once this activity's surface has posted a frame;
        // SurfaceHost sets frame in unlockCanvasAndPost.
        SurfaceHost.frame = null;
        // setup takes the new activity through create, start and resume.
        controller = Robolectric.buildActivity(Main.class).setup();
        until(() -> SurfaceHost.frame != null);
        return controller.get();
    }

    @After
    public void stopGame() {
        // A test that called end leaves a finishing activity and is skipped here; a test that left
        // the game running has its forms emptied.
        if (!controller.get().isFinishing()) FormManager.getInstance().clear();
    }

    static void until(BooleanSupplier c) throws InterruptedException {
        // Polls at most 1000 times; each round advances the paused main looper's clock by 10 ms,
        // running tasks that fall due, and sleeps 10 ms of real time so other threads can
        // progress. After about 10 s the assertion below fails the test instead of letting it
        // hang.
        for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(c.getAsBoolean());
    }

    static void key(Main m, int code) throws InterruptedException {
        // Down and up arrive 100 ms apart in real time, so the key stays held while other threads
        // run.
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Thread.sleep(100);
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The select key ends the start form; the game loop ends and the activity finishes. */
    static void end(Main m) throws Exception {
        key(m, KeyEvent.KEYCODE_DPAD_CENTER);
        until(m::isFinishing);
    }

    static Jingle jingle(String path, int type, int ms) throws Exception {
        // ShadowMediaPlayer needs media info registered for a data source before a MediaPlayer can
        // use it; this gives the clip a duration of ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        // The type argument is what SoundPlayer.setVolume and setMuted act on in the sound test
        // (type 0 muted, type 1 at 51).
        return new Jingle(path, type, 0);
    }

    static java.lang.reflect.Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only members declared in c itself, private ones included;
        // setAccessible lifts the access check for get and set.
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static float volume(Jingle j) throws Exception {
        // Reads the left volume the MediaPlayer shadow recorded for the jingle's private player;
        // tests compare it with level/255, e.g. 51/255 = 0.2.
        return ((ShadowMediaPlayer) org.robolectric.shadow.api.Shadow.extract(field(Jingle.class, "player").get(j))).getLeftVolume();
    }

    static AlertDialog dialog() throws Exception {
        // The dialog may show only after more looper turns, so this waits until the newest
        // AlertDialog is showing; an earlier, dismissed dialog does not count.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A form whose run throws at once, which pushes the game into its error handling; its class
     * name Failing appears in the saved error log.
     */
    static class Failing extends FormManager.Form {
        public void run() { throw new IllegalStateException("boom"); }
    }

    @Test
    public void startShowsArchiveTextsAndEndsOnSelect() throws Exception {
        Main m = start(false);
        Canvas c = Canvas.getInstance();
        // The game surface must be installed as the activity's content: the canvas's parent is the
        // first child of the content view.
        assertSame(c.getParent(), ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0));
        // Samples pixel (5, 200) of the first posted frame to check that the start form has really
        // been drawn.
        assertEquals(Graphics.rgb(0x46, 0x1c, 0x8e), SurfaceHost.frame.getPixel(5, 200));
        assertEquals("大海原へようこそ！\n決定キーかタップで出航", TextTable.getText(0, 1));
        assertEquals("メニュー", c.getSoftLabelL());
        assertEquals("決定", c.getSoftLabelR());
        assertEquals(1, FormManager.getInstance().size());
        end(m);
        // After select the forms are gone and the process has been killed, which ShadowProcess
        // records instead of ending the JVM.
        assertEquals(0, FormManager.getInstance().size());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void rotationKeepsTheGame() throws Exception {
        Main m = start(false);
        // The leading + keeps the current qualifiers and adds landscape.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same instance is required: Main must not be recreated by the rotation, and its
        // canvas must still be the content.
        assertSame(m, controller.get());
        assertSame(Canvas.getInstance().getParent(), ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0));
        end(m);
    }

    @Test
    public void errorShowsDialog() throws Exception {
        Main m = start(false);
        FormManager.getInstance().add(new Failing());
        AlertDialog d = dialog();
        assertEquals("エラーが発生しました。", shadowOf(d).getMessage().toString());
        // While the dialog is showing, nothing has been written to settings string 6, the error
        // log the next test reads.
        assertEquals("", Persistent.getInstance().settings.strings[6]);
        // Without keypad bit 0x800, OK on the error dialog finishes the activity.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(m::isFinishing);
    }

    @Test
    public void errorLogIsSavedAndBit0x800ShowsWrappedThrowable() throws Exception {
        // Writes the save file before start so Persistent loads it: eight ints of 3, then eight
        // UTF strings, all empty except string 6, which holds 1000 x's.
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), Persistent.SLOT)))) {
            for (int i = 0; i < 8; i++) o.writeInt(3);
            for (int i = 0; i < 8; i++) o.writeUTF(i == 6 ? "x".repeat(1000) : "");
        }
        Main m = start(false);
        Persistent p = Persistent.getInstance();
        // Keypad bit 0x800 changes what OK does after an error: instead of finishing, the game
        // opens a WrappedThrowable form, as checked below.
        Canvas.getInstance().setKeypadBits(0x800);
        FormManager.getInstance().add(new Failing());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String log = p.settings.strings[6];
        // The new entry is 56 characters, so 1000 old x's plus it make 1056; the log is capped at
        // 1024 with its end kept, which drops 32 leading x's.
        assertEquals(1024, log.length());
        // The entry is the exception's toString, then the names of the open forms, StartForm and
        // Failing, with the newest text at the end.
        assertTrue(log.endsWith("x" + "java.lang.IllegalStateException: boom:StartForm\nFailing\n"));
        // Guarded by size() so that polling while no form is open compares with "" instead of
        // asking for form 0.
        until(() -> "WrappedThrowable".equals(FormManager.getInstance().size() > 0 ? FormManager.getInstance().getName(0) : ""));
        until(() -> "OK".equals(Canvas.getInstance().getSoftLabelR()));
        assertFalse(m.isFinishing());
        end(m);
        // Persistent is rebuilt from scratch, so the log must have been saved to the file, not
        // only held in memory.
        field(Persistent.class, "instance").set(null, null);
        assertEquals(log, Persistent.getInstance().settings.strings[6]);
    }

    @Test
    public void jingleMutesMusicUntilCountedDown() throws Exception {
        Main m = start(false);
        Jingle music = jingle("music.ogg", 0, 60000), fanfare = jingle("fanfare.ogg", 1, 300);
        music.play();
        fanfare.play();
        // Making fanfare the current jingle silences the music at once, before any looper time
        // passes.
        Main.setJingle(fanfare);
        assertEquals(0f, volume(music), 0f);
        // Real sleep alone does not advance the looper, so fanfare is still current and
        // jingleCountdown still reads 20.
        Thread.sleep(300);
        assertSame(fanfare, Main.getJingle());
        assertEquals(20, Main.jingleCountdown);
        // until advances the looper, letting the fanfare reach state 3 and then the current jingle
        // be cleared.
        until(() -> fanfare.getState() == 3);
        until(() -> Main.getJingle() == null);
        // The music returns at 153/255 = 0.6.
        assertEquals(153 / 255f, volume(music), 1e-6);
        end(m);
    }

    @Test
    public void resumeRefreshesTheForm() throws Exception {
        Main m = start(false);
        // Cleared so that only a frame posted after the pause/resume cycle satisfies the wait.
        SurfaceHost.frame = null;
        controller.pause().resume();
        until(() -> SurfaceHost.frame != null);
        end(m);
    }

    @Test
    public void keys() throws Exception {
        Main m = start(false);
        end(m);
        Canvas c = Canvas.getInstance();
        List<String> seen = new ArrayList<>();
        // A SurfaceManager that only records calls replaces the canvas's own, giving the event
        // order asserted at the end.
        c.setSurfaceManager(new SurfaceManager() {
            public void keyPressed(int k) { seen.add("pressed " + k); }
            public void keyReleased(int k) { seen.add("released " + k); }
            public void keyDown(int code, KeyEvent e) { seen.add("down " + code); }
            public void keyUp(int code, KeyEvent e) { seen.add("up " + code); }
        });
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // DPAD_UP (key code 19) held down shows as bit 1 << 17, which keyPressed receives as 17.
        assertEquals(1 << 17, c.getKeypadState());
        c.updateKeyState();
        // consumeKeyState is true once for a bit that updateKeyState took in, then false, since
        // the first call used it up.
        assertTrue(c.consumeKeyState(1 << 17));
        assertFalse(c.consumeKeyState(1 << 17));
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(0, c.getKeypadState());
        c.setDisableKeyBits(1 << 3);
        key(m, KeyEvent.KEYCODE_3);
        key(m, KeyEvent.KEYCODE_Q);
        assertEquals(0, c.getKeypadState());
        // DPAD_UP gives raw down/up plus pressed/released; the 3 key (code 10) and Q (code 45)
        // reach only keyDown and keyUp and leave the keypad state at 0.
        assertEquals(List.of("down 19", "pressed 17", "up 19", "released 17", "down 10", "up 10", "down 45", "up 45"), seen);
    }

    @Test
    public void touchAndTrackball() throws Exception {
        Main m = start(false);
        List<Integer> seen = new ArrayList<>();
        // Records each event's action, with trackball actions offset by 100 to tell the two kinds
        // apart.
        Canvas.getInstance().getSurfaceManager().getTouchListeners().add(new TouchListener() {
            public void onTouch(MotionEvent e) { seen.add(e.getAction()); }
            public void onTrackball(MotionEvent e) { seen.add(100 + e.getAction()); }
        });
        View d = m.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        d.dispatchTrackballEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, 0, 0));
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 200, 0));
        // MOVE is 2, DOWN 0 and UP 1, so trackball then tap gives 102, 0, 1.
        assertEquals(List.of(102, 0, 1), seen);
        // The tap also ends the start form, so the activity finishes without end.
        until(m::isFinishing);
    }

    @Test
    public void volumeKeys() throws Exception {
        Main m = start(false);
        end(m);
        Jingle j = jingle("bgm.ogg", 0, 1000);
        AudioManager a = (AudioManager) m.getSystemService(Context.AUDIO_SERVICE);
        int max = a.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting one below max, two up presses must stop at max.
        a.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        key(m, KeyEvent.KEYCODE_VOLUME_UP);
        key(m, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(max, a.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(127 / 255f, volume(j), 1e-6);
        a.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // From 1, two down presses must end at 0, not below.
        key(m, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(m, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0, a.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void drawing() throws Exception {
        Main m = start(false);
        end(m);
        Canvas c = Canvas.getInstance();
        Graphics g = c.getGraphics();
        assertNull(c.lockGraphics(null));
        g.setColor(Color.RED);
        g.fillRect(0, 0, 10, 10);
        // flushGraphics posts the drawing; SurfaceHost copies the bitmap into frame, so pixel (5,
        // 5) reads red.
        c.flushGraphics();
        assertEquals(Color.RED, SurfaceHost.frame.getPixel(5, 5));
        g.setColor(Color.GREEN);
        g.fillRect(0, 0, 10, 10);
        assertSame(g, c.lockGraphics(null));
        c.releaseGraphics(g);
        // Still red after the green fill, so releasing the locked Graphics must not post a new
        // frame.
        assertEquals(Color.RED, SurfaceHost.frame.getPixel(5, 5));
        c.surfaceDestroyed(c.getHolder());
        // After the surface is destroyed, the canvas hands out no Graphics.
        assertNull(c.getGraphics());
    }

    @Test
    public void textInput() throws Exception {
        Main m = start(false);
        String[] got = new String[2];
        FormManager.getInstance().add(new FormManager.Form() {
            public void run() {
                got[0] = Canvas.getInstance().showInputDialog("船長", 8, 0);
                got[1] = Canvas.getInstance().showInputDialog("船長", 8, 0);
                FormManager.getInstance().open(FormManager.CLOSE);
            }
        });
        // Cancel gives back the text passed in, as the array check below expects.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(() -> got[0] != null);
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText("黒ひげ");
        // OK returns the text typed into the dialog's EditText.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> got[1] != null);
        assertArrayEquals(new String[] {"船長", "黒ひげ"}, got);
        end(m);
    }

    @Test
    public void statusBar() throws Exception {
        Main m = start(false);
        Canvas c = Canvas.getInstance();
        c.setStatusBarVisible(false);
        // The window flag may change only after looper turns, hence until.
        until(() -> (m.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(c.isFullScreen());
        assertEquals(m.getHeight(), c.getHeight2());
        c.setStatusBarVisible(true);
        until(() -> (m.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
        assertFalse(c.isFullScreen());
        // getHeight2 is Main's whole height when full screen, and that height less the status bar
        // height when the bar shows.
        assertEquals(m.getHeight() - c.getStatusBarHeight(), c.getHeight2());
        assertTrue(c.isStatusBarHeightKnown());
        assertEquals(0, c.getStatusBarPosition());
        end(m);
    }

    @Test
    public void ads() throws Exception {
        Main m = start(true);
        Canvas c = Canvas.getInstance();
        // Even with ads enabled, no ad view exists right after start; one appears after 2 s of
        // looper time.
        assertNull(c.getAdMobView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        ralrarex.android.ad.AdMobView ad = c.getAdMobView();
        assertTrue(ad.isRequested());
        assertSame(c.getParent(), ad.getParent());
        assertTrue(ad.adView.isAttachedToWindow() && ad.adView.getWidth() > 0 && ad.adView.getHeight() > 0);
        assertEquals(52, ralrarex.android.ad.AdMobView.getAdHeight());
        Thread.sleep(100);
        assertFalse(ad.isRefreshDue());
        // the ad was loaded 25 s ago
        java.lang.reflect.Field loaded = ad.getClass().getDeclaredField("lastLoadTime");
        loaded.setAccessible(true);
        loaded.setLong(ad, loaded.getLong(ad) - 25000);
        assertTrue(ad.isRefreshDue());
        // Calling onMeasure directly makes the view recheck orientation: visible in portrait,
        // invisible once the qualifiers say landscape.
        ad.onMeasure(0, 0);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // Without a leading +, "land" replaces the qualifiers instead of adding to them.
        RuntimeEnvironment.setQualifiers("land");
        ad.onMeasure(0, 0);
        assertEquals(View.INVISIBLE, ad.getVisibility());
        GlobalFlags.adsEnabled = false;
        // With ads switched off, the first update reports a change and the second none; afterwards
        // the view leaves the canvas's parent.
        assertTrue(c.updateAdMobView());
        assertFalse(c.updateAdMobView());
        until(() -> c.getAdMobView() == null && ad.getParent() == null);
        end(m);
    }

    @Test
    public void openUrl() throws Exception {
        Main m = start(false);
        end(m);
        assertTrue(Canvas.openUrl("market://details?id=x"));
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=x", i.getDataString());
        // FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is started from a
        // non-activity context, and openUrl here runs after the game has ended.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(Canvas.openUrl(null));
    }

    @Test
    public void sound() throws Exception {
        Main m = start(false);
        SoundPlayer s = SoundPlayer.getInstance();
        Jingle[] j = new Jingle[5];
        // Types alternate 0, 1, 0, 1, 0, so j[0], j[2] and j[4] are type 0.
        for (int i = 0; i < 5; i++) j[i] = jingle("s" + i + ".ogg", i % 2, 60000);
        s.setVolume(1, 51);
        s.setMuted(0, true);
        assertEquals(0f, volume(j[0]), 0f);
        assertEquals(51 / 255f, volume(j[1]), 1e-6);
        for (Jingle x : j) x.play();
        // the four channels are taken: the fifth takes over the first of the same priority
        assertEquals(2, j[4].getState());
        assertEquals(0, j[0].getState());
        controller.pause();
        for (Jingle x : j) assertEquals(0, x.getState());
        controller.resume();
        // Resume brings every jingle to state 2, including j[0], which had been displaced before
        // the pause.
        for (Jingle x : j) assertEquals(2, x.getState());
        end(m);
    }

    @Test
    public void softLabels() throws Exception {
        Main m = start(false);
        end(m);
        Canvas c = Canvas.getInstance();
        c.setSoftLabels("戻る", "次へ");
        assertEquals("メニュー", c.getSoftLabelL());
        // setSoftLabels only stages the labels; the getters return the old ones until
        // updateSoftLabels.
        c.updateSoftLabels();
        assertEquals("戻る", c.getSoftLabelL());
        assertEquals("次へ", c.getSoftLabelR());
    }
}
