/*
 * A single SurfaceView serves as the app's drawing surface and collects its input. Key events
 * become bits in keypadState through mapKeyCode. Once per tick, updateKeyState merges them with
 * queued presses, derives the newly pressed edge and records the tick in a 60-entry ring that
 * wasKeyHeld reads. For drawing, lockGraphics locks the surface into one shared Graphics, and
 * releaseGraphics or flushGraphics unlocks and posts it. Status bar and ad changes are posted to
 * the application handler as tasks. The surface callbacks toggle surfaceReady, which gates both
 * locking and touch dispatch.
 */
package ralrarex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.Vector;

import ralrarex.common.config.GlobalFlags;
import ralrarex.android.form.BaseFormManager;
import ralrarex.android.ad.AdMobView;
import ralrarex.android.surface.SurfaceManager;
import ralrarex.android.surface.TouchListener;

public class Canvas extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Lazily created singleton; the constructor is private, so getOrCreate is the only way to make
	 * one.
	 */
	protected static Canvas instance = null;

	/**
	 * Non-null exactly while a surface canvas is locked through lockGraphics; releaseGraphics sets
	 * it back to null.
	 */
	protected Graphics graphics;
	/**
	 * One Graphics object reused for every lock and re-pointed at each newly locked canvas.
	 */
	private static Graphics sharedGraphics;

	protected boolean surfaceReady;

	/**
	 * Static scratch rectangle that the status bar and height calculations overwrite on every
	 * call.
	 */
	private static Rect tmpRect = new Rect();
	
	private static DisplayMetrics displayMetrics = new DisplayMetrics();

	/**
	 * Bits that turned on at the last updateKeyState and have not yet been taken by
	 * consumeKeyState.
	 */
	protected int keyPressedEdge;
	protected int keyState;

	/**
	 * Presses queued by setKeypadBits and pressKey; they are folded into the next tick only and
	 * then cleared.
	 */
	protected int pendingKeypadBits;
	/**
	 * Live key bits: set on key down and cleared on key up or by clearKeypadBits.
	 */
	protected int keypadState;

	/**
	 * Slot that the next updateKeyState writes; the newest entry sits at ringIndex-1, wrapped
	 * around the ring.
	 */
	protected int ringIndex;

	protected int[] keyHistory;

	protected int repeatInterval;

	protected int doubleInterval;

	/**
	 * Wall-clock milliseconds modulo 40 at the last touch, so always in 0..39.
	 */
	protected int eventTick;

	/**
	 * Set when a status bar change is requested and cleared by the next surfaceChanged.
	 */
	protected boolean resizePending;

	protected boolean fullScreen;

	/**
	 * -1 means unknown; the value is cached once getStatusBarHeight finds a positive height.
	 */
	protected int statusBarHeight;
	protected int statusBarPosition;

	protected int backColor;

	protected SurfaceManager surfaceManager;

	/**
	 * A mapped key whose bit (1 << index) is set here is ignored by onKeyDown and onKeyUp;
	 * setKeypadBits and pressKey do not check it.
	 */
	protected int disableKeyBits;

	/**
	 * Labels requested by setSoftLabels; softLabelsShown holds what updateSoftLabels last copied
	 * across.
	 */
	protected String[] softLabels;

	protected String[] softLabelsShown;

	/**
	 * An empty rectangle, used to lock and post in flushGraphics when nothing is locked.
	 */
	private static Rect dirtyRect = new Rect( 0, 0, 0, 0 );

	protected boolean linearFilter;
	
    protected LinearLayout leftSoftLayout, rightSoftLayout;
    protected PopupWindow popupWindow;
    protected RelativeLayout rootLayout;
    
	protected AdMobView adMobView;
	/**
	 * While true, updateAdMobView posts nothing, so only one show or hide task is queued at a
	 * time.
	 */
	boolean adPending = false;
	
	public static Canvas getInstance()
	{
		return getOrCreate( true );
	}
	
	/**
	 * With create false this never constructs and may return null.
	 */
	public static Canvas getOrCreate( boolean create )
	{
		if ( instance == null && create )
			instance = new Canvas();
			
		return instance;
	}
	
	public static boolean openUrl( String url )
	{
		boolean ret = false;
		
		try
		{
			IApplication currentApp = IApplication.getCurrentApp();
			
            // Puts the audio session into state 4 before leaving for another activity.
            AudioSession session = AudioSession.getInstance();

            if ( session != null )
            	session.setState( 4 );
            
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );

            if ( url.startsWith( "market://" ) )
            	intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

            currentApp.startActivity( intent );   

            ret = true;
		}
		catch ( Exception e )
		{
		}
		
		// True only when startActivity returned without throwing; any exception along the way
		// yields false.
		return ret;
	}
	
	public static void setDefaultTitle( String string )
	{		
	}
	
	public static void setAdsEnabled( boolean enabled )
	{		
	}
	
	public static void setSoundEnabled( boolean enabled )
	{		
	}
	
	private Canvas()
	{
		// Uses the application context, not an activity, as the view's context.
		super( IApplication.getCurrentApp().getApplicationContext());
		
		graphics = null;

		statusBarHeight = -1;
		statusBarPosition = -1;
		softLabels = new String[] { "", "" };
		softLabelsShown = new String[] { "", "" };

		keyHistory = new int[60];

		repeatInterval = 10;
		doubleInterval = 4;
		linearFilter = true;

		SurfaceHolder surfaceholder = getHolder();
		setKeepScreenOn( true );
		// The callback drives surfaceReady through surfaceCreated and surfaceDestroyed; focus is
		// requested so this view receives key events.
		surfaceholder.addCallback( this );
		setFocusable( true );
		setFocusableInTouchMode( true );
		requestFocus();
		
		// Must run in the constructor, because lockGraphics applies renderState to every Graphics
		// it hands out.
		init();
	}
	
	private void init()
	{
		renderState = new RenderState();
	}

    EditText inputField;
    boolean inputPending;

    String inputResult;
    
	/**
	 * Blocks the calling thread, yielding through IApplication.sleep(0), until inputPending turns
	 * false; inputResult starts as the given text. If the handler runs on the calling thread, the
	 * posted task cannot run while this loop spins.
	 */
	public String showInputDialog( String text, int maxSize, int constraint )
	{
		IApplication currentApp = IApplication.getCurrentApp();
        
        inputResult = text;
        inputPending = true;

        currentApp.handler.post( new InputDialogTask( this ) );

        while ( inputPending )
        {
            IApplication.sleep( 0 );
        }

        inputField = null;

        return inputResult;
	}
	
	public Graphics getGraphics()
	{
		return lockGraphics( graphics );
	}
	
	/**
	 * With g null, locks the surface and returns the shared Graphics. It returns null when a lock
	 * is already held, the surface is not ready, or no canvas is available. A non-null g is only
	 * reset and given the render state, with no locking. Release with the same object, since
	 * releaseGraphics ignores any other.
	 */
	public Graphics lockGraphics( Graphics g )
	{
		if ( g == null )
		{
			// the surface is already locked
			if ( graphics != null )
				return null;

			if ( !surfaceReady)
				return null;

			SurfaceHolder surfaceholder = getHolder();
			if ( surfaceholder == null )
				return null;
			android.graphics.Canvas canvas = surfaceholder.lockCanvas();
			if ( canvas == null )
				return null;

			if ( sharedGraphics == null )
				sharedGraphics = new Graphics( canvas );
			
			graphics = sharedGraphics;
			graphics.setCanvas( canvas, null );
			
			g = graphics;
		}
		
		g.reset();
		g.setRenderState( renderState );
		
		return g;
	}
	
	public void setSoftLabels( String l1, String l2 )
	{
		softLabels[ 0 ] = l1;
		softLabels[ 1 ] = l2;
	}
	
	public boolean isKeyPressed( int keys )
	{
		return ( keyState & keys ) != 0;
	}
	
	public boolean wasKeyHeld( int keys, int frames )
	{
		// true if the keys were pressed this tick and either were not pressed the
		// tick before, or have been held alone for "frames" earlier ticks.
		
		boolean ret = false;
		
		// Example with frames 3: the newest and previous entries must contain the keys, and the
		// entries three and four ticks back must contain those keys and nothing else. If the
		// previous entry lacks the keys, the result is true at once as a fresh press. Keep frames
		// at most 59, because larger values can index below zero when ringIndex is 0.
		if ( ( keyHistory[ ( ringIndex + keyHistory.length - 1 ) % keyHistory.length ] & keys ) != 0 )
		{
			if ( ( keyHistory[ ( ringIndex + keyHistory.length - 2 ) % keyHistory.length ] & keys ) != 0 )
			{
				for ( int i1 = 1; i1 < frames; ++i1 )
				{
					int kh = keyHistory[ ( ringIndex + keyHistory.length - 2 - i1 ) % keyHistory.length ];
					int khi = kh & keys;
					
					// kh - khi is nonzero when any other key was down in that tick.
					if ( kh - khi != 0 || khi == 0 )
						return false;
				}

				return true;
			}
			
			ret = true;
		}

		return ret;
	}
	
	public void flushGraphics()
	{
		if ( graphics != null )
			releaseGraphics();
		else
		{
			SurfaceHolder surfaceholder = getHolder();
			if ( surfaceholder == null )
				return;
			
			// Nothing is drawn, so this just posts the surface's existing contents.
			android.graphics.Canvas canvas = surfaceholder.lockCanvas( dirtyRect );
			if ( canvas == null )
				return;
			
			surfaceholder.unlockCanvasAndPost( canvas );
		}
	}
	
	public void releaseGraphics( Graphics g )
	{
		try
		{
			if ( g != graphics )
				return;
			if ( graphics != null )
			{
				getHolder().unlockCanvasAndPost( graphics.getCanvas() );
				// Marks the Graphics as released before dropping the reference, because the same
				// object is reused by the next lock.
				graphics.setReleased( true );
				graphics = null;
			}
		}
		catch ( Exception exception )
		{
			// A failed post (the surface already gone) still ends the lock.
			graphics = null;
		}
	}
	
	/**
	 * Example: edge 0b101 with keys 0b001 returns true and leaves 0b100, so a second call returns
	 * false until the next updateKeyState.
	 */
	public boolean consumeKeyState( int keys )
	{
		int pressed = keyPressedEdge;
		
		keyPressedEdge = pressed & ~keys; // consume pressed keys
		
		return ( pressed & keys ) != 0;
	}
	
	public void releaseGraphics()
	{
		releaseGraphics( graphics );
	}
	
	public boolean isKeyPressedWithin( int keys )
	{
		return wasKeyHeld( keys, repeatInterval );
	}
	
	public void updateSoftLabels()
	{
		// A requested label is copied to the shown slot only when it differs from what is shown
		// now.
		if ( !getSoftLabelL().equals( softLabels[0] ) )
			softLabelsShown[0] = softLabels[0];
		if ( !getSoftLabelR().equals( softLabels[1] ) )
			softLabelsShown[1] = softLabels[1];
	}
	
	public void setKeypadBits( int keys )
	{
		// Here keys is a bit mask; -1, the unmapped value from mapKeyCode, is ignored.
		if ( keys == -1 )
			return;
		
		pendingKeypadBits |= keys;
		keypadState |= keys;
		
		if ( surfaceManager != null )
			surfaceManager.keyPressed( keys );
	}
	
	public void setStatusBarVisible( boolean show )
	{
		// Skipped when the position is 2. The flags are set before posting, so getHeight2 already
		// uses the new fullScreen value before the task runs.
		if ( getInstance().getStatusBarPosition() != 2 )
		{
			resizePending = true;
			fullScreen    = !show;
			
    		IApplication currentApp = IApplication.getCurrentApp();
			
			Handler handler = currentApp.getHandler();
			if ( show )
				handler.post( new ShowStatusBarTask( this ) );
			else
				handler.post( new HideStatusBarTask( this ) );
		}
	}
	
	public void updateKeyState()
	{
		// update current key state
		
		int newKeys = getKeypadState() | pendingKeypadBits;
		pendingKeypadBits = 0;
		
		keyPressedEdge = newKeys & ~keyState;
		keyState = newKeys;
		
		// keys mapped to bits 21 and 22 only last one tick
		
		keypadState &= ~0x200000;
		// Key repeats are ignored in onKeyDown, so a soft key that is held shows as down for one
		// tick and then stays off until it is pressed again.
		keypadState &= ~0x400000;
				
		// Written after keyState, so the newest history entry always equals keyState.
		keyHistory[ ringIndex ] = newKeys;
		ringIndex = ( ringIndex + 1 ) % keyHistory.length;
	}
	
	public void clearKeypadBits( int keys )
	{
		if ( keys == -1 )
			return;
		
		// Queued bits in pendingKeypadBits are untouched, so an injected press still shows on the
		// next tick.
		keypadState &= ~keys;
		
		if ( surfaceManager != null )
			surfaceManager.keyReleased( keys );
	}
	
	public void resetKeyState()
	{
		for ( int i = 0; i < keyHistory.length; ++i )
			keyHistory[ i ] = 0;
		
		ringIndex = 0;

		keyPressedEdge = 0;
		keyState = 0;
		pendingKeypadBits = 0;
		keypadState = 0;
	}
	
	public void pressKey( int keys )
	{
		if ( keys == -1 )
			return;
		
		// A tap: the bits appear for exactly the next tick and keypadState is not touched, while
		// the surface manager gets the press and the release at once.
		pendingKeypadBits |= keys;

		if ( surfaceManager != null )
		{
			surfaceManager.keyPressed( keys );
			surfaceManager.keyReleased( keys );
		}
	}
	
	// maps an Android key code to a keypad bit index, -1 if unmapped
	protected int mapKeyCode( int code )
	{
		// Returns a bit index, not a mask; callers shift it as 1 << index.
		switch ( code )
		{
			case KeyEvent.KEYCODE_SOFT_LEFT:
			case KeyEvent.KEYCODE_A:
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			
				return 21;

			case KeyEvent.KEYCODE_SOFT_RIGHT:
			case KeyEvent.KEYCODE_S:
			case KeyEvent.KEYCODE_X:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:

				return 22;

			case KeyEvent.KEYCODE_0:  return 0;
			case KeyEvent.KEYCODE_1:  return 1;
			case KeyEvent.KEYCODE_2:  return 2;
			case KeyEvent.KEYCODE_3:  return 3;
			case KeyEvent.KEYCODE_4:  return 4;
			case KeyEvent.KEYCODE_5:  return 5;
			case KeyEvent.KEYCODE_6:  return 6;
			case KeyEvent.KEYCODE_7:  return 7;
			case KeyEvent.KEYCODE_8:  return 8;
			case KeyEvent.KEYCODE_9:  return 9;
			case KeyEvent.KEYCODE_STAR:  return 10;
			case KeyEvent.KEYCODE_POUND:  return 11;

			case KeyEvent.KEYCODE_DPAD_UP:
				return 17;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				return 19;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				return 16;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return 18;

			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_Z:
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_ENTER:
				
				return 20;

			default:
				break;
		}
		
		return -1;
	}
	
	public int getHeight2()
	{
		IApplication currentApp = IApplication.getCurrentApp();
		int ret;

        // Example: app height 800 with a 24-pixel status bar gives 776, or 800 when full screen.
        if ( fullScreen )
            ret = currentApp.getHeight();
        else
            ret = ( currentApp.getHeight() - getStatusBarHeight() );
        
        // On devices matched by this product, brand and model check, the part of the screen below
        // the visible frame is subtracted too. For example, 1024 - 984 removes another 40 pixels.
        if (Build.PRODUCT.contains( "Kindle Fire" ) || 
        	( Build.BRAND.contains("Amazon") && Build.MODEL.startsWith( "KF" ) ) )
        {
    		View v = currentApp.getWindow().getDecorView();
    		v.getWindowVisibleDisplayFrame( tmpRect );
    		
    		WindowManager wm = (WindowManager) currentApp.getSystemService( IApplication.WINDOW_SERVICE );
    		Display display = wm.getDefaultDisplay();
    		display.getMetrics( displayMetrics );

    		ret -= (displayMetrics.heightPixels - tmpRect.bottom);
        }

        return ret;
	}
	
	public int getKeyDoubleInterval()
	{
		return doubleInterval;
	}
	
	public int getKeyRepeatInterval()
	{
		return repeatInterval;
	}
	
	public int getKeyState()
	{
		return keyState;
	}

	public int getKeypadState()
	{
		return keypadState;
	}

	public String getSoftLabelL()
	{
		return softLabelsShown[0];
	}
	
	public String getSoftLabelR()
	{
		return softLabelsShown[1];
	}
	
	public int getStatusBarHeight()
	{
		if ( isStatusBarHeightKnown() )
			return statusBarHeight;

		IApplication currentApp = IApplication.getCurrentApp();
		
		// A positive system bar height wins; otherwise the height is worked out from the window's
		// visible frame.
		int height = currentApp.getSystemBarHeight();
		if ( height > 0 )
			statusBarHeight = height;
		else
		{
			View v = currentApp.getWindow().getDecorView();
			v.getWindowVisibleDisplayFrame( tmpRect );
			
			WindowManager wm = (WindowManager) currentApp.getSystemService( IApplication.WINDOW_SERVICE );
			Display display = wm.getDefaultDisplay();
			display.getMetrics( displayMetrics );
			
			if ( tmpRect.top < tmpRect.bottom )
			{
				// A frame with a non-zero top means the bar sits above it. Otherwise the bar is
				// below, for example heightPixels 1048 with bottom 1000 gives 48.
				if (tmpRect.top != 0)
					statusBarHeight = tmpRect.top;
				else
					statusBarHeight = displayMetrics.heightPixels - tmpRect.bottom;		
				
				return statusBarHeight;
			}
			else
			{
				// An empty frame returns 0 without caching, so the next call measures again.
				return 0;
			}
		}

		return statusBarHeight;
	}
	
	/**
	 * Recomputed on every call and only ever 0 or 2. It is 2 when the system bar height is
	 * positive or the visible frame stops short of the screen bottom, and 0 when the frame reaches
	 * it.
	 */
	public int getStatusBarPosition()
	{
		IApplication currentApp = IApplication.getCurrentApp();
		
		int height = currentApp.getSystemBarHeight();
		if ( height > 0 )
			statusBarPosition = 2;
		else
		{
			View v = currentApp.getWindow().getDecorView();
			v.getWindowVisibleDisplayFrame( tmpRect );

			WindowManager wm = (WindowManager) currentApp.getSystemService( IApplication.WINDOW_SERVICE );
			Display display = wm.getDefaultDisplay();
			display.getMetrics( displayMetrics );

			int n = 2;

			if ( tmpRect.top > 0 )
				n = 2;
			if ( tmpRect.bottom >= displayMetrics.heightPixels )
				n = 0;
			
			if ( n != -1 )
				statusBarPosition = n;
		}

		return statusBarPosition != -1 ? statusBarPosition : 0;
	}
	
	public SurfaceManager getSurfaceManager()
	{
		return surfaceManager;
	}
	
	public int getWidth2()
	{
		return IApplication.getCurrentApp().getWidth();
	}

	public boolean isStatusBarHeightKnown()
	{
		return statusBarHeight != -1;
	}
	
	public boolean isLinearFilterEnabled()
	{
		return linearFilter;
	}
	
	public boolean isStatusBarPositionKnown()
	{
		return statusBarPosition != -1;
	}
	
	public boolean updateAdMobView()
	{
		if ( adPending )
			return false;

		boolean ret = false;
		
		IApplication currentApp = IApplication.getCurrentApp();
    	// Showing is delayed by 2000 ms, while hiding is posted at once. The method returns true
    	// only when it posted a task.
    	if ( GlobalFlags.adsEnabled && adMobView == null )
    	{
    		adPending = true;
    		currentApp.handler.postDelayed( new ShowAdTask( this ), 2000 );
    		
    		ret = true;
    	}
    	else if ( !GlobalFlags.adsEnabled && adMobView != null )
    	{
    		adPending = true;
    		currentApp.handler.post( new HideAdTask( this ) );
    		
    		ret = true;
    	}
		
		return ret;
	}
	
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent keyEvent )
    {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
        	SoundPlayer.getInstance().applySettings();
        }

        if (surfaceManager != null)
        	surfaceManager.keyDown(keyCode, keyEvent);

        // The surface manager sees every event, including repeats; only the first press of a key
        // sets its bit.
        if ( keyEvent.getRepeatCount() == 0)
        {
        	int k = mapKeyCode( keyCode );
            if ( k != -1 && ( disableKeyBits & 1 << k ) == 0 )
            {
                keypadState |= 1 << k;

                if ( surfaceManager != null )
                	surfaceManager.keyPressed( k );
            }	
        }

        // Returning true consumes every key, volume keys included.
        return true;
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent keyEvent )
    {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
        	IApplication currentApp = IApplication.getCurrentApp();

			AudioManager audio = (AudioManager)currentApp.getSystemService(Context.AUDIO_SERVICE);

			int streamMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int streamVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

			// The volume is stepped here by hand: one step per release of the music stream,
			// clamped to 0..max, with the system volume UI shown.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			{
				if (streamVolume > 0)
					streamVolume--;
			}
			else
			{
				if (streamVolume < streamMaxVolume)
					streamVolume++;
			}

			audio.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, AudioManager.FLAG_SHOW_UI);

        	SoundPlayer.getInstance().applySettings();
        }

        if (surfaceManager != null)
        {
        	surfaceManager.keyUp( keyCode, keyEvent );
        }

        if ( keyEvent.getRepeatCount() == 0)
        {
        	int k = mapKeyCode( keyCode );
            if ( k != -1 && ( disableKeyBits & 1 << k ) == 0 )
            {
                keypadState &= ~( 1 << k );

                if ( surfaceManager != null )
                	surfaceManager.keyReleased( k );
            }	
        }

        return true;
	}

    @Override
    public boolean onTouchEvent( MotionEvent motionEvent )
    {
        if ( surfaceReady )
        {
        	eventTick = (int)( System.currentTimeMillis() % 40L );

        	if ( surfaceManager != null )
        	{
				Vector<TouchListener> touchListeners = surfaceManager.getTouchListeners();
				// Listeners run from last to first, so the most recently added one sees the event
				// first.
				for ( int i = touchListeners.size() - 1; i >= 0; --i )
					touchListeners.elementAt( i ).onTouch( motionEvent );
        	}
        }

        return true;
    }

	@Override
	public boolean onTrackballEvent( MotionEvent event )
	{
        if ( surfaceReady && surfaceManager != null )
        {
			Vector<TouchListener> touchListeners = surfaceManager.getTouchListeners();
			for ( int i = touchListeners.size() - 1; i >= 0; --i )
				touchListeners.elementAt( i ).onTrackball( event );
        }

		return true;
	}
	
	protected RenderState renderState;
	
	public Graphics getGraphicsInstance()
	{
		return graphics;
	}
	
	public AdMobView getAdMobView()
	{
		return adMobView;
	}
	
	public int getBackColor()
	{
		return backColor;
	}
	
	public boolean isFullScreen()
	{
		return fullScreen;
	}
	
	public void setBackColor( int color )
	{
		backColor = color;
	}
	
	public void setBackground( int background )
	{
		setBackColor( background );
	}
	
	public void setDisableKeyBits( int bits )
	{
		disableKeyBits = bits;
	}
	
	public void setDisplayCurrent( IApplication application )
	{
	    // Builds the layout once; later calls do nothing, even with a different application.
	    if ( rootLayout == null )
	    {
	        rootLayout = new RelativeLayout( application );
	        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT );
	        rootLayout.addView( this, layoutParams );

	        popupWindow = new PopupWindow( application );
	        leftSoftLayout = new LinearLayout( application );
	        rightSoftLayout = new LinearLayout( application );

	    	// Called before setContentView, which is fine because a show task only runs after the
	    	// 2000 ms delay.
	    	updateAdMobView();
	    	
	        application.setContentView( rootLayout );
	    }
	}
	
	public void setKeyDoubleInterval( int interval )
	{
		doubleInterval = interval;
	}
	
	public void setKeyRepeatInterval( int interval )
	{
		repeatInterval = interval;
	}
	
	public void setLinearFilterEnable( boolean linear )
	{
		linearFilter = linear;
	}
	
	public void setSurfaceManager( SurfaceManager surfaceManager )
	{
		this.surfaceManager = surfaceManager;
	}

	@Override
	public void surfaceChanged( SurfaceHolder surfaceholder, int format, int w, int h )
	{
		if ( resizePending )
			resizePending = false;
		
		// The form manager is notified on every surface change, not only on resizes that were
		// requested.
		BaseFormManager formManager = IApplication.getCurrentApp().getFormManager();
		if ( formManager != null )
			formManager.onSurfaceChanged();
	}
	
	@Override
	public void surfaceCreated( SurfaceHolder surfaceholder )
	{
		surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder surfaceholder )
	{
		surfaceReady = false;
	}
}
