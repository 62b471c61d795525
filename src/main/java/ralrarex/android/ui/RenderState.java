package ralrarex.android.ui;

import android.graphics.Paint;

/** The paint that every Graphics of the Canvas draws with. */
public class RenderState
{
    public final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );

    public RenderState()
    {
        paint.setTextSize( 20 );
    }
}
