/*
 * Draws on one Android canvas: fillRect and drawString both set the render state's paint to the
 * current color just before drawing, and both do nothing while released is set. setCanvas points
 * at a new canvas, makes drawing live again and clips it when given a rectangle.
 */
package ralrarex.android.ui;

import android.graphics.Rect;

/** Draws on a locked surface canvas with the render state's paint; nothing is drawn once released. */
public class Graphics
{
    private android.graphics.Canvas canvas;
    private RenderState renderState = new RenderState();
    private boolean released;
    private int color;

    public static int rgb( int r, int g, int b )
    {
        // Packs the components into opaque ARGB; each must be 0 to 255, so rgb(255, 128, 0) is
        // 0xffff8000.
        return 0xff000000 | ( r << 16 ) | ( g << 8 ) | b;
    }

    public Graphics( android.graphics.Canvas canvas )
    {
        setCanvas( canvas, null );
    }

    public void setCanvas( android.graphics.Canvas canvas, Rect clip )
    {
        this.canvas = canvas;
        released = false;
        if ( clip != null )
            canvas.clipRect( clip );
    }

    public android.graphics.Canvas getCanvas()
    {
        return canvas;
    }

    public void setReleased( boolean released )
    {
        this.released = released;
    }

    public void setRenderState( RenderState renderState )
    {
        this.renderState = renderState;
    }

    public void reset()
    {
        // Only the color goes back to opaque black; canvas, clip and render state stay.
        color = 0xff000000;
    }

    public void setColor( int color )
    {
        this.color = color;
    }

    public void fillRect( int x, int y, int w, int h )
    {
        if ( released )
            return;
        // The paint may be shared, so its color is set on each draw, not once in setColor.
        renderState.paint.setColor( color );
        canvas.drawRect( x, y, x + w, y + h, renderState.paint );
    }

    public void drawString( String text, int x, int y )
    {
        if ( released )
            return;
        renderState.paint.setColor( color );
        // y is the text's baseline, not its top.
        canvas.drawText( text, x, y, renderState.paint );
    }
}
