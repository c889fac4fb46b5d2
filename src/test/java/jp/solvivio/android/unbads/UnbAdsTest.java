/*
 * Drives UnbAds against a local HTTP server that serves the list-server folder. The server
 * rewrites the host inside JSON bodies so URLs in the list point back at its random port. MainCase
 * has already started Main and waited for its first download. `install` makes an app count as
 * installed through the shadow package manager, and `events` records every delegate call. From
 * there the tests check downloading into the cache, the list choice in prepare, the skip countdown
 * of startSetting, and the multi and single screens under Robolectric.
 */
package jp.solvivio.android.unbads;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import unbalance.MainCase;

public class UnbAdsTest extends MainCase {
	HttpServer server;
	String listUrl;
	UnbAds unbAds;
	/**
	 * Holds the names of the delegate calls in order: Ads or All from onStart, and Close or Next
	 * from onStop. Tests compare it as a whole list.
	 */
	final List<String> events = new ArrayList<>();
	/** Records what the screens tell, and hands it on to Main as the game does */
	final UnbAds.Delegate delegate = new UnbAds.Delegate() {
		public void onStart(Activity sender, UnbAds.DelegateType type) {
			events.add(type.name());
			// Only onStart is passed on to main; onStop is only recorded.
			main.onStart(sender, type);
		}
		public void onStop(Activity sender, UnbAds.DelegateWhich which) {
			events.add(which.name());
		}
	};

	/** Serves the list server's folder on a free port, its list pointing at that port. */
	@Before
	public void serveList() throws Exception {
		// JUnit runs the superclass @Before first, so MainCase has already reset UnbAds and
		// started Main, and obj() returns the instance Main made.
		unbAds = UnbAds.obj();
		// Port 0 lets the system pick a free port; the second 0 asks for the default backlog.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		final String host = "localhost:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			// The request path is appended to the folder, so /android/unbads.json reads
			// android/unbads.json under list-server.
			File file = new File("stubs/list-server" + exchange.getRequestURI().getPath());
			byte[] body = Files.readAllBytes(file.toPath());
			// Any localhost:8080 in a JSON body becomes this server's host and port, so URLs
			// inside the list reach this server. Other files, such as the icons, are sent byte for
			// byte.
			if (file.getName().endsWith(".json")) body = new String(body, UTF_8).replace("localhost:8080", host).getBytes(UTF_8);
			// The body length is known up front, so the response goes out with a fixed
			// Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		listUrl = "http://" + host + "/android/unbads.json";
	}

	@After
	public void stopServer() {
		// Stops at once, so no test's server outlives it.
		server.stop(0);
	}

	/**
	 * Adds a launcher activity named packageName + ".Main" with a MAIN/LAUNCHER filter. The
	 * screens then treat the app as installed: it is skipped or dimmed, and clicking it starts
	 * this component.
	 */
	static void install(String packageName) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(launcher, filter);
	}

	/**
	 * startDownload does nothing while a download runs, and MainCase has already waited for Main's
	 * own download, so this call always starts a new one and blocks until it ends.
	 */
	void download() throws Exception {
		unbAds.startDownload(listUrl);
		awaitDownload();
	}

	/**
	 * Saves the bundled list as master.json with its version replaced. This sets up a stored list
	 * that is older or newer than the bundled one (version 1) or the downloaded one (version 2).
	 */
	static void storeMaster(int version) throws Exception {
		JSONObject json = new JSONObject(new String(UnbAds.loadFile(UnbAds.getPathForResource("json/unbads.json")), UTF_8));
		UnbAds.saveFile(UnbAds.getPathForMaster("master.json"), json.put("version", version).toString().getBytes(UTF_8));
	}

	<T extends Activity> ActivityController<T> present(Class<T> screen, int settingID) {
		// Takes the same path as the game, through startSetting. It then checks that the started
		// intent names the expected screen before building that screen from it.
		unbAds.startSetting(settingID, main, delegate);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume. The focus change follows because the screens
		// refresh on window focus, as the focus tests show.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		controller.windowFocusChanged(true);
		return controller;
	}

	@Test
	public void downloadTakesTheListThenEachIconIntoTheCache() throws Exception {
		download();
		// The served list is kept in the cache as master.json with its version 2; its served name,
		// unbads.json, is not kept.
		assertEquals(2, UnbAds.loadJson(UnbAds.getPathForCache("master.json")).optInt("version"));
		assertFalse(UnbAds.existsFile(UnbAds.getPathForCache("unbads.json")));
		for (String icon : new String[] {"puzzle", "reversi", "sudoku", "mahjong", "go", "checkers"}) {
			assertTrue(icon, UnbAds.existsFile(UnbAds.getPathForCache(icon + ".png")));
		}
		assertEquals(listUrl, UnbAds.loadLastLoadedUrl());
	}

	@Test
	public void aDownloadNotAboveTheStoredVersionIsDropped() throws Exception {
		// The downloaded version 2 is not above the stored 2, so neither the list nor an icon such
		// as mahjong is kept in the cache.
		storeMaster(2);
		download();
		assertFalse(UnbAds.existsFile(UnbAds.getPathForCache("master.json")));
		assertFalse(UnbAds.existsFile(UnbAds.getPathForCache("mahjong.png")));
	}

	@Test
	public void listChoiceTakesAFreshDownloadElseTheStoredListElseTheBundledOne() throws Exception {
		// With no download yet, prepare takes the bundled version 1 and puts its icons, such as
		// checkers, in the master folder.
		assertTrue(unbAds.prepare());
		assertEquals(1, unbAds.m_json.optInt("version"));
		assertTrue(UnbAds.existsFile(UnbAds.getPathForMaster("checkers.png")));
		download();
		// After a download, prepare takes version 2 and moves it into the master folder with its
		// icons, such as mahjong.
		unbAds.prepare();
		assertEquals(2, unbAds.m_json.optInt("version"));
		assertEquals(2, UnbAds.loadJson(UnbAds.getPathForMaster("master.json")).optInt("version"));
		assertTrue(UnbAds.existsFile(UnbAds.getPathForMaster("mahjong.png")));
		storeMaster(3);
		// With m_json cleared and no new download waiting, prepare is expected to take the stored
		// version 3 over the bundled 1.
		unbAds.m_json = null;
		unbAds.prepare();
		assertEquals(3, unbAds.m_json.optInt("version"));
	}

	@Test
	public void aNewerBundledListReplacesTheStoredOne() throws Exception {
		// A stored version 0 is older than the bundled 1, so prepare uses the bundled list and
		// writes it over master.json.
		storeMaster(0);
		unbAds.prepare();
		assertEquals(1, unbAds.m_json.optInt("version"));
		assertEquals(1, UnbAds.loadJson(UnbAds.getPathForMaster("master.json")).optInt("version"));
	}

	@Test
	public void aBreakGivesAdsWhileTheSkipCountRunsThenTheFirstScreenWithAnAppNotInstalled() throws Exception {
		// Traced from the assertions, the count starts at 1 and the list's skip value is 1. Call
		// one gives Ads and leaves the count at 0. Call two finds 0, resets the count to 1 and,
		// with apps not installed, starts the multi screen.
		unbAds.startSetting(1, main, delegate);
		assertEquals(List.of("Ads"), events);
		unbAds.startSetting(1, main, delegate);
		assertEquals(UnbAdsMultiActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// With puzzle, reversi and sudoku installed, the multi screen counts as completed. The
		// third call only counts down with Ads; the fourth, at 0, starts the single screen.
		for (String app : new String[] {"puzzle", "reversi", "sudoku"}) install("com.example." + app);
		unbAds.startSetting(1, main, delegate);
		unbAds.startSetting(1, main, delegate);
		assertEquals(UnbAdsSingleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// With go and checkers installed as well, the single screen is completed too. The fifth
		// call counts down with Ads, and the sixth, at 0, falls through to Ads. That makes four
		// Ads and no further screen.
		install("com.example.go");
		install("com.example.checkers");
		unbAds.startSetting(1, main, delegate);
		unbAds.startSetting(1, main, delegate);
		assertEquals(List.of("Ads", "Ads", "Ads", "Ads"), events);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * The nine slot ids of the multi screen. The multi-screen test finds three of them visible
	 * with the bundled list.
	 */
	static final int[] SLOTS = {R.id.view01, R.id.view02, R.id.view03, R.id.view04, R.id.view05, R.id.view06, R.id.view07, R.id.view08, R.id.view09};

	/** The shown slot of the app with this name, or null */
	static ViewGroup slot(Activity screen, String name) {
		// Matches on the label text (child 2 of the base) among visible slots only, so an app left
		// off the screen gives null.
		for (int id : SLOTS) {
			ViewGroup slot = screen.findViewById(id);
			if (slot.getVisibility() == View.VISIBLE && ((TextView)base(slot, 2)).getText().toString().equals(name)) return slot;
		}
		return null;
	}

	/** Child i of the slot's base: bg, btn, lbl, news */
	static View base(ViewGroup slot, int i) {
		// Child 0 of the slot is its base. The tests also read the slot's own children 0 and 1 for
		// the dimming and the installed mark.
		return ((ViewGroup)slot.getChildAt(0)).getChildAt(i);
	}

	@Test
	public void multiScreenShowsTheAppsAndOpensThem() throws Exception {
		install("com.example.reversi");
		// Setting 0 shows the multi screen with Close and without Next, and three of the bundled
		// apps fill slots.
		UnbAdsMultiActivity screen = present(UnbAdsMultiActivity.class, 0).get();
		int shown = 0;
		for (int id : SLOTS) if (screen.findViewById(id).getVisibility() == View.VISIBLE) shown++;
		assertEquals(3, shown);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnClose).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btnNext).getVisibility());
		ViewGroup reversi = slot(screen, "Reversi");
		ViewGroup puzzle = slot(screen, "Puzzle");
		// The installed reversi is drawn at half alpha with the slot's second child shown; puzzle,
		// not installed, is at full alpha with that child hidden.
		assertEquals(0.5f, reversi.getChildAt(0).getAlpha(), 0);
		assertEquals(View.VISIBLE, reversi.getChildAt(1).getVisibility());
		assertEquals(1f, puzzle.getChildAt(0).getAlpha(), 0);
		assertEquals(View.INVISIBLE, puzzle.getChildAt(1).getVisibility());
		assertNotNull(((ImageButton)base(puzzle, 1)).getDrawable());

		base(puzzle, 1).performClick();
		assertEquals("market://details?id=com.example.puzzle", shadowOf(screen).getNextStartedActivity().getDataString());
		base(reversi, 1).performClick();
		assertEquals(new ComponentName("com.example.reversi", "com.example.reversi.Main"), shadowOf(screen).getNextStartedActivity().getComponent());

		install("com.example.puzzle");
		// Losing and regaining focus refreshes the installed state, so puzzle, installed
		// meanwhile, now shows its mark.
		screen.onWindowFocusChanged(false);
		screen.onWindowFocusChanged(true);
		assertEquals(View.VISIBLE, puzzle.getChildAt(1).getVisibility());

		// Close reports Close to the delegate and finishes the screen.
		screen.findViewById(R.id.btnClose).performClick();
		assertEquals(List.of("Close"), events);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void multiScreenLaysOutAgainOnRotationAndAnswersBackAndAllApps() throws Exception {
		ActivityController<UnbAdsMultiActivity> controller = present(UnbAdsMultiActivity.class, 0);
		UnbAdsMultiActivity screen = controller.get();
		RelativeLayout.LayoutParams first = (RelativeLayout.LayoutParams)screen.findViewById(R.id.view01).getLayoutParams();
		// Landscape moves the first slot, yet the same activity object remains, so the screen lays
		// itself out again instead of being recreated.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(screen.getResources().getConfiguration());
		RelativeLayout.LayoutParams turned = (RelativeLayout.LayoutParams)screen.findViewById(R.id.view01).getLayoutParams();
		assertNotEquals(first.leftMargin, turned.leftMargin);
		assertSame(screen, controller.get());

		// The view argument is not needed here, so null is passed. onShowAll opens the unb_app_url
		// page and reports All.
		screen.onShowAll(null);
		assertEquals(main.getString(tr.bririmex.game.chess.R.string.unb_app_url), shadowOf(screen).getNextStartedActivity().getDataString());
		// Back reports Close and finishes the screen.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("All", "Close"), events);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void multiScreenDropsInstalledAppsFirstWhenMoreThanNineAndMarksNewOnes() throws Exception {
		unbAds.prepare();
		JSONArray apps = new JSONArray();
		// Only App1's new date is today and every other app has an old date, so only App1 shows
		// its new mark (child 3 of the base).
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (int i = 0; i < 10; i++) {
			apps.put(new JSONObject().put("scheme", "com.example.app" + i).put("name", "App" + i).put("icon", "http://localhost/app" + i + ".png")
					.put("new", i == 1 ? today : "2020-01-01"));
		}
		// Ten apps is one more than the nine slots. The installed App0 is the one dropped, and
		// App1 to App9 fill every slot.
		install("com.example.app0");
		unbAds.m_json = new JSONObject().put("version", 9).put("multi", apps).put("single", new JSONArray());
		UnbAdsMultiActivity screen = present(UnbAdsMultiActivity.class, 0).get();
		assertNull(slot(screen, "App0"));
		for (int i = 1; i < 10; i++) assertNotNull(slot(screen, "App" + i));
		assertEquals(View.VISIBLE, base(slot(screen, "App1"), 3).getVisibility());
		assertEquals(View.INVISIBLE, base(slot(screen, "App2"), 3).getVisibility());
	}

	@Test
	public void singleScreenOpensItsAppThenMovesOnWhenComingBack() throws Exception {
		// With four bundled apps installed, the single screen offers checkers, as its market link
		// below shows.
		for (String app : new String[] {"puzzle", "reversi", "sudoku", "go"}) install("com.example." + app);
		// This break only counts down with Ads, so the break inside present reaches the single
		// screen.
		unbAds.startSetting(1, main, delegate);
		UnbAdsSingleActivity screen = present(UnbAdsSingleActivity.class, 1).get();
		View button = screen.findViewById(R.id.btn01);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnNext).getVisibility());
		button.performClick();
		assertEquals("market://details?id=com.example.checkers", shadowOf(screen).getNextStartedActivity().getDataString());
		// Coming back to focus after opening the app moves on: Next is reported and the screen
		// finishes, though checkers is still not installed.
		screen.onWindowFocusChanged(false);
		screen.onWindowFocusChanged(true);
		assertEquals(List.of("Ads", "Next"), events);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void singleScreenTurnedBeforeItsFirstFocusShowsItsAppOnFocus() throws Exception {
		for (String app : new String[] {"puzzle", "reversi", "sudoku"}) install("com.example." + app);
		unbAds.startSetting(1, main, delegate);
		unbAds.startSetting(1, main, delegate);
		// Built without the focus change that present sends, so the rotation comes before the
		// first focus.
		ActivityController<UnbAdsSingleActivity> controller = Robolectric.buildActivity(UnbAdsSingleActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(controller.get().getResources().getConfiguration());
		controller.windowFocusChanged(true);
		// The app button still appears once focus first arrives.
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.btn01).getVisibility());
	}
}
