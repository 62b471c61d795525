/*
 * Feeds raw keypad bits into the shared Canvas and reads its key state after each updateKeyState
 * tick. The state mixes held bits, bits that lasted only one tick, and a per-key hold history. The
 * second test adds a form to the running game loop that throws on its first pass. It then waits on
 * that loop and checks that the exception raised no alert dialog.
 */
package net.pelratra.android.pirate_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.FormManager;
import host.SurfaceHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.TaskException;

/** The rules the game rests on: key edges, one-tick keys and the hold history; a TaskException only ends a pass. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRulesTest {
    @After
    public void stopGame() { new GameTest().stopGame(); }

    @Test
    public void keyEdgesOneTickKeysAndHoldHistory() throws Exception {
        GameTest.end(GameTest.start(false));
        Canvas c = Canvas.getInstance();
        c.resetKeyState();
        c.setKeypadBits(0b0101);
        c.updateKeyState();
        c.clearKeypadBits(0b0001);
        c.setKeypadBits(0b0010);
        c.updateKeyState();
        // Neither 0001, released, nor 0100, held since the last tick, is newly pressed, so
        // consuming 0101 is false; 0010 is new on this tick and consumes as true.
        assertFalse(c.consumeKeyState(0b0101));
        assertTrue(c.consumeKeyState(0b0010));
        c.pressKey(0b1000);
        c.setKeypadBits(0x200000);
        c.setKeypadBits(0x1000);
        c.clearKeypadBits(0x1000);
        // setKeypadBits(-1) adds no bits, as the next assertion shows.
        c.setKeypadBits(-1);
        c.updateKeyState();
        // This tick's state holds 0110 still held, 1000 from pressKey, 0x1000 pressed and released
        // between ticks, and 0x200000.
        assertEquals(0b1110 | 0x201000, c.getKeyState());
        c.updateKeyState();
        // One tick later only the held 0110 remains: the pressKey bit, 0x1000 and 0x200000, though
        // never cleared, each last one tick.
        assertEquals(0b0110, c.getKeyState());
        c.resetKeyState();
        c.setKeypadBits(1);
        c.updateKeyState();
        // With bit 1 held, wasKeyHeld(1, 3) is true on the first tick, false on the second and
        // true again on the fourth.
        assertTrue(c.wasKeyHeld(1, 3));
        c.updateKeyState();
        assertFalse(c.wasKeyHeld(1, 3));
        c.updateKeyState();
        c.updateKeyState();
        assertTrue(c.wasKeyHeld(1, 3));
        assertFalse(c.isKeyPressedWithin(1));
        c.setKeypadBits(2);
        for (int i = 0; i < 3; i++) c.updateKeyState();
        // Once bit 2 is pressed as well, three ticks later wasKeyHeld(1, 3) reads false.
        assertFalse(c.wasKeyHeld(1, 3));
    }

    @Test
    public void taskExceptionEndsOnlyThePass() throws Exception {
        Main m = GameTest.start(false);
        int[] passes = {0};
        FormManager.getInstance().add(new FormManager.Form() {
            public void run() {
                // The first pass throws; the second closes the form.
                if (passes[0]++ == 0) throw new TaskException();
                FormManager.getInstance().open(FormManager.CLOSE);
            }
        });
        // Two passes and a form count back at 1 show that the loop kept running after the
        // exception.
        GameTest.until(() -> passes[0] == 2 && FormManager.getInstance().size() == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        GameTest.end(m);
    }
}
