package unbalance;

/**
 * JNI entry points of libapp, the chess core. Each one runs on the GL thread, except keyApp, which
 * Main's key dispatch calls on the UI thread for its answer.
 */
public class NDKAPP {
	/**
	 * The renderer calls this on every surface creation, and that happens again after the GL
	 * context is lost.
	 */
	public static native void initApp();
	public static native void resizeApp( int width, int height );
	public static native void drawApp();
	public static native void touchApp( int action, float x, float y );
	/* true: the game used the key */
	public static native boolean keyApp( int keyCode, int action );
	public static native void lowMemoryApp();
	public static native void releaseApp();
}
