/*
 * Checks Main and the JUtil entry points under Robolectric: splash timing, what the game start
 * builds, the banner, rectangle and interstitial ads, sound, text drawing, intents, and how
 * lifecycle and input reach the game. Ad objects are read from private fields through
 * MainCase.field. Native calls are read from ShadowNDKAPP's list, with waitFor polling because
 * they arrive on the GL thread. Much of JUtil's work is posted to the main looper, so tests run
 * idle or runOneTask before asserting.
 */
package unbalance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import jp.solvivio.android.unbads.UnbAdsMultiActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

import tr.bririmex.game.chess.R;

public class MainTest extends MainCase {
	AdView adView(AdBanner ad) throws Exception {
		return (AdView)field(ad, "m_adView");
	}

	InterstitialAd interstitial() throws Exception {
		// The interstitial sits two levels down: in Main's m_adfull, then in its interstitial
		// field.
		return (InterstitialAd)field(field(main, "m_adfull"), "interstitial");
	}

	@Test
	public void splashFadesInHoldsFadesOutThenStartsMain() {
		// idleFor moves the looper clock, so uptimeMillis measures the splash's own timing,
		// expected to total at least three seconds.
		long start = SystemClock.uptimeMillis();
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		View image = logo.findViewById(R.id.main_logo);
		assertEquals(View.VISIBLE, image.getVisibility());
		// Nothing starts within the first 900 ms; 300 ms more hides the image, starts Main and
		// finishes the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull(shadowOf(logo).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.INVISIBLE, image.getVisibility());
		assertEquals(Main.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
		assertTrue(logo.isFinishing());
		assertTrue(SystemClock.uptimeMillis() - start >= 3000);
	}

	@Test
	public void gameStartJoinsViewSoundsAdsAndUnbAds() throws Exception {
		assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(((ViewGroup)main.findViewById(android.R.id.content)).getChildAt(0) instanceof MainGLSurface);
		// Each sound id is checked to be above zero.
		for (int id : (int[])field(main, "sndIds")) assertTrue(id > 0);
		assertEquals(AudioManager.STREAM_MUSIC, main.getVolumeControlStream());
		assertNotNull(JUtil.m_handler);
		assertNotNull(main.m_ad);
		assertNotNull(main.m_adRect);
		assertNotNull(field(main, "m_adfull"));
		// Main's start hands the unb_ads_url resource to startDownload, which saves it as the last
		// loaded URL.
		assertEquals(main.getString(R.string.unb_ads_url),
				PreferenceManager.getDefaultSharedPreferences(main).getString("UnbAdsLastLoadedUrl", null));
	}

	@Test
	public void bannerShowsAtBottomCentreOnceLoadedAndStopHidesIt() throws Exception {
		JUtil.startBanner();
		// runOneTask runs only the posted banner start. The ad's answer is posted separately, so
		// the view is still gone until idle delivers the load.
		shadowOf(Looper.getMainLooper()).runOneTask();
		AdView view = adView(main.m_ad);
		assertEquals(View.GONE, view.getVisibility());
		idle();
		assertEquals(View.VISIBLE, view.getVisibility());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
		float density = main.getResources().getDisplayMetrics().density;
		// Sized 320 by 50 dp at the display density; at density 2 that is 640 by 100 px.
		assertEquals((int)(320 * density), lp.width);
		assertEquals((int)(50 * density), lp.height);
		JUtil.stopBanner();
		idle();
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void rectangleShowsAndHides() throws Exception {
		AdView view = adView(main.m_adRect);
		assertEquals(View.GONE, view.getVisibility());
		JUtil.startBannerRect();
		idle();
		assertEquals(View.VISIBLE, view.getVisibility());
		// 250 dp high, converted with the display density.
		assertEquals((int)(250 * main.getResources().getDisplayMetrics().density), view.getLayoutParams().height);
		JUtil.stopBannerRect();
		idle();
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void interstitialIsShownWhenLoadedAndReloadedAfterClose() throws Exception {
		JUtil.startInterstitial();
		idle();
		InterstitialAd ad = interstitial();
		assertTrue(ad.isLoaded());
		JUtil.showInterstitial();
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Showing uses up the loaded ad. The reload after close is posted, so only idle makes it
		// loaded again.
		assertFalse(ad.isLoaded());
		idle();
		assertTrue(ad.isLoaded());
	}

	@Test
	public void adsAskAgainAfterAFailedLoad() throws Exception {
		ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the ad request answers with a network error, so neither ad loads
		// nor shows.
		shadowOf(cm).setActiveNetworkInfo(null);
		JUtil.startInterstitial();
		JUtil.startBanner();
		idle();
		InterstitialAd ad = interstitial();
		AdView view = adView(main.m_ad);
		assertFalse(ad.isLoaded());
		assertEquals(View.GONE, view.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		// Once back online, these calls and one idle leave the interstitial loaded and the banner
		// shown.
		JUtil.showInterstitial();
		JUtil.stopBanner();
		JUtil.startBanner();
		idle();
		assertTrue(ad.isLoaded());
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void soundEffectPlaysItsSoundAndIgnoresAnIndexOutside() throws Exception {
		ShadowSoundPool pool = shadowOf((SoundPool)field(main, "sndPool"));
		// Index 3 plays only promotion. The indices 4 and -1 lie outside and must not throw.
		JUtil.playSE(3);
		assertTrue(pool.wasResourcePlayed(R.raw.promotion));
		assertFalse(pool.wasResourcePlayed(R.raw.put));
		JUtil.playSE(4);
		JUtil.playSE(-1);
		// SoundPool.load opens each entry as a raw file on a device
		for (int id : (int[])field(main, "sndres")) main.getResources().openRawResourceFd(id).close();
	}

	/** {minX, maxX, minY, maxY} of the drawn pixels */
	static int[] box(int[] pixels, int w) {
		// Starts empty, with the minima at w and the maxima at -1, so a blank image returns {w,
		// -1, w, -1}.
		int[] box = {w, -1, w, -1};
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] == 0) continue;
			// Index i is column i % w and row i / w; with w 100, pixel 250 is x 50, y 2.
			box[0] = Math.min(box[0], i % w);
			box[1] = Math.max(box[1], i % w);
			box[2] = Math.min(box[2], i / w);
			box[3] = Math.max(box[3], i / w);
		}
		return box;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textIsMeasuredAndPlacedByFlags() {
		assertTrue(JUtil.getTextWidth("abcd", 20) > JUtil.getTextWidth("ab", 20));
		int fonth = JUtil.getTextHeight("ab", 20);
		assertTrue(fonth >= 20);
		// Flags 8 | 32 place the text left and top. The box starts within 4 px of the left and
		// ends above the middle. Its height exceeds one line, so both lines were drawn.
		int[] leftTop = box(JUtil.getTextPixels("ab\ncd", 100, 100, 20, 8 | 32), 100);
		assertTrue(leftTop[0] < 4 && leftTop[3] < 50);
		assertTrue(leftTop[3] - leftTop[2] > fonth);
		int[] rightBottom = box(JUtil.getTextPixels("ab\ncd", 100, 100, 20, 16 | 64), 100);
		assertTrue(rightBottom[1] > 95 && rightBottom[2] > 50);
		// Flags 0 centre the text: the box centre lies within 3 px of 50 across and within 6 px
		// down.
		int[] centre = box(JUtil.getTextPixels("ab\ncd", 100, 100, 20, 0), 100);
		assertEquals(50, (centre[0] + centre[1]) / 2, 3);
		assertEquals(50, (centre[2] + centre[3]) / 2, 6);
	}

	@Test
	public void appListPageOpensInTheBrowser() {
		JUtil.startBrowserAppList();
		Intent in = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, in.getAction());
		assertEquals(main.getString(R.string.app_list_url), in.getDataString());
	}

	@Test
	public void mailCarriesSubjectTextAndTheFileWhenGiven() {
		JUtil.startMailToKifuData("subject", "text", "/kifu/game.kif");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(new File("/kifu/game.kif")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		JUtil.startMailToKifuData("subject", "text", null);
		send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void licenceCheckAnswersAsWritten() {
		assertTrue(JUtil.startLicenseActivity());
	}

	@Test
	public void localeIsJapaneseOnlyForJaJp() {
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.JAPAN);
			// Only ja_JP gives 0; Japanese with no country gives 1.
			assertEquals(0, JUtil.getLocaleType());
			Locale.setDefault(Locale.JAPANESE);
			assertEquals(1, JUtil.getLocaleType());
		} finally {
			// Restores the JVM-wide default so later tests see the usual locale.
			Locale.setDefault(before);
		}
	}

	@Test
	public void quitFinishesThenReleasesTheGameOnTheGlThreadAndTheAds() throws Exception {
		JUtil.requestFinish();
		// The finish is posted, so idle must run before it shows.
		idle();
		assertTrue(main.isFinishing());
		controller.pause();
		// After pause, the game is released on the GL thread and all three ad holders are cleared.
		waitFor("release on GL");
		assertNull(main.m_ad);
		assertNull(main.m_adRect);
		assertNull(field(main, "m_adfull"));
		// A second Main checks requestFinish on the instance directly.
		Main other = Robolectric.buildActivity(Main.class).setup().get();
		other.requestFinish();
		idle();
		assertTrue(other.isFinishing());
	}

	@Test
	public void appFactsForLibapp() {
		assertEquals("1.0", main.getAppVersionName());
		assertEquals("tr.bririmex.game.chess", main.getAppPackageName());
		assertEquals(main.getFilesDir().getPath(), main.getAppDataPath());
		assertTrue(new File(main.getApkPath()).exists());
		assertNotNull(main.getSdCardPath());
		assertFalse(main.isAppInit());
		main.setAppInit(true);
		assertTrue(main.isAppInit());
	}

	@Test
	public void pauseAndResumeReachTheAdsAndInputReachesTheGame() throws Exception {
		JUtil.startBanner();
		shadowOf(Looper.getMainLooper()).runOneTask();
		// The load answer delivered while paused leaves the banner hidden; resume shows it at
		// once.
		controller.pause();
		idle();
		AdView view = adView(main.m_ad);
		assertEquals(View.GONE, view.getVisibility());
		controller.resume();
		assertEquals(View.VISIBLE, view.getVisibility());

		// Low memory reaches the game on the GL thread without releasing it.
		main.onLowMemory();
		waitFor("lowMemory on GL");
		assertFalse(ShadowNDKAPP.calls.contains("release on GL"));
		// Action 0 (ACTION_DOWN) at 10,20 arrives on the GL thread, recorded with whole-number
		// coordinates.
		main.view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		waitFor("touch 0 10,20 on GL");

		// keyUsed makes keyApp claim Back, so Main stays. Unclaimed, the same Back finishes it.
		ShadowNDKAPP.keyUsed = true;
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		ShadowNDKAPP.keyUsed = false;
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void crossPromotionRequestOpensTheMultiScreenOrAsksForTheInterstitial() throws Exception {
		// Setting 0 opens the multi screen and leaves m_unbAdsType at -1. Setting 1 is a break
		// whose count still runs, so no screen starts and m_unbAdsType becomes 0.
		JUtil.startSettingUnbAds(0);
		assertEquals(UnbAdsMultiActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(-1, field(main, "m_unbAdsType"));
		JUtil.startSettingUnbAds(1);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(0, field(main, "m_unbAdsType"));
	}
}
