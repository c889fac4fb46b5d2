/*
 * Connects a GL view to the native game. The renderer's three callbacks already run on the GL
 * thread and call NDKAPP directly. Touch and low-memory events arrive on the UI thread, so
 * queueEvent moves them onto the GL thread. Key events are answered on the caller's thread because
 * the caller needs the boolean result.
 */
package unbalance;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's view: libapp draws it and takes its input through NDKAPP, on the GL thread.
 */
public class MainGLSurface extends GLSurfaceView {

	public MainGLSurface( Context context ) {
		super( context );
		setRenderer( new Renderer() {
			public void onSurfaceCreated( GL10 gl, EGLConfig config ) {
				NDKAPP.initApp();
			}
			public void onSurfaceChanged( GL10 gl, int width, int height ) {
				NDKAPP.resizeApp( width, height );
			}
			public void onDrawFrame( GL10 gl ) {
				NDKAPP.drawApp();
			}
		});
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		// Action and position are read here on the UI thread, so the queued task carries only
		// plain values and not the event.
		final int action = ev.getActionMasked();
		final float x = ev.getX();
		final float y = ev.getY();
		queueEvent( new Runnable() {
			public void run() {
				NDKAPP.touchApp( action, x, y );
			}
		});
		// Returning true claims every touch, so the later events of the gesture keep coming to
		// this view.
		return true;
	}

	/* true when the game used the key */
	boolean onKeyEvent( KeyEvent ev ) {
		return NDKAPP.keyApp( ev.getKeyCode(), ev.getAction() );
	}

	void onLowMemory() {
		queueEvent( new Runnable() {
			public void run() {
				NDKAPP.lowMemoryApp();
			}
		});
	}
}
