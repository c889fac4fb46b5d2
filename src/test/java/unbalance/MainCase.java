/*
 * Gives each test a known state: the UnbAds singleton and the recorded native calls are reset,
 * then a fresh Main starts and the list download it begins is awaited. Helpers reach private
 * members by reflection. Background work is awaited with bounded polling loops.
 */
package unbalance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.solvivio.android.unbads.UnbAds;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Main started as the splash starts it, with a fresh UnbAds and its first list download over. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNDKAPP.class)
public abstract class MainCase {
	protected ActivityController<Main> controller;
	protected Main main;

	@Before
	public void startMain() throws Exception {
		// UnbAds.start keeps its first instance, so the static field in the superclass is cleared
		// to let Main's start create a new one.
		Field unbAds = UnbAds.class.getSuperclass().getDeclaredField("_unbAds");
		unbAds.setAccessible(true);
		unbAds.set(null, null);
		ShadowNDKAPP.calls.clear();
		ShadowNDKAPP.keyUsed = false;
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		awaitDownload();
	}

	protected static void awaitDownload() throws Exception {
		Method receiving = UnbAds.class.getSuperclass().getDeclaredMethod("isReceiving");
		receiving.setAccessible(true);
		// Polls at most 500 times, about 10 ms apart, so roughly five seconds. Main looper tasks
		// run between the polls. It returns without failing when time runs out.
		for (int i = 0; i < 500 && (Boolean)receiving.invoke(UnbAds.obj()); i++) {
			idle();
			Thread.sleep(10);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Object field(Object o, String name) throws Exception {
		// Looks only at fields declared by the object's own class, not inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void waitFor(String call) throws InterruptedException {
		// Unlike awaitDownload, fails with the recorded calls when the call has not appeared
		// within about five seconds.
		for (int i = 0; i < 500 && !ShadowNDKAPP.calls.contains(call); i++) Thread.sleep(10);
		assertTrue(ShadowNDKAPP.calls + " lacks " + call, ShadowNDKAPP.calls.contains(call));
	}
}
