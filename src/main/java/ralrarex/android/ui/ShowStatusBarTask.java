/*
 * Clears FLAG_FULLSCREEN from the current app's window so the status bar shows again, undoing
 * HideStatusBarTask.
 */
package ralrarex.android.ui;

import android.view.WindowManager;

/** Shows the status bar. */
public class ShowStatusBarTask implements Runnable
{
    public ShowStatusBarTask( Canvas canvas )
    {
    }

    public void run()
    {
        IApplication.getCurrentApp().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
    }
}
