package jp.solvivio.android.unbads;

import android.app.Activity;
import android.content.Context;

/**
 * UnbAdsUtil holds the shared state, such as _unbAds, _context and the download flags; the tests
 * reach _unbAds and isReceiving there by reflection.
 */
public class UnbAds extends UnbAdsUtil {
	public interface Delegate {
		void onStart(Activity sender, DelegateType type);
		void onStop(Activity sender, DelegateWhich which);
	}
	public enum DelegateType { Ads, All }
	public enum DelegateWhich { Close, Next }

	/**
	 * Kept from the last startSetting call, so 0 marks the player's own request for more apps.
	 */
	public int m_settingID;
	public boolean m_isStatusBarVisible = false;

	/**
	 * Only the first call keeps the context and creates the instance; later calls leave both.
	 */
	public static void start(Context context) {
		if (_unbAds == null) {
			_context = context;
			_unbAds = new UnbAds();
		}
	}

	public static UnbAds obj() {
		return _unbAds;
	}

	/**
	 * Starts the download chain with the list at url; onStopDownloadFiles drives the rest. Does
	 * nothing while a download is running.
	 */
	public void startDownload(String url) {
		if (isReceiving()) {
			return;
		}
		m_srcJsonUrl = url;
		m_srcJsonFile = getLastPathComponent(url);
		_language = getLanguageFromPath(url);
		saveLastLoadedUrl(url);
		m_data.mode = Data.ModeMaster;
		new DownloadFilesTask().execute(url);
	}

	/**
	 * settingID 0 is the player's own request for more apps: the multi screen with Close. Any
	 * other is a break between games: the delegate gets Ads while m_skipCount counts down; at 0
	 * the count starts again and the multi screen, else the single screen, is shown while it has
	 * an app not installed, else the delegate gets Ads.
	 */
	public void startSetting(int settingID, Activity activity, Delegate delegate) {
		m_settingID = settingID;
		// prepare comes first because the skip count and both completed checks read m_json.
		prepare();
		if (settingID == 0) {
			m_isMoreApp = true;
			presentMulti(delegate, activity);
		} else {
			m_isMoreApp = false;
			if (m_skipCount > 0) {
				m_skipCount -= 1;
				delegate.onStart(activity, DelegateType.Ads);
			} else {
				// optInt gives 0 when the list has no skip, and then every break shows a screen if
				// an app is not installed.
				m_skipCount = m_json.optInt("skip");
				if (isMultiCompleted() == false) {
					presentMulti(delegate, activity);
				} else if (isSingleCompleted() == false) {
					presentSingle(delegate, activity);
				} else {
					delegate.onStart(activity, DelegateType.Ads);
				}
			}
		}
	}
}
