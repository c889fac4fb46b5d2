package unbalance;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app from its launcher activity, as a device does, and prints what it saw. Not a test
 * (the default run leaves it out by its name): README's start command runs it, with the list
 * server of stubs/list-server running.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// Four seconds covers the splash's fade in, hold and fade out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Intent next = shadowOf(logo).getNextStartedActivity();
		// Main is built from the splash's own intent, as the device would start it.
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, next).setup();
		main.windowFocusChanged(true);
		System.out.println("Shown after the splash: " + main.get().getLocalClassName() + " (splash finished: " + logo.isFinishing() + ")");
		// Waits up to about 5 s, so with no list server running the cache is simply left without a
		// list.
		MainCase.awaitDownload();
		// Where the download leaves its list under the app's files folder.
		File list = new File(main.get().getFilesDir(), "unb-ads/cache/master.json");
		System.out.println("List left in the cache by the download: "
				+ (list.exists() ? "version " + new JSONObject(new String(Files.readAllBytes(list.toPath()))).optInt("version") : "none"));
	}
}
