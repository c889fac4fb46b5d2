/*
 * Manages one AdMob view in a full-screen RelativeLayout laid over the activity, and shows or
 * hides it by the display type set before each startAd call. startAd creates the overlay and the
 * view on first use, requests an ad, and on later calls moves the view with showAdViewLayout and
 * then slides it in or hides it. The listener and startAd share two flags: m_bFirst holds back the
 * first showing until onAdLoaded, and m_bFirstError makes the next visible startAd request again.
 * release(true) destroys the view, so the next startAd builds a new one.
 */
package unbalance;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdBanner {
	
	static boolean	DEBUG = false;

	/**
	 * Formats and logs only while DEBUG is set, so the format work is skipped otherwise.
	 */
	static void TRACE(String fmt,Object... args) {
		if(!DEBUG) return;
		Log.d("chess_lite",String.format(fmt,args));
	}
	
	static final int ST_320_050 = 0;		//320x50
	static final int ST_300_250 = 1;		//300x250(中央リクタングル広告)
	
	static final int TYPE_NONE =0;	//非表示
	static final int TYPE_B_C  =1;	//下からぴょんと
	static final int TYPE_T_R  =2;	//上からスルッと
	static final int TYPE_C_C  =3;	//ぴょんと


	private Context m_this;
	private String  m_uid;
	private int		m_adSizeType;		// 0=320:50 1=リクタングル
	private String  m_name;

	
	/**
	 * Stays true until the first onAdLoaded for a banner; the rectangle constructor clears it, so
	 * from then on startAd alone controls visibility.
	 */
	private boolean	m_bFirst = true;	//アダプタ設定後の最初の表示
	private int		m_nAdType;			//表示タイプ
	
	private AdView	m_adView;
	private RelativeLayout m_adViewLayout;
	/**
	 * Set by onAdFailedToLoad and cleared once startAd has requested again.
	 */
	private boolean m_bFirstError = false;
	
	/**
	 * A rectangle ad starts loading at once with type NONE, off screen and hidden, so an ad may
	 * already be loaded when it is first shown.
	 */
	public AdBanner(Context cv,String uid,int adSizeType,String nm) {
		m_this       = cv;
		m_uid       = uid;
		m_adSizeType = adSizeType;
		m_name     = nm;
		m_bFirstError = false;
		setAdType(TYPE_NONE);
		
		if(m_adSizeType == ST_300_250){
			m_bFirst = false;
			startAd();
		}
	}
	public boolean isAdType(int type) {
		return m_nAdType == type;
	}
	public void setAdType(int nAdtype){
		m_nAdType = nAdtype;
	}
	public int getAdWidth(){
		// Width and height come from AdSize in dp and are converted to pixels in showAdViewLayout.
		return  m_adSizeType == ST_300_250 ? AdSize.MEDIUM_RECTANGLE.getWidth() : AdSize.BANNER.getWidth(); 
	}
	public int getAdHeight(){
		return  m_adSizeType == ST_300_250 ? AdSize.MEDIUM_RECTANGLE.getHeight() : AdSize.BANNER.getHeight(); 
	}

	void showAdViewLayout(){
		
		int w = getAdWidth();
		int h = getAdHeight();
		
		// At a density of 2.0, a 320x50 banner becomes 640x100 pixels.
		int lw = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,w,m_this.getResources().getDisplayMetrics());
		int lh = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,h,m_this.getResources().getDisplayMetrics());
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(lw,lh);
		switch(m_nAdType){
		case TYPE_B_C:		//下からぴょんと
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.setMargins(0,0,0,0);
			break;						
		case TYPE_T_R:		//上からスルッと
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);				
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.setMargins(0,0,0,0);
			break;						
		case TYPE_C_C:		//ぴょんと
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);		// Center
			layoutParams.setMargins(0,0,0,0);
			break;						
		case TYPE_NONE:    //消す
		default:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);						
			// Pushes the view above the top edge by its height plus 50 px, so it stays attached
			// but out of sight; with lh = 100 the top margin is -150.
			layoutParams.setMargins(0, (lh+50)*-1, 0, 0);				// これで消す(レイアウトのなかで)
			break;						
		}
		m_adView.setLayoutParams(layoutParams);
		
	}
	void startAd(){
		
		// The overlay is built once and added over the activity's content; m_this must be an
		// Activity for this cast.
		if(m_adViewLayout == null){
			m_adViewLayout = new RelativeLayout(m_this);
			((Activity)m_this).addContentView(m_adViewLayout,new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT));
		}
		if(m_adView !=null){
			// Drops any earlier slide animation, which setFillAfter keeps applied, before the view
			// is placed again.
			m_adView.clearAnimation();	//これは必須
		}
		if(m_adView == null){
			TRACE("m_adView作成");
			
			
			m_adView = new AdView(m_this);                                
	        
	        if(m_adSizeType == ST_300_250){
	        	m_adView.setAdSize(AdSize.MEDIUM_RECTANGLE);	//300x250
	        }else{
	        	m_adView.setAdSize(AdSize.BANNER);				//320x50
	        }
	        
	        m_adView.setAdUnitId(m_uid);
	        
	        m_adView.setAdListener(new AdListener(){
	        	
	        	//広告の読み込みに失敗した場合に呼び出される
	        	public void onAdFailedToLoad(int err){
	        		m_bFirstError = true;
	        		TRACE("onFailedToReceiveAd '%s' error='%d' adaptername=%s",m_name,err,m_adView.getMediationAdapterClassName());
	        	}
	        	//使用されない
	        	public void  onAdClosed (){
	        		
	        	}
	        	//広告がタップされた後、ユーザーが広告を離れようとしているときに呼び出される
	        	public void onAdLeftApplication(){
	            }
	        	//広告をタップする広告を開く
	        	public void onAdOpened(){
	            }
	        	//広告情報がロードされた直後にこの呼び出しを
	        	public void onAdLoaded(){
	        		
	        		TRACE("onReceiveAd:%d '%s' '%s'",m_nAdType,m_name,m_adView.getMediationAdapterClassName());
	        		
	        		if(m_bFirst){
	        			if(m_nAdType != TYPE_NONE){
	        				showAdViewLayout();
	        				m_adView.setVisibility(View.VISIBLE);
	        			}
	        			m_bFirst = false;
	        		}
	        		
	        	}
	        });
	        
	        // The new view is requested and laid out but kept GONE; for a banner m_bFirst is still
	        // true, so the block below is skipped and onAdLoaded shows it.
	        m_adViewLayout.addView(m_adView);
			loadAd();
			showAdViewLayout();
			m_adView.setVisibility(View.GONE);
		}
		
		if(m_adView != null	){
			
			if(!m_bFirst){
				
				showAdViewLayout();
			
				if(m_nAdType == TYPE_NONE){

					TRACE("広告消します '%s'",m_name);
					m_adView.setVisibility(View.GONE);
					
					// A hidden rectangle asks for a fresh ad so that it has a new one when it is
					// next shown.
					if(m_adSizeType == ST_300_250){
						loadAd();
					}
					
				}else{
					TRACE("広告出します '%s'",m_name);
					
					// Start offset of the slide in pixels: 100 for a banner and 500 for a
					// rectangle, negated for TYPE_T_R so that it comes down from above; a
					// top-right rectangle starts at -500.
					int h = 100;
					
					if(m_adSizeType == ST_300_250){
						h = 500;
					}
					
					if(m_nAdType == TYPE_T_R) h *= -1;
				
					m_adView.setVisibility(View.VISIBLE);
					// The centred ad just appears; the others slide in.
					if(m_nAdType != TYPE_C_C){
						Animation an = new TranslateAnimation(0,0,h,0);
						an.setDuration(200);
						an.setFillAfter(true);
						m_adView.startAnimation(an);
					}
				}
			}
			
			// Request again after a failed load only when the ad is meant to be visible.
			if(m_nAdType != TYPE_NONE && m_bFirstError){
				loadAd();
				m_bFirstError = false;
			}
			
		}
	}
	void suspend(){
		if(m_adViewLayout != null && m_adView!=null){
			TRACE("suspendAdMob '%s'",m_name);
	 		m_adView.pause();
		}
	}
	void resume(){
		if(m_adViewLayout != null && m_adView!=null){
			TRACE("resumeAdMob '%s'",m_name);
			m_adView.resume();
		}
	}
	void release(){
		release(false);
	}
	/**
	 * Without destroy, this only writes a trace; with destroy it detaches the view, clears its
	 * listener and nulls it, but the overlay layout is kept.
	 */
	void release(boolean destroy){
		if(m_adViewLayout != null && m_adView!=null){
			TRACE("releaseAdMob");
			if(destroy){
				TRACE("releaseAdMob destroy '%s'",m_name);
				if(m_adViewLayout.indexOfChild(m_adView)>=0)m_adViewLayout.removeView(m_adView);
				if(m_adView!=null){
					m_adView.setAdListener(null);
					m_adView.destroy();
					m_adView = null;
				}
			}
		}
	}
	
	/**
	 * Does nothing until startAd has created both the overlay and the view.
	 */
	private void loadAd(){
		if(m_adViewLayout != null && m_adView!=null){
			
			TRACE("loadAdMob '%s'",m_name);

			AdRequest adRequest = new AdRequest.Builder().build();	//本番時
			
			m_adView.loadAd(adRequest);
		}
	}

}
