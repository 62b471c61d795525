package server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The launcher's presses for list screens: "row:<text>" clicks the list row that shows the text, "type:<text>"
 * types into the screen's text field (both in a shown dialog first), "back" presses back; steps joined by ';' run
 * in turn, each followed by 1.5 s of the main looper; the texts shown after each step and a screen that a step starts are printed.
 */
final class Presses {
    private Presses() {
    }

    static boolean press(Activity a, String what) {
        if (!what.contains(";") && !what.matches("(row:|type:|back).*")) {
            return false;
        }
        for (String step : what.split(";")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View decor = (dialog != null && dialog.isShowing() ? dialog.getWindow() : a.getWindow()).getDecorView();
            if (step.startsWith("row:")) {
                row(decor, step.substring(4));
            } else if (step.startsWith("type:")) {
                ((EditText) find(decor, EditText.class, null)).setText(step.substring(5));
            } else if (step.equals("back")) {
                a.onBackPressed();
            } else {
                SdkSession.click(a, step);
            }
            for (int t = 0; t < 1500; t += 20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            StringBuilder shown = new StringBuilder();
            texts(a.getWindow().getDecorView(), shown);
            System.out.println("step " + step + ", shows:" + shown);
            Intent started = shadowOf(a).getNextStartedActivity();
            if (started != null) {
                System.out.println(SdkSession.started(started));
            }
        }
        return true;
    }

    /** The first shown view of the type (with a TextView child showing text, when text is given). */
    static View find(View v, Class<?> type, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(v) && (text == null || (v instanceof TextView && text.contentEquals(((TextView) v).getText())))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void texts(View v, StringBuilder out) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" | ").append(((TextView) v).getText());
        }
        for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static void row(View decor, String text) {
        ListView list = (ListView) find(decor, ListView.class, null);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), TextView.class, text) != null) {
                if (!list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0)) {
                    list.getChildAt(i).performClick();
                }
                return;
            }
        }
        throw new IllegalArgumentException("no row shows " + text);
    }
}
