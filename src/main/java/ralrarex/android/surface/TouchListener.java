package ralrarex.android.surface;

import android.view.MotionEvent;

/** Receives the Canvas's touch and trackball events. */
public interface TouchListener
{
    void onTouch( MotionEvent event );

    void onTrackball( MotionEvent event );
}
