/*
 * Shows the UnbAds screen as an Activity and reports the user's choice back to the delegate taken
 * from the UnbAds singleton. onCreate closes at once when no delegate is present; otherwise it
 * starts UnbAds, begins a download, prepares when no JSON is loaded, and picks fullscreen mode
 * from the orientation. The back key and the Close and Next handlers call the delegate's onStop
 * and then finish, while Show All calls onStart and leaves the screen open. A rotation reapplies
 * fullscreen and resizes the header in setupLayout. The remaining helpers cover API-level
 * differences, launch intents, animations and debug output that is off while DEBUG is false.
 */
package jp.solvivio.android.unbads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class UnbAdsActivity extends Activity {
	/**
	 * While false, ASSERT, STACK and LOG do nothing, so debug output and assert stops never
	 * happen.
	 */
	static final boolean		DEBUG							= false;
	
	/**
	 * Read once, when the instance is constructed and before onCreate runs; a null value makes
	 * onCreate finish without any setup.
	 */
	UnbAds.Delegate				m_delegate						= UnbAds.obj().detachDelegate();
	
	boolean						m_isPortrait;					/**	ポートレイトモードか*/
	int							m_bgType;
	
	boolean						m_isAnimDone;					/**	アニメーションが終了したか */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before any content view is set, because window features cannot be requested
		// after that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(m_delegate == null) {
			LOG("[WARNING] m_delegate=%s", m_delegate);
			finish();
		} else {
			UnbAds.start(this.getApplicationContext());
			
			// Starts a download from the last loaded URL; prepare() runs only when the singleton
			// holds no JSON yet.
			UnbAds.obj().startDownload(UnbAds.loadLastLoadedUrl());
			
			if(UnbAds.obj().m_json == null) {
				LOG("[WARNING] m_json=%s", UnbAds.obj().m_json);
				UnbAds.obj().prepare();
			}
						
			// Any orientation other than portrait, including undefined, is treated as landscape.
			switch(getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				m_isPortrait	= true;
				break;
				
			case Configuration.ORIENTATION_LANDSCAPE:
				m_isPortrait	= false;
				break;
				
			default:
				m_isPortrait	= false;
				break;
			}
			// The status bar can show only in portrait and only when m_isStatusBarVisible is set;
			// landscape is always fullscreen.
			if(m_isPortrait) {
				if(UnbAds.obj().m_isStatusBarVisible) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			
			// Picks 0 or 1; nothing chooses the background by it yet.
			m_bgType	= new Random().nextInt(2);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean	res;
		switch(event.getKeyCode()) {
		// The back key is consumed on both down and up, but acts only on ACTION_UP, so one press
		// notifies and finishes once.
		case KeyEvent.KEYCODE_BACK:
			switch(event.getAction()) {
			case KeyEvent.ACTION_UP:
				//	戻るボタンで閉じた場合は、ボタンが押されたことをデリゲートに通知して閉じる
				notifyBtnEvent();
				finish();
				break;
			}
			res	= true;
			break;
		
		default:
			res	= super.dispatchKeyEvent(event);
			break;
		}
		return res;
	}
	
	@Override
	public void startActivity (Intent intent) {
		// Any launch failure is swallowed; the stack trace prints only when DEBUG is on, so a
		// failed launch does nothing visible.
		try {		super.startActivity(intent); }
		catch (Exception e) { STACK(e); }
	}
	
    /**
     * すべてのアプリを表示
     * @param sender
     */
    public void onShowAll(View sender) {
    	// Unlike Close and Next, this does not finish the activity.
    	m_delegate.onStart(this, UnbAds.DelegateType.All);
    }
    
    /**
     * UnboundAds非表示
     * @param sender
     */
    public void onClose(View sender) {
    	m_delegate.onStop(this, UnbAds.DelegateWhich.Close);
    	finish();
    }
	
    /**
     * 次へ
     * @param sender
     */
    public void onNext(View sender) {
    	m_delegate.onStop(this, UnbAds.DelegateWhich.Next);
    	finish();
    }

	/**
	 * 回転に対応させるためのメソッド
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean isPortrait;
		switch(newConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
			case Configuration.ORIENTATION_LANDSCAPE:
				isPortrait	= newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
				// Only a real portrait/landscape flip reapplies the window flags and relayouts;
				// other configuration changes are ignored.
				if(isPortrait != m_isPortrait) {
					m_isPortrait	= isPortrait;
					if(m_isPortrait) {
						if(UnbAds.obj().m_isStatusBarVisible) {
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						} else {
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						}
					} else {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
					// コードでレイアウトを変更
					setupLayout();
				}
				break;
				
			default:
				break;
		}
	}
	
	class Setup {
		int				tag;				/**	リソースインデックス */
		JSONObject		info;				/**	jsonオブジェクト情報 */
		boolean			canOpenURL;			/**	URLを開けるか */
		
		Setup(int t, JSONObject o, boolean c) {
			tag				= t;
			info			= o;
			canOpenURL		= c;
		}
	}
	
	/**
	 * Layoutのセットアップ
	 */
	void setupLayout() {
		LOG("");
		
		Point	ps	= getViewSize();
		// Scale comes from the shorter side against 320. Example: a 720x1280 view gives 2.25,
		// halved to 1.125, so the portrait header becomes 675x129 with margins 22 and 27 after the
		// int casts.
		float	s	= Math.min(ps.x, ps.y) / 320.0f;
		
		//	背景イメージ
		View		bg	= ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
		RectF		f;
		if(m_isPortrait) {
			setBackgroundDrawable(bg, R.drawable.img_unbads_bg_port);
			s		*= 0.5f;
			//	ヘッダー
			f		= new RectF( 20*s,  24*s, 600*s, 115*s);
		} else {
			setBackgroundDrawable(bg, R.drawable.img_unbads_bg_land);
			s		*= 0.5f;
			//	ヘッダー
			f		= new RectF(200*s,  10*s, 560*s, 107*s);
		}
		
		//	レイアウトの再設定
		RelativeLayout.LayoutParams rlp;
		// The rect's right and bottom serve as width and height, not as corners, while left and
		// top become margins.
		rlp = new RelativeLayout.LayoutParams((int)f.right, (int)f.bottom);
		rlp.setMargins((int)f.left, (int)f.top, 0, 0);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		findViewById(R.id.headView).setLayoutParams(rlp);
	}
	
	
	/**
	 * ボタンの状態を更新
	 */
	void adjustBtnState() {
		//	閉じるボタンの状態を更新
		findViewById(R.id.btnClose).setVisibility(!UnbAds.obj().m_isMoreApp?	View.GONE: View.VISIBLE);
		findViewById(R.id.btnNext).setVisibility( !UnbAds.obj().m_isMoreApp? View.VISIBLE: View.GONE);
	}
	
	/**
	 * 表示中のボタン（閉じる／次へ）が押されたことをデリゲートに通知
	 */
	void notifyBtnEvent() {
		if(m_delegate != null) {
			// Close is checked first; if neither button is visible, nothing is reported.
			if(findViewById(R.id.btnClose).getVisibility() == View.VISIBLE) {
				m_delegate.onStop(this, UnbAds.DelegateWhich.Close);
			} else if(findViewById(R.id.btnNext).getVisibility() == View.VISIBLE) {
				m_delegate.onStop(this, UnbAds.DelegateWhich.Next);
			}
		}
	}
	

	/**
	 * ステータスバーの高さを取得
	 * @return
	 */
	int getStatusBarHeight() {
	    int		result		= 0;
	    
		// Looks up the platform's status bar dimension by name; if the resource is absent, id is 0
		// and the height stays 0.
		int		id			= getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(id > 0) {
			result			= getResources().getDimensionPixelSize(id);
		}
		return result;
	}

	/**
	 * StatusBarを除いたviewのサイズを返す
	 * @return
	 */
	Point getViewSize() {
		Point		ps;
		ps				= new Point();
		
		Display		d	= getWindowManager().getDefaultDisplay();
		// Display.getSize exists from API 13; older devices use getWidth and getHeight instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			d.getSize(ps);
		} else {
			ps.x		= d.getWidth();
			ps.y		= d.getHeight();
		}
		
		// Subtracts the status bar only when the window is not fullscreen. Example: height 1280
		// with a 50 px bar gives 1230.
		boolean	hd		= (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
		if(hd) {	ps.y	-= getStatusBarHeight();		}
		
		return ps;
	}
	
	/**
	 * パッケージのランチャー起動用インテントを取得
	 * @param packageName
	 * @return 起動できない場合はnull
	 */
	Intent getLaunchIntentForPackage(String packageName) {
		PackageManager		pm;
		Intent				in;
		Intent				res			= null;
		pm			= getPackageManager();
		// Returns null when the package has no launcher intent or no activity resolves for it.
		// Otherwise it builds a new MAIN/LAUNCHER intent in a new task, aimed at the first
		// resolved activity.
		if((in = pm.getLaunchIntentForPackage(packageName)) == null) {
			LOG("[ERROR] url=%s", packageName);
		} else {
			List<ResolveInfo>	list;
			list	= pm.queryIntentActivities(in, PackageManager.MATCH_DEFAULT_ONLY);
			if(list.size() == 0) {
				LOG("[ERROR] url=%s", packageName);
			} else {
				res								= new Intent(Intent.ACTION_MAIN);
				res.addCategory(Intent.CATEGORY_LAUNCHER);
				res.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				res.setClassName(list.get(0).activityInfo.packageName, list.get(0).activityInfo.name);
			}
		}
		return res;
	}
	
	/**
	 * Duration is in seconds and is converted to milliseconds (0.5 becomes 500). X and Y use the
	 * same scales, px and py are absolute pivot pixels, and fillAfter keeps the final scale.
	 */
	ScaleAnimation createScaleAnimation(float duration, float fs, float ts, float px, float py, Animation.AnimationListener listener) {
		ScaleAnimation	a;
	    a	= new ScaleAnimation(fs, ts, fs, ts, px, py);
	    a.setInterpolator(new AccelerateDecelerateInterpolator());
	    a.setDuration((long)(1000.0f * duration));
	    a.setFillAfter(true);
	    a.setAnimationListener(listener);
	    return a;
	}
	
	/**
	 * Uses the same seconds-to-milliseconds conversion and fill-after behaviour as
	 * createScaleAnimation, here applied to opacity.
	 */
	AlphaAnimation createAlphaAnimation(float duration, float start, float end, Animation.AnimationListener listener) {
		AlphaAnimation	a;
		a	= new AlphaAnimation(start, end);
		a.setInterpolator(new AccelerateDecelerateInterpolator());
	    a.setDuration((long)(1000.0f * duration));
	    a.setFillAfter(true);
	    a.setAnimationListener(listener);
	    return a;
	}
	
	Drawable getResourcesDrawable(int id) {
		Drawable		drawable;
		// From Lollipop on, the two-argument getDrawable is used with no theme; earlier versions
		// have only the one-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			drawable	= getResources().getDrawable(id, null);
		} else {
			drawable	= getResources().getDrawable(id);
		}
		return drawable;
	}
	
	void setBackgroundDrawable(View view, int d) {
		// View.setBackground exists from API 16; earlier versions fall back to
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(getResourcesDrawable(d));
		} else {
			view.setBackgroundDrawable(getResourcesDrawable(d));
		}
	}
	
	/**
	 *	デバッグアサート
	 */
	static void ASSERT(boolean f) {
		// In debug builds a failed check spins forever on the calling thread, which halts it where
		// it can be inspected.
		if(DEBUG) {
			if(!f) {
				//	無限ループで停止
				System.out.println("break.");
				for(;;);
			}
		}
	}
	/**
	 *	デバッグファンクションスタックトレース表示
	 */
	static void STACK(Exception e) {
		if(DEBUG) { e.printStackTrace(); }
	}
	/**
	 *	デバッグログ表示
	 */
	static void LOG(String format,Object... args){
		if(DEBUG) {
			// Builds a "Class::method(line) " prefix from stack frame 3, keeping only the text
			// after the last dot of the class name, and then appends the formatted message.
			StackTraceElement	e	= Thread.currentThread().getStackTrace()[3];
			StringBuffer 		sb	= new StringBuffer();
			sb.append(e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1));
			sb.append("::");
			sb.append(e.getMethodName());
			sb.append("(");
			sb.append(e.getLineNumber());
			sb.append(") ");
			sb.append(String.format(format,args));
			System.out.println(sb.toString());
		}
	}
}
