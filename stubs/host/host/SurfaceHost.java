// Host stand-in for the device's surface (a SurfaceView's canvas), used by the launcher and the tests.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Host stand-in for the device's surface: a SurfaceView gets a bitmap to draw on, created when attached. */
@Implements(SurfaceView.class)
public class SurfaceHost extends ShadowSurfaceView {
    /** The last frame any surface posted. */
    public static volatile Bitmap frame;
    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() { return holder; }

    @Implementation
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, holder.bitmap.getWidth(), holder.bitmap.getHeight());
    }

    /** The device shows the surface in the view's place: a window drawn to a bitmap shows the last frame there. */
    @Implementation
    protected void dispatchDraw(Canvas c) { c.drawBitmap(holder.bitmap, 0, 0, null); }

    public static class Holder extends FakeSurfaceHolder {
        final Bitmap bitmap;
        Holder() {
            android.util.DisplayMetrics m = android.content.res.Resources.getSystem().getDisplayMetrics();
            bitmap = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        }
        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(android.graphics.Rect r) { return new Canvas(bitmap); }
        @Override public void unlockCanvasAndPost(Canvas c) { frame = bitmap.copy(Bitmap.Config.ARGB_8888, false); }
    }
}
