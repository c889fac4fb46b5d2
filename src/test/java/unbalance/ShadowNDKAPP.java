/*
 * Replaces the NDKAPP methods that the tests reach with recorders. Each call is appended as text
 * to a shared list, tagged " on GL" when its thread's name starts with GLThread. keyApp answers
 * with keyUsed, so tests choose whether the game claims a key.
 */
package unbalance;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what the Java side hands to libapp, and on which thread. */
@Implements(NDKAPP.class)
public class ShadowNDKAPP {
	/**
	 * Written from the GL thread and read by the polling test thread, which a copy-on-write list
	 * allows.
	 */
	static final List<String> calls = new CopyOnWriteArrayList<>();
	static boolean keyUsed;

	static void record(String call) {
		calls.add(call + (Thread.currentThread().getName().startsWith("GLThread") ? " on GL" : ""));
	}
	@Implementation protected static void touchApp(int action, float x, float y) { record("touch " + action + " " + (int)x + "," + (int)y); }
	@Implementation protected static boolean keyApp(int keyCode, int action) { record("key " + keyCode + " " + action); return keyUsed; }
	@Implementation protected static void lowMemoryApp() { record("lowMemory"); }
	@Implementation protected static void releaseApp() { record("release"); }
}
