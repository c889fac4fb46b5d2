/*
 * Shows up to nine app promotions from the "multi" array of the shared ad JSON as a grid of icon
 * tiles, launching the app when it is installed and opening its store page otherwise. The tiles
 * are bound to layout views in onCreate, and on the first window focus setupUI picks and shuffles
 * the entries, setupLayout positions them, setupButton fills each tile and animUI bounces them in.
 * Later focus gains call updateUI, which rechecks installed state and restyles only tiles whose
 * state changed. The Data object holds the fixed nine view slots plus the count and entries in
 * use, and all methods share it.
 */
package jp.solvivio.android.unbads;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnbAdsMultiActivity extends UnbAdsActivity
{
	/**
	 * Holds all nine tile slots; only the first m_data.length slots get a Setup and become
	 * visible.
	 */
	Data m_data  = new Data();
	JSONObject m_json;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        // The superclass may already have finished the activity, so the method returns before
        // touching a layout that was never set.
        super.onCreate(savedInstanceState);
        if (isFinishing()){
			LOG("[WARNING] isFinishing");
            return;
        }
		setContentView(R.layout.unbads_activity_multi);

		adjustBtnState();
		
		// Each set call caches the tile's child views and their original layout sizes, which
		// setupButton later scales from.
		m_data.items[0].set(findViewById(R.id.view01));
		m_data.items[1].set(findViewById(R.id.view02));
		m_data.items[2].set(findViewById(R.id.view03));
		m_data.items[3].set(findViewById(R.id.view04));
		m_data.items[4].set(findViewById(R.id.view05));
		m_data.items[5].set(findViewById(R.id.view06));
		m_data.items[6].set(findViewById(R.id.view07));
		m_data.items[7].set(findViewById(R.id.view08));
		m_data.items[8].set(findViewById(R.id.view09));
		// All tiles start hidden; setupButton makes only the ones in use visible, and animUI and
		// updateUI rely on that visibility.
		for (int i = 0; i < m_data.items.length; i++) {
			m_data.items[i].root.setVisibility(View.GONE);
		}

		m_json = UnbAds.obj().m_json;
		// The superclass version is called directly because no entries are chosen yet; this
		// class's positioning runs later from setupUI.
		super.setupLayout();
    }
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
        LOG("hasFocus=%s", hasFocus);
        // The first focus gain builds and animates the grid once; later gains, such as returning
        // from a store page, only refresh installed state.
        if (hasFocus) {
            if (!m_isAnimDone){
                m_isAnimDone = true;
                setupUI();
                animUI();
            } else {
                updateUI();
            }
        }
    }
	
	public void onClick(View sender)
	{
		// The tag is the entry's index in the unshuffled "multi" array, set in setupButton, so it
		// still finds the right JSON object after shuffling.
		int tag = (Integer) sender.getTag();
		JSONArray multi = UnbAds.getJsonArray(m_json, "multi");
		if (tag < 0 || tag >= multi.length()) {
			return;
		}
		JSONObject info = multi.optJSONObject(tag);
		String url = info.optString("scheme");
		Intent intent;
		// When the "scheme" value can be opened it is passed to getLaunchIntentForPackage;
		// otherwise the "store" URL is opened with an ACTION_VIEW intent.
		if (!UnbAds.canOpenURL(url)) {
			url = info.optString("store");
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else {
			intent = getLaunchIntentForPackage(url);
		}
		LOG("url=%s intent=%s", url, intent);
		// A null launch intent is skipped, so nothing starts.
		if (intent != null) {
			startActivity(intent);
		}
	}
	
	void setupUI()
	{
		Vector<Setup> setups = new Vector<>();
		JSONArray multi = UnbAds.getJsonArray(m_json, "multi");
		// Each entry is wrapped with its original index and whether its scheme can be opened at
		// this moment.
		for (int i = 0; i < multi.length(); i++){
			JSONObject info = multi.optJSONObject(i);
			boolean canOpen = UnbAds.canOpenURL(info.optString("scheme"));
			setups.add(new Setup(i, info, canOpen));
		}
		Collections.shuffle(setups);
		// With more than nine entries, installed apps are removed first, stopping as soon as nine
		// remain, and only then is the shuffled tail cut; for example 12 entries with 2 installed
		// drop both, then the last one.
		if (setups.size() > Data.ItemMax) {
			// drop already installed apps first, then trim from the end
			for (Iterator<Setup> it = setups.iterator(); it.hasNext() && setups.size() > Data.ItemMax; ) {
				if (it.next().canOpenURL){
					it.remove();
				}
			}
			while (setups.size() > Data.ItemMax){
				setups.remove(setups.size() - 1);
			}
		}
		// Shuffled order decides slot order, so the same entries may land in different grid
		// positions on each start.
		m_data.length = setups.size();
		for (int i = 0; i < m_data.length; i++){
			m_data.items[i].setup = setups.get(i);
		}
		setupLayout();
	}

	@Override
	void setupLayout()
	{
		// Each RectF here is used as (left, top, width, height), not as a right and bottom edge;
		// setupButton reads right as width and bottom as height.
		super.setupLayout();
		Point size = getViewSize();
		float density = getResources().getDisplayMetrics().density;
		boolean isTablet = Math.min(size.x, size.y) / density >= 600;
		float screenAspectRatio = (float) size.y / size.x;
		LOG("size=(%s,%s) density=%s isTablet=%s screenAspectRatio=%s", size.x, size.y, density, isTablet, screenAspectRatio);
		if (m_isPortrait) {
			// Integer division gives three tiles per row or column out of nine.
			float count = Data.ItemMax / 3;
			float ofs = 20 + 6;
			// Tile width fills a third of the screen after a 26dp margin, capped at 196dp; for
			// example 1080px at density 3 gives (1080 - 78) / 3 = 334px, below the 588px cap.
			float w = (size.x - ofs * density) / count;
			if (w > 196 * density) {
				w = 196 * density;
			}
			float h = w;
			float x = (size.x - w) / 2;
			float y = (size.y - h) / 2;
			float ox = w + 5;
			// Vertical spacing is 5/4 of the horizontal step, scaled by how much taller the screen
			// is than 16:9; for w = 334 on a 1920x1080 screen, ox = 339 and oy = 339 * 1.25 * 1 =
			// 423.75.
			float oy = ox * (5f / 4) * (screenAspectRatio / (16f / 9));
			LOG("center=(%s,%s,%s,%s)", x, y, w, h);
			// Offsets are taken from the centred tile at (x, y), so each pattern stays centred; a
			// count outside 1 to 9 places nothing.
			switch (m_data.length) {
			case 1:
				setupButton(0, new RectF(x, y, w, h));
				break;
			case 2:
				setupButton(0, new RectF(x - ox / 2, y, w, h));
				setupButton(1, new RectF(x + ox / 2, y, w, h));
				break;
			case 3:
				setupButton(0, new RectF(x            , y - oy / 2, w, h));
				setupButton(1, new RectF(x - ox / 2, y + oy / 2, w, h));
				setupButton(2, new RectF(x + ox / 2, y + oy / 2, w, h));
				break;
			case 4:
				setupButton(0, new RectF(x - ox / 2, y - oy / 2, w, h));
				setupButton(1, new RectF(x + ox / 2, y - oy / 2, w, h));
				setupButton(2, new RectF(x - ox / 2, y + oy / 2, w, h));
				setupButton(3, new RectF(x + ox / 2, y + oy / 2, w, h));
				break;
			case 5:
				setupButton(0, new RectF(x - ox, y - oy, w, h));
				setupButton(1, new RectF(x + ox, y - oy, w, h));
				setupButton(2, new RectF(x, y, w, h));
				setupButton(3, new RectF(x - ox, y + oy, w, h));
				setupButton(4, new RectF(x + ox, y + oy, w, h));
				break;
			case 6:
				setupButton(0, new RectF(x - ox, y - oy / 2, w, h));
				setupButton(1, new RectF(x, y - oy, w, h));
				setupButton(2, new RectF(x + ox, y - oy / 2, w, h));
				setupButton(3, new RectF(x - ox, y + oy / 2, w, h));
				setupButton(4, new RectF(x, y + oy, w, h));
				setupButton(5, new RectF(x + ox, y + oy / 2, w, h));
				break;
			case 7:
				setupButton(0, new RectF(x - ox, y - oy / 2, w, h));
				setupButton(1, new RectF(x          , y - oy, w, h));
				setupButton(2, new RectF(x + ox, y - oy / 2, w, h));
				setupButton(3, new RectF(x, y, w, h));
				setupButton(4, new RectF(x - ox, y + oy / 2, w, h));
				setupButton(5, new RectF(x, y + oy, w, h));
				setupButton(6, new RectF(x + ox, y + oy / 2, w, h));
				break;
			case 8:
				setupButton(0, new RectF(x - ox, y - oy, w, h));
				setupButton(1, new RectF(x, y - oy / 2, w, h));
				setupButton(2, new RectF(x + ox, y - oy, w, h));
				setupButton(3, new RectF(x - ox, y, w, h));
				setupButton(4, new RectF(x + ox, y, w, h));
				setupButton(5, new RectF(x - ox, y + oy, w, h));
				setupButton(6, new RectF(x, y + oy / 2, w, h));
				setupButton(7, new RectF(x + ox, y + oy, w, h));
				break;
			case 9:
				setupButton(0, new RectF(x - ox, y - oy, w, h));
				setupButton(1, new RectF(x, y - oy, w, h));
				setupButton(2, new RectF(x + ox, y - oy, w, h));
				setupButton(3, new RectF(x - ox, y, w, h));
				setupButton(4, new RectF(x, y, w, h));
				setupButton(5, new RectF(x + ox, y, w, h));
				setupButton(6, new RectF(x - ox, y + oy, w, h));
				setupButton(7, new RectF(x, y + oy, w, h));
				setupButton(8, new RectF(x + ox, y + oy, w, h));
				break;
			}
		} else {
			float count = Data.ItemMax / 3;
			float ofs = 20 + 6;
			// In landscape, height takes the role width has in portrait: a third of the screen
			// height after the 26dp margin, capped at 196dp.
			float h = (size.y - ofs * density) / count;
			if (h > 196 * density) {
				h = 196 * density;
			}
			float w = h;
			float x = (size.x - w) / 2;
			float y = (size.y - h) / 2;
			float oy = h + 5;
			// Horizontal spacing is 5/4 of the vertical step, corrected by the aspect ratio
			// against 9:16; on a 1920x1080 landscape screen the ratio is 0.5625, so ox = oy *
			// 1.25.
			float ox = oy * (5f / 4) * ((9f / 16) / screenAspectRatio);
			LOG("center=(%s,%s,%s,%s)", x, y, w, h);
			switch (m_data.length) {
			case 1:
				setupButton(0, new RectF(x, y, w, h));
				break;
			case 2:
				setupButton(0, new RectF(x - ox / 2, y, w, h));
				setupButton(1, new RectF(x + ox / 2, y, w, h));
				break;
			case 3:
				setupButton(0, new RectF(x            , y - oy / 2, w, h));
				setupButton(1, new RectF(x - ox / 2, y + oy / 2, w, h));
				setupButton(2, new RectF(x + ox / 2, y + oy / 2, w, h));
				break;
			case 4:
				setupButton(0, new RectF(x - ox / 2, y - oy / 2, w, h));
				setupButton(1, new RectF(x + ox / 2, y - oy / 2, w, h));
				setupButton(2, new RectF(x - ox / 2, y + oy / 2, w, h));
				setupButton(3, new RectF(x + ox / 2, y + oy / 2, w, h));
				break;
			case 5:
				setupButton(0, new RectF(x - ox, y - oy / 2, w, h));
				setupButton(1, new RectF(x + ox, y - oy / 2, w, h));
				setupButton(2, new RectF(x, y, w, h));
				setupButton(3, new RectF(x - ox, y + oy / 2, w, h));
				setupButton(4, new RectF(x + ox, y + oy / 2, w, h));
				break;
			case 6:
				setupButton(0, new RectF(x - ox * 3 / 2, y, w, h));
				setupButton(1, new RectF(x - ox / 2, y - oy / 2, w, h));
				setupButton(2, new RectF(x + ox / 2, y - oy / 2, w, h));
				setupButton(3, new RectF(x - ox / 2, y + oy / 2, w, h));
				setupButton(4, new RectF(x + ox / 2, y + oy / 2, w, h));
				setupButton(5, new RectF(x + ox * 3 / 2, y, w, h));
				break;
			case 7:
				setupButton(0, new RectF(x - ox * 7 / 4, y, w, h));
				setupButton(1, new RectF(x - ox * 7 / 8, y - oy / 2, w, h));
				setupButton(2, new RectF(x + ox * 7 / 8, y - oy / 2, w, h));
				setupButton(3, new RectF(x, y, w, h));
				setupButton(4, new RectF(x - ox * 7 / 8, y + oy / 2, w, h));
				setupButton(5, new RectF(x + ox * 7 / 8, y + oy / 2, w, h));
				setupButton(6, new RectF(x + ox * 7 / 4, y, w, h));
				break;
			case 8:
				setupButton(0, new RectF(x - ox * 7 / 4, y - oy / 2, w, h));
				setupButton(1, new RectF(x, y - oy / 2, w, h));
				setupButton(2, new RectF(x + ox * 7 / 4, y - oy / 2, w, h));
				setupButton(3, new RectF(x - ox * 7 / 8, y, w, h));
				setupButton(4, new RectF(x + ox * 7 / 8, y, w, h));
				setupButton(5, new RectF(x - ox * 7 / 4, y + oy / 2, w, h));
				setupButton(6, new RectF(x, y + oy / 2, w, h));
				setupButton(7, new RectF(x + ox * 7 / 4, y + oy / 2, w, h));
				break;
			case 9:
				setupButton(0, new RectF(x - ox * 7 / 4, y - oy / 2, w, h));
				setupButton(1, new RectF(x - ox * 7 / 8, y - oy / 2, w, h));
				setupButton(2, new RectF(x + ox * 7 / 4, y - oy / 2, w, h));
				setupButton(3, new RectF(x - ox * 7 / 8, y + oy / 2, w, h));
				setupButton(4, new RectF(x, y, w, h));
				setupButton(5, new RectF(x + ox * 7 / 8, y - oy / 2, w, h));
				setupButton(6, new RectF(x - ox * 7 / 4, y + oy / 2, w, h));
				setupButton(7, new RectF(x + ox * 7 / 8, y + oy / 2, w, h));
				setupButton(8, new RectF(x + ox * 7 / 4, y + oy / 2, w, h));
				break;
			}
		}
	}
	
	void setupButton(int itemID, RectF frame)
	{
		Data.Item item = m_data.items[itemID];
		
		// Only the file name of the "icon" URL is used, and the image is loaded from the local
		// master folder; if decoding fails the bitmap is null and the button shows no image.
		String filename = UnbAds.getLastPathComponent(item.setup.info.optString("icon"));
		item.btn.setImageBitmap(BitmapFactory.decodeFile(UnbAds.getPathForMaster(filename)));
		// The tag stores the original array index that onClick reads back.
		item.btn.setTag(item.setup.tag);
		
		item.lbl.setText(item.setup.info.optString("name"));
		
		{
			boolean isShow = false;
			// The badge applies only to apps that are not installed, and shows until 24 hours
			// after the parsed "new" date.
			if (!item.setup.canOpenURL){
				String s;
				if ((s = item.setup.info.optString("new")) != null){
					Date nowDate = new Date();
					// "new" badge is shown for one day after the given date
					if (UnbAds.toDate(s, "yyyy-MM-dd").getTime() + (60 * 60 * 24 * 1000L) >= nowDate.getTime()) {
						isShow = true;
					} else {
						isShow = false;
					}
				}
			}
			item.news.setVisibility(!isShow ? View.INVISIBLE : View.VISIBLE);
		}

		// Installed apps are dimmed to half opacity; older platforms get a zero-length alpha
		// animation instead of setAlpha.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			item.base.setAlpha(item.setup.canOpenURL ? 0.5f : 1);
		} else {
			item.base.setAnimation(createAlphaAnimation(0, item.setup.canOpenURL ? 0.5f : 1, item.setup.canOpenURL ? 0.5f : 1, null));
		}

		item.got.setVisibility(!item.setup.canOpenURL ? View.INVISIBLE : View.VISIBLE);
		
		// The scale is the frame width over the tile's original root width; for example an
		// original width of 100px in a 334px frame gives 3.34, which multiplies each child's
		// margins and size.
		float scale = frame.right / item.rects[0].w;
		// Only enlargements are applied, so smaller frames keep the layout's own sizes. Scaling
		// always starts from the rects captured once in set, so repeated layouts do not compound.
		if (scale > 1){
			View[] views = item.views();
			// Index 2 onward covers bg, btn, lbl, news and got; root is sized by the frame below
			// and base is left unchanged.
			for (int i = 2; i < views.length; i++){
				View view = views[i];
				Data.Item.Rect r = item.rects[i]; 
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.leftMargin = Math.round(r.x * scale);
				lp.topMargin = Math.round(r.y * scale);
				lp.width = Math.round(r.w * scale);
				lp.height = Math.round(r.h * scale);
				view.setLayoutParams(lp);
			}
		}

		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) frame.right, (int) frame.bottom);
			lp.setMargins((int) frame.left, (int) frame.top, 0, 0);
			item.root.setLayoutParams(lp);
		}
		
		item.root.setVisibility(View.VISIBLE);
	}
	
	void updateUI()
	{
		for (int i = 0; i < Data.ItemMax; i++){
			Data.Item item = m_data.items[i];
			if (item.root.getVisibility() == View.VISIBLE){
				// The fresh result is stored back into the Setup and compared with the current
				// "got" mark, so only tiles whose installed state changed are restyled and bounced
				// again.
				if ((item.setup.canOpenURL = UnbAds.canOpenURL(item.setup.info.optString("scheme"))) != (item.got.getVisibility() == View.VISIBLE)){
					{
						boolean isShow = false;
						if (!item.setup.canOpenURL){
							String s;
							if ((s = item.setup.info.optString("new")) != null){
								Date nowDate = new Date();
								if (UnbAds.toDate(s, "yyyy-MM-dd").getTime() / 1e3 + (60 * 60 * 24) >= nowDate.getTime() / 1e3) {
									isShow = true;
								} else {
									isShow = false;
								}
							}
						}
						item.news.setVisibility(!isShow ? View.INVISIBLE : View.VISIBLE);
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						item.base.setAlpha(item.setup.canOpenURL ? 0.5f : 1);
					}
					else
					{
						item.base.setAnimation(createAlphaAnimation(0, item.setup.canOpenURL ? 0.5f : 1, item.setup.canOpenURL ? 0.5f : 1, null));
					}
					item.got.setVisibility(!item.setup.canOpenURL ? View.INVISIBLE : View.VISIBLE);
					animButton(i);
				}
			}
		}
	}
	
	void animUI()
	{
		for (int i = 0; i < Data.ItemMax; i++){
			Data.Item item = m_data.items[i];
			if (item.root.getVisibility() == View.VISIBLE){
				animButton(i);
			}
		}
	}
	
	void animButton(int itemID)
	{
		// Each bounce step uses 0.2 as its duration argument, and the first step and fade-in wait
		// 333 ms through the start offset.
		final float deltaTime = 0.2f;
		final long delayTime = 333;

		final Data.Item item = m_data.items[itemID];
		final View view = item.root;
		// The scale pivot is the tile's centre, taken from the width and height that setupButton
		// set.
		final float cx = view.getLayoutParams().width / 2f;
		final float cy = view.getLayoutParams().height / 2f;
				
		// Passing false lets the scale and the fade each keep their own interpolator.
		final AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(
				createScaleAnimation(deltaTime, 1, 1.4f, cx, cy, new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }
					@Override
					public void onAnimationRepeat(Animation animation) { }
					@Override
					public void onAnimationEnd(Animation animation) {
						// Each step starts from the end of the previous one, so the tile scales 1,
						// 1.4, 0.8, 1.1, 0.95 and back to 1; starting a new animation replaces the
						// finished one on the view.
						view.startAnimation(createScaleAnimation(deltaTime, 1.4f, 0.8f, cx, cy, new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) { }
							@Override
							public void onAnimationRepeat(Animation animation) { }
							@Override
							public void onAnimationEnd(Animation animation) {
								view.startAnimation(createScaleAnimation(deltaTime, 0.8f, 1.1f, cx, cy, new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) { }
									@Override
									public void onAnimationRepeat(Animation animation) { }
									@Override
									public void onAnimationEnd(Animation animation) {
										view.startAnimation(createScaleAnimation(deltaTime, 1.1f, 0.95f, cx, cy, new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(Animation animation) { }
											@Override
											public void onAnimationRepeat(Animation animation) { }
											@Override
											public void onAnimationEnd(Animation animation) {
												view.startAnimation(createScaleAnimation(deltaTime, 0.95f, 1, cx, cy, new Animation.AnimationListener() {
													@Override
													public void onAnimationStart(Animation animation) { }
													@Override
													public void onAnimationRepeat(Animation animation) { }
													@Override
													public void onAnimationEnd(Animation animation) {
													}
												}));
											}
										}));
									}
								}));
							}
						}));
					}
		    	}));
		// The fade from transparent to opaque runs alongside only the first scale step.
		animSet.addAnimation(createAlphaAnimation(deltaTime, 0, 1, null));
		animSet.setStartOffset(delayTime);
		view.startAnimation(animSet);
	}
		
	// class -------------------------------------------------
	class Data
	{
		/**
		 * Nine slots match the nine tile views in the layout and the largest case in setupLayout.
		 */
		static final int ItemMax = 9;

		Item[] items = new Item[ItemMax];
		/**
		 * Number of slots in use, set by setupUI; it chooses the layout pattern.
		 */
		int length;
		
		Data()
		{
			for (int i = 0; i < items.length; i++){
				items[i] = new Item();
			}
			length = 0;
		}

		class Item
		{
			/**
			 * Child index 0 of root is base, and base holds bg, btn, lbl and news at 0 to 3.
			 */
			ViewGroup root;
			ViewGroup base;
			TextView lbl;
			ImageView bg;
			ImageButton btn;
			ImageView news;
			ImageView got;
			/**
			 * Seven rects match the seven views returned by views(), in the same order.
			 */
			Rect[] rects = new Rect[7];
			Setup setup;
			
			Item()
			{
				for (int i = 0; i < rects.length; i++){
					rects[i] = new Rect();
				}
			}
			
			void set(View view)
			{
				// A layout whose children differ from this order or these types fails with a
				// ClassCastException here.
				root = (ViewGroup)view;
				base = (ViewGroup)root.getChildAt(0);
				bg = (ImageView)base.getChildAt(0);
				btn = (ImageButton)base.getChildAt(1);
				lbl = (TextView)base.getChildAt(2);
				news = (ImageView)base.getChildAt(3);
				got = (ImageView)root.getChildAt(1);
				setRects();
			}
			
			/**
			 * The order here is the index order for rects, and setupButton relies on it by
			 * starting at 2.
			 */
			View[] views()
			{
				View[] views = {
						root, base, bg, btn, lbl, news, got
				};
				return views;
			}
			
			/**
			 * Copies each view's margins and size from its RelativeLayout parameters, so every
			 * view, root included, must sit in a RelativeLayout.
			 */
			void setRects()
			{
				View[] views = views();
				for (int i = 0; i < views.length; i++){
					View v = views[i];
					Rect r = rects[i];
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
					r.x = lp.leftMargin;
					r.y = lp.topMargin;
					r.w = lp.width;
					r.h = lp.height;
				}
			}
			
			class Rect
			{
				/**
				 * Left and top margin plus width and height, in pixels, as read from the layout
				 * parameters.
				 */
				int x, y, w, h;
			}
		}
	}
}
