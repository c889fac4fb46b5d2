/*
 * Shows one promotional icon picked from the "single" array of the shared UnbAds JSON, centred on
 * screen with a fade-in, and opens that app or its store page when tapped. onCreate binds the
 * layout's first button as the only item and hides it. On the first window focus, setupUI picks a
 * candidate, setupLayout sizes and shows the button, and animUI fades it in. onClick reads the
 * button tag as an index back into the same array. After a launch, m_senderView makes each later
 * focus gain call onNext with that view.
 */
package jp.solvivio.android.unbads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnbAdsSingleActivity extends UnbAdsActivity {
	/**
	 * Cached in onCreate from UnbAds.obj(); setupUI and onClick both index its "single" array, so
	 * tags stay valid only while this object is unchanged.
	 */
	JSONObject m_json;
	/**
	 * Stays null until onClick starts an activity; once set, every later focus gain passes it to
	 * onNext.
	 */
	View m_senderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
		{
			LOG("[WARNING] isFinishing");
			return;
		}

        setContentView(R.layout.unbads_activity_single);
		adjustBtnState();

		// 1個目のボタンを表示の土台にする
		m_data.items[0].set(findViewById(R.id.btn01));

		// 土台をすべて隠す
		for (int i = 0; i < m_data.items.length; i ++)
			m_data.items[i].root.setVisibility(View.GONE);

    	// m_data.length is still 0 here, so setupLayout in this class would place no button before
    	// setupUI runs.
    	m_json = UnbAds.obj().m_json;
    	super.setupLayout();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		LOG("hasFocus=%s", hasFocus);
		if (hasFocus)
		{
			// m_isAnimDone guards the one-time setup, so returning from a launched app does not
			// reshuffle or re-animate.
			if (!m_isAnimDone)
			{
				// アニメ起動
				m_isAnimDone = true;
				setupUI();
				animUI();
			}
			if (m_senderView != null)
			{
				onNext(m_senderView);
			}
		}
	}

	public void onClick(View sender) {
		Intent intent = null;
		// The tag is the array index stored by setupButton, not the position in the shuffled list.
		int tag = (Integer)sender.getTag();
		JSONArray single = UnbAds.getJsonArray(m_json, "single");
		if (tag >= 0 && tag < single.length())
		{
			JSONObject info = single.optJSONObject(tag);
			String url = info.optString("scheme");
			// If the scheme cannot be opened, the store URL is shown instead; otherwise the app is
			// launched from the scheme value. A null intent from either branch skips the launch.
			if (!UnbAds.canOpenURL(url))
			{
				url = info.optString("store");
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			else
			{
				intent = getLaunchIntentForPackage(url);
			}
			LOG("url=%s intent=%s", url, intent);
		}
		if (intent != null)
		{
			startActivity(intent);
			m_senderView = sender;
		}
	}

	// UI設定まわり ================================================
	class Data
	{
		/**
		 * Only one item exists, so setupUI must leave at most one candidate.
		 */
		static final int ItemMax = 1;
		Item[] items = new Item[ItemMax];
		int length;
		class Item
		{
			ImageButton btn;  // アイコンなど
			ImageButton root;
			Setup setup;
			class Rect
			{
				int x;
				int y;
				int w;
				int h;
			}
			/**
			 * Holds one rect per view from views(), which returns only btn, so the array length
			 * must match.
			 */
			Rect[] rects = new Rect[1];
			Item()
			{
				for (int i = 0; i < rects.length; i ++)
				{
					rects[i] = new Rect();
				}
			}
			void set(View view)
			{
				root = (ImageButton)view;
				btn = (ImageButton)view;
				setRects();
			}
			View[] views()
			{
				View[] views = {btn};
				return views;
			}
			/**
			 * Records the margins and size the layout gave each view.
			 */
			void setRects()
			{
				View[] views = views();
				for (int i = 0; i < views.length; i ++)
				{
					View v = views[i];
					Rect r = rects[i];
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
					r.x = lp.leftMargin;
					r.y = lp.topMargin;
					r.w = lp.width;
					r.h = lp.height;
				}
			}

		}
		Data()
		{
			for (int i = 0; i < items.length; i ++)
			{
				items[i] = new Item();
			}
			length = 0;
		}
	}
	Data m_data = new Data();

	// UI準備
	void setupUI()
	{
		Vector<Setup> setups = new Vector<Setup>();
		JSONArray single = UnbAds.getJsonArray(m_json, "single");
		// [{"scheme": "xxx"}, {"scheme": "yyy"}]
		for (int i = 0; i < single.length(); i++)
		{
			JSONObject info = single.optJSONObject(i);
			boolean canOpen = UnbAds.canOpenURL(info.optString("scheme"));
			Setup setup = new Setup(i, info, canOpen);
			setups.add(setup);
		}
		// Shuffling first means the removals below keep a random candidate, not the first in JSON
		// order.
		Collections.shuffle(setups);

		// 起動できたものは候補から除く
		// ただし全滅させると困るので、候補は最低1つは残す
		if (setups.size() > 1)
		{
			Iterator<Setup> it = setups.iterator();
			while (it.hasNext() && setups.size() > 1)
			{
				Setup setup = it.next();
				if (setup.canOpenURL)
					it.remove();
			}
			// Removes from the tail until one is left. With entries A (openable), B and C, after
			// the shuffle: A is dropped, then C, leaving B.
			while (setups.size() > 1)
			{
				// tail 側なら切れ
				setups.remove(setups.size() - 1);
			}
		}

		// データを保持
		m_data.length = setups.size();
		// Each Setup keeps its original index as its tag, so onClick still finds the right JSON
		// entry after the shuffle.
		for (int i = 0; i < m_data.length; i ++)
		{
			Data.Item item = m_data.items[i];
			Setup src = setups.get(i);
			item.setup = src;
		}

		setupLayout();
	}

	// レイアウト調整
	@Override
	void setupLayout()
	{
		super.setupLayout();
		Point size = getViewSize();
		float density = getResources().getDisplayMetrics().density;
		LOG("size=(%s,%s) density=%s", size.x, size.y, density);

		if (m_isPortrait)
		{
			float scale = 1;
			float pad = 16;
			// Portrait makes a square 16dp narrower than the view, capped at 700dp. For 1080x1920
			// at density 3: w=h=1032, x=24, y=444.
			float w = (size.x - pad * density) / scale;
			if (w > 700 * density)
				w = 700 * density;
			float h = w;
			float x = (size.x - w) / 2;
			float y = (size.y - h) / 2;
			LOG("center=(%s,%s,%s,%s)", x, y, w, h);
			if (m_data.length > 0)
				setupButton(0, new RectF(x, y, w, h));
		}
		else
		{
			float scale = 0.7f;
			float pad = 16;
			// Landscape uses 70% of the padded height. For 1920x1080 at density 3: h=722.4,
			// x=598.8, y=196.68, since the 1.1 factor pushes the icon below centre.
			float h = (size.y - pad * density) * scale;
			if (h > 700 * density)
				h = 700 * density;
			float w = h;
			float x, y;
			x = (size.x - w) / 2;
			y = (size.y - h) / 2 * 1.1f;
			LOG("center=(%s,%s,%s,%s)", x, y, w, h);
			if (m_data.length > 0)
				setupButton(0, new RectF(x, y, w, h));
		}
	}

	// レイアウト調整
	void setupButton(int itemID, RectF frame)
	{
		Data.Item item = m_data.items[itemID];
		String filename = UnbAds.getLastPathComponent(item.setup.info.optString("icon"));
		Bitmap bmp = BitmapFactory.decodeFile(UnbAds.getPathForMaster(filename));
		item.btn.setImageBitmap(bmp);
		item.btn.setTag(item.setup.tag);
		// The RectF holds width and height in right and bottom, not edge coordinates; left and top
		// become the margins.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)frame.right, (int)frame.bottom);
		lp.setMargins((int)frame.left, (int)frame.top, 0, 0);
		item.root.setLayoutParams(lp);
		item.root.setVisibility(View.VISIBLE);
	}
	void setupButton(ImageButton btn, Setup src, RectF frame)
	{
		String filename = UnbAds.getLastPathComponent(src.info.optString("icon"));
		Bitmap bmp = BitmapFactory.decodeFile(UnbAds.getPathForMaster(filename));
		btn.setImageBitmap(bmp);
		btn.setTag(src.tag);
		// Scales margins and size by the ratio of the frame width to the current width, only when
		// that ratio is above 1, so the button is enlarged but never shrunk.
		float scale = frame.right / btn.getLayoutParams().width;
		if (scale > 1)
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)btn.getLayoutParams();
			lp.leftMargin *= scale;
			lp.topMargin *= scale;
			lp.width *= scale;
			lp.height *= scale;
			btn.setLayoutParams(lp);
		}
	}
	void animUI()
	{
		for (int i = 0; i < Data.ItemMax; i ++ )
		{
			Data.Item item = m_data.items[i];
			// Only buttons made visible by setupButton are animated.
			if (item.root.getVisibility() == View.VISIBLE)
				animButton(i);
		}
	}
	void animButton(int itemID)
	{
		Data.Item item = m_data.items[itemID];
		View view = item.root;

		// フェードイン
		float startDelay = 0.5f;
		float delay = 0f;
		float duration =1;
		Animation anim;
		anim = createAlphaAnimation(startDelay + delay, 0, duration, null);
		// Adds a 333 ms offset on top of the delay given to createAlphaAnimation.
		anim.setStartOffset(333);

		view.setAnimation(anim);
	}
}
