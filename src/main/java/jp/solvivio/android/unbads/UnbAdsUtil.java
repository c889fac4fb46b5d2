/*
 * Manages a JSON list of "multi" and "single" entries, each with an icon and a package "scheme",
 * together with the icon files in app-private storage, and opens the activities that show them.
 * prepare() picks which JSON to use, first a freshly downloaded copy in the cache, then the stored
 * master copy, then the bundled assets, and moves or copies the matching icons into the master
 * folder. Downloads form a chain: each finished DownloadFilesTask calls onStopDownloadFiles, which
 * moves m_data through its modes and starts the next task. The static _context must be set before
 * any path, asset or preference helper runs.
 */
package jp.solvivio.android.unbads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static file, path and JSON helpers share _context; instances hold the download state machine,
 * the loaded JSON and the delegate handed to the activities.
 */
public class UnbAdsUtil {
	@SuppressWarnings("unused")
	final static boolean DEBUG = false;
	final static boolean USE_SINGLE_ARRAY = true;

	final static boolean USE_EXTERNAL_STORAGE = false;
	
	/**
	 * The name used for both the cache and master copies of the JSON list; onStopDownload writes
	 * it into the cache and prepare() looks for it there.
	 */
	final static String DST_JSON_FILE = "master.json";

	static void STACK(Exception e) {
	}
	
	// debug utilities
	static void ASSERT(boolean x) {
	}

	static void LOG(String fmt, Object... args) {
	}
	
	/**
	 * Index 0 of the trace is this method and 1 is its caller, so stack picks a frame, giving text
	 * such as "A.java(12) A.run". Any failure, such as an index past the trace, yields "".
	 */
	static String getMethodName(int stack) {
		String result = "";
		try {
			StackTraceElement ste = new Throwable().getStackTrace()[stack];
            result = ste.getFileName() + "(" + ste.getLineNumber() + ") "
            		+ Class.forName(ste.getClassName()).getSimpleName() + "." + ste.getMethodName();
		} catch (Exception e) {
		}
		return result;
	}


	/**
	 * _context backs every path, asset and preference lookup. _language names the asset subfolder
	 * tried when a resource is missing at the top level.
	 */
	static Context _context;
	static String _language;

	/**
	 * The string is checked as an installed package name, so this is true only when PackageManager
	 * knows that package.
	 */
	static boolean canOpenURL(String url) {
		boolean openable = true;
		PackageManager pm = _context.getPackageManager();
		try {
			pm.getPackageInfo(url, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			openable = false;
		}
		return openable;
	}

	static String getLastPathComponent(String path) {
		File file = new File(path);
		return file.getName();
	}
	
	/**
	 * The parent folder names the language unless it is "android". For example, ".../ja/list.json"
	 * gives "ja" and ".../android/list.json" gives null.
	 */
	static String getLanguageFromPath(String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		String parentName = parent.getName();
		String lang = parentName.equals("android") ? null : parentName;
		LOG("lang='%s'", lang);
		return lang;
	}

	/**
	 * The path contains "/assets/", so existsFile and loadFile read it through the AssetManager.
	 * If it is missing, the language folder is tried: "json/a.json" with language "ja" becomes
	 * ".../unb-ads/json/ja/a.json". Null means neither exists or no language is set.
	 */
	static String getPathForResource(String filename) {
		String path = _context.getPackageCodePath() + "/assets/unb-ads/" + filename;
		if (existsFile(path) == false) {
			String lang = _language;
			if (lang != null && lang.length() > 0) {
				File file = new File(path);
				File folder = file.getParentFile();
				String filename2 = getLastPathComponent(path);
				path = String.format("%s/%s/%s", folder.getPath(), lang, filename2);
				if (existsFile(path) == false) {
					path = null;
				}
			} else {
				path = null;
			}
		}
		return path;
	}

	/**
	 * Creates the folder on every call, so callers can open the file without checking for it. The
	 * cache holds downloads until prepare() adopts them.
	 */
	static String getPathForCache(String filename) {
		String path = _context.getFilesDir().getPath() + "/unb-ads/cache/" + filename;
		File folder = new File(path).getParentFile();
		folder.mkdirs();
		return path;
	}

	/**
	 * The master folder holds the JSON and icons currently in use.
	 */
	static String getPathForMaster(String filename) {
		String path = _context.getFilesDir().getPath() + "/unb-ads/master/" + filename;
		File folder = new File(path).getParentFile();
		folder.mkdirs();
		return path;
	}

	static String loadLastLoadedUrl() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
		String value = pref.getString("UnbAdsLastLoadedUrl", null);
		return value;
	}

	/**
	 * commit() writes synchronously, so the value is stored before this returns.
	 */
	static void saveLastLoadedUrl(String value) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("UnbAdsLastLoadedUrl", value);
		editor.commit();
	}

	/**
	 * A path containing "/assets/" is read from the APK using the text after the first "/assets/";
	 * any other path is read from disk. The buffer is sized by available(), and the result is null
	 * if opening or reading throws.
	 */
	static byte[] loadFile(String filename) {
		byte[] bytes = null;
		InputStream stream = null;
		try {
			int pos = filename.indexOf("/assets/");
			if (pos >= 0) {
				String filename2 = filename.substring("/assets/".length() + pos);
				stream = _context.getAssets().open(filename2);
			} else {
				stream = new FileInputStream(filename);
			}
			bytes = new byte[stream.available()];
			stream.read(bytes);
		} catch (Exception e) {
			STACK(e);
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
				STACK(e);
			}
		}
		return bytes;
	}
	
	/**
	 * Overwrites the file. Returns true only when the whole write call finished without an
	 * exception.
	 */
	static boolean saveFile(String filename, byte[] bytes) {
		boolean result = false;
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(filename);
			outputStream.write(bytes);
			result = true;
		} catch (Exception e) {
			STACK(e);
		} finally {
			try {
				outputStream.close();
			} catch (Exception e) {
				STACK(e);
			}
		}
		return result;
	}

	/**
	 * Null when the file is absent or its bytes do not parse as a JSON object.
	 */
	static JSONObject loadJson(String filename) {
		JSONObject obj = null;
		if (existsFile(filename)) {
			try {
				obj = new JSONObject(new String(loadFile(filename)));
			} catch (Exception e) {
				STACK(e);
			}
		}
		return obj;
	}

	/**
	 * opt() returns null for an absent key. The casting wrappers below throw ClassCastException
	 * when the value has another type.
	 */
	static Object getJsonValue(JSONObject json, String key) {
		Object value = json.opt(key);
		return value;
	}

	static JSONArray getJsonArray(JSONObject json, String key) {
		return (JSONArray)getJsonValue(json, key);
	}

	static JSONObject getJsonObject(JSONObject json, String key) {
		return (JSONObject)getJsonValue(json, key);
	}
	
	/**
	 * An asset counts as present if it could be opened; a stream still null after the attempt
	 * means it was not found.
	 */
	static boolean existsFile(String filename) {
		boolean result;
		int pos = filename.indexOf("/assets/");
		if (pos >= 0) {
			String filename2 = filename.substring("/assets/".length() + pos);
			InputStream stream = null;
			try {
				stream = _context.getAssets().open(filename2);
			} catch (Exception e) {
			} finally {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
			result = stream != null;
		} else {
			result = new File(filename).exists();
		}
		return result;
	}

	static void removeFile(String filename) {
		if (existsFile(filename)) {
			new File(filename).delete();
		}
	}
	
	/**
	 * The destination is deleted first so that the rename can take its place. Nothing happens when
	 * the source is missing.
	 */
	static void moveFile(String src, String dst) {
		if (existsFile(src)) {
			removeFile(dst);
			File srcFile = new File(src);
			File dstFile = new File(dst);
			srcFile.renameTo(dstFile);
		}
	}
	
	/**
	 * Reads the whole source into memory, so this also works from assets, where a rename cannot.
	 */
	static void copyFile(String src, String dst) {
		if (existsFile(src)) {
			removeFile(dst);
			byte[] buffer = loadFile(src);
			saveFile(dst, buffer);
		}
	}

	/**
	 * Parses with the US locale. If parsing fails, this returns the epoch, Date(0), instead of
	 * null.
	 */
	static Date toDate(String dateStr, String dateFormat) {
		DateFormat df = new SimpleDateFormat(dateFormat, Locale.US);
		Date date = null;
		try {
			date = df.parse(dateStr);
		} catch (Exception e) {
			STACK(e);
		}
		if (date == null) {
			LOG("[WARNING] date=%s", date);
			date = new Date(0);
		}
		return date;
	}


	/**
	 * Set by presentMulti/presentSingle. detachDelegate hands it over once and clears it, so a
	 * second call returns null.
	 */
	UnbAds.Delegate m_delegate;
	UnbAds.Delegate detachDelegate() {
		UnbAds.Delegate result = m_delegate;
		m_delegate = null;
		return result;
	}
	
	boolean isReceiving() {
		return m_data.mode != Data.ModeNone;
	}
	
	/**
	 * Runs after each download task. Any failure ends the chain. In master mode the downloaded
	 * list is kept only if its version is higher: downloaded 3 against stored 3 stops with false
	 * and nothing is moved. Otherwise, the "multi" array length becomes the count.
	 */
	void onStopDownloadFiles(boolean isCompleted) {
		if (isCompleted == false) {
			onStopDownload(isCompleted);
		} else {
			switch (m_data.mode) {
			case Data.ModeNone:
				break;
			case Data.ModeMaster:
				m_jsonForDownload = loadJson(getPathForCache(m_srcJsonFile));
				if (m_jsonForDownload != null) {
					String dst = getPathForMaster(DST_JSON_FILE);
					JSONObject oldJson = loadJson(dst);
					if (oldJson != null) {
						int dnldVer = m_jsonForDownload.optInt("version");
						int masterVer = oldJson.optInt("version");
						LOG("dnldVer=%d masterVer=%d", dnldVer, masterVer);
						if (dnldVer <= masterVer) {
							onStopDownload(false);
							return;
						}
					}
					LOG("json=%s", m_jsonForDownload.toString());
					m_data.mode = Data.ModeMulti;
					m_data.count = getJsonArray(m_jsonForDownload, "multi").length();
					m_data.index = 0;
					// fall through to start downloading the multi icons
				} else {
					LOG("[ERROR] json=%d", m_jsonForDownload);
					onStopDownload(false);
					break;
				}
			// Each pass starts one task for the current index and returns; that task's completion
			// calls back here. With count 2, the tasks fetch indices 0 and 1, and the third call
			// switches to "single".
			case Data.ModeMulti:
				if (m_data.index < m_data.count) {
					String url = getJsonArray(m_jsonForDownload, "multi").optJSONObject(m_data.index).optString("icon");
					m_data.index += 1;
					new DownloadFilesTask().execute(url);
					break;
				}
				m_data.mode = Data.ModeSingle;
				m_data.count = getJsonArray(m_jsonForDownload, "single").length();
				m_data.index = 0;
				// fall through to start downloading the single icons
			case Data.ModeSingle:
				if (m_data.index < m_data.count) {
					String url = getJsonArray(m_jsonForDownload, "single").optJSONObject(m_data.index).optString("icon");
					m_data.index += 1;
					new DownloadFilesTask().execute(url);
					break;
				}
				// Both lists are fetched, so the state is reset before the downloaded JSON is
				// renamed into place.
				m_data.mode = Data.ModeNone;
				m_data.count = 0;
				m_data.index = 0;
				onStopDownload(true);
				break;
			}
		}
	}

	/**
	 * m_contentLength adds up the Content-Length of each response, and success requires the bytes
	 * written to match that sum. A missing header adds -1, so the totals would not match.
	 */
	class DownloadFilesTask extends AsyncTask<String, Integer, Long> {
		long m_contentLength;

		@Override
		protected void onPreExecute() {
			m_contentLength = 0;
		}
		
		@Override
		protected Long doInBackground(String... urls) {
			long totalSize = 0;
			int count = urls.length;
			for (int i=0; i<urls.length; ++i) {
				try {
					LOG("url=%s", urls[i]);
					URL url = new URL(urls[i]);
					totalSize += downloadFile(url);
				} catch (Exception e) {
					STACK(e);
				}
				// Computed before the item counts as done, so four URLs report 0, 25, 50 and 75.
				int percent = (int)(i/(float)count * 100);
				publishProgress(percent);
				if (isCancelled()) {
					break;
				}
			}
			return totalSize;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			LOG("progress[0]=%d", progress[0]);
		}

		@Override
		protected void onPostExecute(Long result) {
			LOG("Downloaded %d bytes", result);
			onStopDownloadFiles(result > 0 && result == m_contentLength);
		}

		@Override
		protected void onCancelled(Long result) {
			LOG("Downloaded %d bytes", result);
			onStopDownloadFiles(false);
		}
		
		/**
		 * Returns 0 without writing anything for any status other than 200. The cache file is
		 * truncated (append is false), so a repeated URL replaces its earlier download.
		 */
		long downloadFile(URL url) {
			long totalSize = 0;
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection)url.openConnection();
				
				LOG("getResponseCode=%d", urlConnection.getResponseCode());
				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return totalSize;
				}
				
				LOG("getContentLength=%d", urlConnection.getContentLength());
				m_contentLength += urlConnection.getContentLength();
				
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				
				// The file is cached under the last path component of the whole URL string. This is
				// the same name prepare() uses to move it into master.
				String filename = getPathForCache(getLastPathComponent(url.toString()));
				LOG("filename=%s", filename);
				OutputStream fo = new FileOutputStream(new File(filename), false);
				totalSize = readStream(in, fo);
				
			} catch (Exception e) {
				STACK(e);
			} finally {
				urlConnection.disconnect();
			}
			return totalSize;
		}
		
		/**
		 * Copies in 8 KiB chunks and closes both streams. When the task is cancelled it stops
		 * early and returns the bytes copied so far.
		 */
		int readStream(InputStream is, OutputStream os) {
			int totalSize = 0;
			byte[] buffer = new byte[8 * 1024];
			int size= 0;
			try {
				while ((size=is.read(buffer)) != -1) {
					os.write(buffer, 0, size);
					totalSize += size;
					if (isCancelled()) {
						break;
					}
				}
			} catch (Exception e) {
				STACK(e);
			} finally {
				try {
					is.close();
					os.close();
				} catch (Exception e) {
					STACK(e);
				}
			}
			return totalSize;
		}
	}
	
	JSONObject m_jsonForDownload;
	/**
	 * On success the cached m_srcJsonFile is renamed to master.json in the cache, where the next
	 * prepare() picks it up. Icons stay in the cache until then.
	 */
	void onStopDownload(boolean isCompleted) {
		LOG("isCompleted=%s", isCompleted);
		
		m_jsonForDownload = null;
		m_data.mode = Data.ModeNone;
		if (isCompleted) {
			String srcJ = getPathForCache(m_srcJsonFile);
			String dstJ = getPathForCache(DST_JSON_FILE);
			moveFile(srcJ, dstJ);
		}
	}
	
	JSONObject m_json;
	int m_skipCount;
	long m_lastLoadedTime;
	
	/**
	 * The skip count comes from "skip" and is 0 when the key is absent. A null m_json leaves it
	 * unchanged.
	 */
	void onJsonLoaded() {
		if (m_json != null) {
			LOG("version=%d", m_json.optInt("version"));
			m_skipCount = m_json.optInt("skip");
		}
	}

	/**
	 * m_srcJsonFile is both the cache name of the downloaded list and the file looked up under the
	 * bundled "json/" assets.
	 */
	String m_srcJsonFile;
	String m_srcJsonUrl;

	/**
	 * Mode moves from None to Master, Multi, Single and back to None. count is the length of the
	 * array being fetched, and index is the next entry to start.
	 */
	class Data {
		final static int ModeNone = 0;
		final static int ModeMaster = 1;
		final static int ModeMulti = 2;
		final static int ModeSingle = 3;
		final static int ModeMax = 4;

		int mode;
		int count;
		int index;

		Data() {
			mode = ModeNone;
			count = 0;
			index = 0;
		}
	}
	Data m_data;
	
	/**
	 * Returns true if any source produced a JSON. The second and third steps run only while m_json
	 * is null, so a JSON held from an earlier call is kept when the cache has none.
	 */
	boolean prepare() {
		String filename;
		String src;
		String dst;
		
		// a freshly downloaded master in the cache takes precedence
		filename = DST_JSON_FILE;
		dst = getPathForMaster(filename);
		src = getPathForCache(filename);
		if (existsFile(src)) {
			LOG("filename=%s", src);
			m_json = loadJson(src);
			JSONArray jsonArray = getJsonArray(m_json, "multi");
			for (int i=0; i<jsonArray.length(); ++i) {
				filename = getLastPathComponent(jsonArray.optJSONObject(i).optString("icon"));
				String src2 = getPathForCache(filename);
				String dst2 = getPathForMaster(filename);
				
				// Icons are moved before the JSON, so the master JSON is only replaced after its
				// icons are in place.
				moveFile(src2, dst2);
			}
			
			jsonArray = getJsonArray(m_json, "single");
			for (int i=0; i<jsonArray.length(); ++i) {
				filename = getLastPathComponent(jsonArray.optJSONObject(i).optString("icon"));
				String src2 = getPathForCache(filename);
				String dst2 = getPathForMaster(filename);
				
				moveFile(src2, dst2);
			}
			moveFile(src, dst);
			onJsonLoaded();
		}
		
		// otherwise use the stored master unless the bundled one is newer
		if (m_json == null && existsFile(dst)) {
			LOG("filename=%s", dst);
			m_json = loadJson(dst);
			src = getPathForResource("json/" + m_srcJsonFile);
			ASSERT(src != null);
			if (src != null) {
				JSONObject json2 = loadJson(src);
				if (json2 != null) {
					int resVer = json2.optInt("version");
					int masterVer = m_json.optInt("version");
					LOG("resVer=%d masterVer=%d", resVer, masterVer);
					// A higher bundled version drops the stored list so that the next step
					// recopies everything from assets. For example, bundled 5 against stored 4
					// replaces it, while equal versions keep the stored copy.
					if (resVer > masterVer) {
						m_json = null;
					}
				}
			}
			onJsonLoaded();
		}
		
		// fall back to the bundled assets
		if (m_json == null) {
			src = getPathForResource("json/" + m_srcJsonFile);
			ASSERT(src != null);
			if (src != null) {
				LOG("filename=%s", src);
				m_json = loadJson(src);
				JSONArray jsonArray = getJsonArray(m_json, "multi");
				for (int i=0; i<jsonArray.length(); ++i) {
					filename = getLastPathComponent(jsonArray.optJSONObject(i).optString("icon"));
					// Icons are found under "icon/" with the same language-folder fallback as the
					// JSON.
					String src2 = getPathForResource("icon/" + filename);
					ASSERT(src2 != null);
					String dst2 = getPathForMaster(filename);
					
					copyFile(src2, dst2);
				}
				
				jsonArray = getJsonArray(m_json, "single");
				for (int i=0; i<jsonArray.length(); ++i) {
					filename = getLastPathComponent(jsonArray.optJSONObject(i).optString("icon"));
					String src2 = getPathForResource("icon/" + filename);
					ASSERT(src2 != null);
					String dst2 = getPathForMaster(filename);
					
					copyFile(src2, dst2);
				}
				copyFile(src, dst);
				onJsonLoaded();
			}
		}
		
		boolean result = m_json != null;
		return result;
	}

	boolean m_isMoreApp;
	/**
	 * True only if every "multi" entry's package is installed. An empty array gives true.
	 */
	boolean isMultiCompleted() {
		boolean result = true;
		JSONArray curr = getJsonArray(m_json, "multi");
		for (int i=0; i<curr.length(); ++i) {
			String scheme = curr.optJSONObject(i).optString("scheme");
			if (canOpenURL(scheme) == false) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	boolean isSingleCompleted() {
		boolean result = true;
		JSONArray curr = getJsonArray(m_json, "single");
		for (int i=0; i<curr.length(); ++i) {
			String scheme = curr.optJSONObject(i).optString("scheme");
			if (canOpenURL(scheme) == false) {
				result = false;
				break;
			}
		}
		return result;
	}
		
	/**
	 * Stores the delegate for the activity to take with detachDelegate. The return value is always
	 * null.
	 */
	Activity presentMulti(UnbAds.Delegate delegate, Activity rootViewController) {
		m_delegate = delegate;
		rootViewController.startActivity(new Intent(_context, UnbAdsMultiActivity.class));
		return null;
	}
	
	Activity presentSingle(UnbAds.Delegate delegate, Activity rootViewController) {
		m_delegate = delegate;
		rootViewController.startActivity(new Intent(_context, UnbAdsSingleActivity.class));
		return null;
	}
	
	/**
	 * Data starts in ModeNone, so isReceiving() is false until a download begins.
	 */
	UnbAdsUtil() {
		super();
		
		m_data = new Data();
	}

	static UnbAds _unbAds;
}
