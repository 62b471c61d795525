/*
 * Adds FLAG_FULLSCREEN to the current app's window, which hides the status bar while the flag
 * stays set.
 */
package ralrarex.android.ui;

import android.view.WindowManager;

/** Hides the status bar. */
public class HideStatusBarTask implements Runnable
{
    public HideStatusBarTask( Canvas canvas )
    {
    }

    public void run()
    {
        IApplication.getCurrentApp().getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
    }
}
