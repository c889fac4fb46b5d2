/*
 * Wraps one interstitial ad through its lifecycle. start creates the ad once and requests the
 * first ad. show displays it when it is loaded, or asks again only if the last load failed. After
 * each close the listener requests the next ad, so a later show normally finds one ready.
 * m_LoadError records a failed load and is cleared when show sends the retry, and release drops
 * the listener and the reference so that start can build a new instance.
 */
package unbalance;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdInterstitial {
	
	static boolean DEBUG = false;
	static void TRACE(String fmt,Object... args) {
		if(!DEBUG) return;
		Log.d("chess_lite",String.format(fmt,args));
	}
	
	private InterstitialAd interstitial;
	private Context        m_this;
	private String         m_uid;
	private boolean        m_LoadError  = false;

	
	public AdInterstitial(Context context,String uid){
		m_this       = context;
		m_uid       = uid;
	}
	
	void start() {
		
		// Repeated start calls keep the existing instance and its pending request.
		if(interstitial == null) {
		
		    // あらかじめ広告のインスタンスを作成しておく。
		    interstitial = new InterstitialAd(m_this);
		    interstitial.setAdUnitId(m_uid);
		
		    // 広告のリスナーを登録
		    interstitial.setAdListener(new AdListener() {

		        // 広告の読み込みが完了した時に動きたい処理
		    	@Override
		        public void onAdLoaded() {
		        	TRACE("全面広告が読み込まれました。:%s",interstitial.getMediationAdapterClassName());
		        }

		        // 広告の読み込みに失敗した時に動きたい処理
		        @Override
		        public void onAdFailedToLoad(int error) {
		        	TRACE("全面広告onAdFailedToLoad :%s",interstitial.getMediationAdapterClassName());
		            // Error codes are only traced; every failure sets the retry flag below,
		            // whatever its code.
		            switch (error) {
		                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
		                	TRACE("Internal error");
		                    break;

		                case AdRequest.ERROR_CODE_INVALID_REQUEST:
		                	TRACE("Invalid request");
		                    break;
		                    
		                case AdRequest.ERROR_CODE_NETWORK_ERROR:
		                	TRACE("Network Error");
		                    break;
		                    
		                case AdRequest.ERROR_CODE_NO_FILL:
		                	TRACE("No fill");
		                    break;
		            }
		            
		            m_LoadError = true;

		        }
		        // 広告が開かれた時の処理
		        @Override
		        public void onAdOpened() {
		        	TRACE("全面広告が開かれました。");
		        }
		        @Override
		        public void onAdClosed() {
		        	TRACE("全面広告が閉じられました。");
		        	// Asks for the next ad as soon as one is closed.
		        	interstitial.loadAd(new AdRequest.Builder().build());	//本番用
		        }

		        // 現在のアプリから別アプリを開く処理
		        @Override
		        public void onAdLeftApplication() {
		        	TRACE("他のアプリが開かれました。");
		        }

		    });

		    // 広告を取得開始
		    interstitial.loadAd(new AdRequest.Builder().build());	//本番
		}
	}

	void show() {
		if(interstitial!=null){
			
			// 読み込み完了していれば表示する()
			if(interstitial.isLoaded()){
	            interstitial.show();
	            TRACE("広告を表示しました。");
	        // 読み込みに失敗していたら、再ロードして次回に掛ける。
	        }else{
	        	TRACE("広告がまだ読み込まれていません。");
	        	// If the ad is neither loaded nor failed, a load is taken to be in progress and no
	        	// new request is sent.
	        	if(m_LoadError){
	        		interstitial.loadAd(new AdRequest.Builder().build());
	        		m_LoadError = false;
	        	}
	        }
			
		}
	}
	void release() {
		if(interstitial!=null){
			interstitial.setAdListener(null);
			interstitial = null;
		}
	}
	

}
