/*
 * Hosts the game inside an Activity: a GLSurfaceView from MainGLSurface draws it, and the class
 * gives access to Android services such as sound effects, browser and email intents, storage
 * paths, the version name and the locale. onCreate builds the view, the SoundPool, the banner,
 * rectangle and interstitial ads, and starts the UnbAds download. onPause pauses the view and the
 * ads; when the Activity is finishing it also queues NDKAPP.releaseApp on the GL thread and
 * releases every ad object. The static m_app keeps the most recently created instance for getApp.
 */
package unbalance;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import java.io.File;
import java.util.Locale;

import jp.solvivio.android.unbads.UnbAds;

import tr.bririmex.game.chess.R;

/**
 * Implements UnbAds.Delegate so that UnbAds.obj().startSetting can call back through onStart and
 * onStop.
 */
public class Main extends Activity implements UnbAds.Delegate {
    
    public static final boolean SOURCENEXT      = false;

    public static final boolean DEBUG           = false;
    public static final boolean DEBUG_T         = false;
    public static void trace( String msg ) {
    }
    public static void traced( String msg ) {
    }
	
	/**
	 * Return values of getLocaleType.
	 */
	public static final int LOCALE_TYPE_JP		= 0;
	public static final int LOCALE_TYPE_EN		= 1;
	
	public static final String LOG_TAG	= "chess_lite";
    
    static { System.loadLibrary( "app" ); }
    
    /**
     * Always created as a MainGLSurface in onCreate; the casts in onLowMemory and dispatchKeyEvent
     * depend on this.
     */
    private GLSurfaceView mGLView;

	private SoundPool sndPool;
	/**
	 * Matches sndres by index: sndIds[i] is the SoundPool id returned when sndres[i] was loaded.
	 */
	private int[] sndIds;
	private int[] sndres = {
		R.raw.put, R.raw.sound1, R.raw.sound2, R.raw.promotion
	};
	
	/**
	 * Created together with the Activity, so the runnables posted from requestFinish and onStart
	 * run on that thread's looper.
	 */
	private Handler handler        = new Handler();
	private boolean m_bInit        = false;
	/**
	 * Set to -1 by startSetting and to 0 when UnbAds reports an Ads event.
	 */
	private int m_unbAdsType;
	
	/* 指定されたサウンドプールのサウンドを鳴らす */
	void playSoundPool( int idx ) {
		// Indexes outside 0..3 are ignored; for example, idx 4 plays nothing. The sound plays at
		// full volume on both channels, priority 1, with no loop and normal rate.
		if( idx >= 0 && idx < sndres.length ) sndPool.play( sndIds[idx], 1.0f, 1.0f, 1, 0, 1.0f );
	}
	
	/**
	 * Assigned in onCreate before super.onCreate, so it is null until the first creation.
	 */
	public static Main m_app = null;
	static Main getApp() { return m_app; }
    
    void startBrowser() {
        // アプリ一覧のページを開く
        Intent in = new Intent();
        in.setAction( Intent.ACTION_VIEW );
        in.setData( Uri.parse( getResources().getString( R.string.app_list_url ) ) );
        startActivity( in );
    }
    
    void startMailToKifu( String subject, String text, String filepath ) {
        Intent sendMail = new Intent();
        sendMail.setAction( Intent.ACTION_SEND );
        // The rfc822 MIME type limits the chooser to apps that accept email messages.
        sendMail.setType( "message/rfc822" );
        
        sendMail.putExtra( Intent.EXTRA_SUBJECT, subject );
        sendMail.putExtra( Intent.EXTRA_TEXT, text);
        // An attachment is added only when a path is given, as a file Uri.
        if( filepath != null ) sendMail.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( new File(filepath) ) );
        
        startActivity( Intent.createChooser( sendMail, null ) );
    }

    
    /* APKのパスを返す */
    String getApkPath() {
        return getPackageResourcePath();
    }
    /* アプリデータの保存先を返す */
    String getAppDataPath() {
        return getFilesDir().getPath();
    }
    /* sdカードのパスを返す */
    String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }
    /* パッケージ名を返す */
    String getAppPackageName() {
        return getPackageName();
    }
	/* VersionNameを返す */
    String getAppVersionName() {
        // Returned unchanged if the package lookup throws NameNotFoundException.
        String verName = "0";
        
        try {
            // AndroidManifest.xmlのversionNameの取得
            PackageInfo packageInfo =
                        getPackageManager().getPackageInfo( getAppPackageName(), PackageManager.GET_META_DATA );
	        verName = packageInfo.versionName;
        }
        catch( PackageManager.NameNotFoundException e ) {
        }
        
        return verName;
    }
	
	/* アプリの初期化が済んだかを返す */
	boolean isAppInit()              { return m_bInit; }
	/* アプリの初期化完了フラグ */
	void setAppInit( boolean flag )   { m_bInit = flag; }
    
	/* 言語コードを返す */
	int getLocaleType() {
		Locale locale = Locale.getDefault();
		// Compares whole locale strings against "ja_JP": ja_JP gives LOCALE_TYPE_JP, while plain
		// "ja" or en_US gives LOCALE_TYPE_EN.
		return ( Locale.JAPAN.toString().equals( locale.toString() ) ? LOCALE_TYPE_JP : LOCALE_TYPE_EN );
	}
	boolean startLicenceCheck() { return true; }
	
	/*  Activity生成
	 */
	@SuppressWarnings( "deprecation" )
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		m_app = this;
		// Cleared on every creation, so isAppInit is false until setAppInit(true) is called again.
		setAppInit( false );
        
        trace( "Main onCreate" );
		super.onCreate( savedInstanceState );

		mGLView = new MainGLSurface( this );
		// requestFeature has to come before setContentView, because Android rejects window
		// features once content has been added.
		getWindow().requestFeature( Window.FEATURE_NO_TITLE );

        Locale locale = Locale.getDefault();
        traced( "Locale >> " + locale.toString() + " 言語タイプ:" + getLocaleType() + " 日本:" + Locale.JAPAN.toString() );
        traced( "データ保存先 > " + getAppDataPath() );
        traced( "SDカード保存先 > " + getSdCardPath() );
        traced( "パッケージ名 > " + getAppPackageName() );
        traced( "リソースのテキスト hello> " + getResources().getString( R.string.hello ) );

		trace( "setContentView 開始 this:" + this );
		setContentView( mGLView );
		
		// サウンド初期化
		sndPool = new SoundPool( 4, AudioManager.STREAM_MUSIC, 0 );
		// Sized from sndres, so adding a resource to sndres also gives it a slot here.
		sndIds= new int[ sndres.length ];

		// SoundPool.load works asynchronously, so a sound played right after onCreate may not be
		// ready yet.
		for( int i = 0; i < sndres.length; i ++ ) sndIds[i] = sndPool.load( this, sndres[i], 1 );

        // 音量調整ボタンで操作する指定
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

	    JUtil.init();

        // AdView生成
        initAdMob();
		
		// インタースティシャル
		initAdInterstitial();

        // UnbAds.start must run before UnbAds.obj() is used on the next line.
        UnbAds.start( getApplicationContext() );
        // Adsのロード開始
        UnbAds.obj().startDownload( getString( R.string.unb_ads_url ) );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        trace( "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode );
	}

	@Override
	protected void onPause() {
		super.onPause();

		// queueEvent runs the check on the GL thread, which owns the native renderer state.
		// isFinishing is read when the runnable runs, not when it is queued.
		view().queueEvent( new Runnable() {
			public void run() {
				if( isFinishing() ) NDKAPP.releaseApp();
			}
		});
		
        mGLView.onPause();

        // AdをStopする
        suspendAdMob();

        // After these releases m_ad, m_adRect and m_adfull are null, so later suspend, resume and
        // show calls skip them.
        if( isFinishing() ) {
            // メモリを開放するよ！！
            trace( ">>>>> アプリを終了させる" );

            // AdをDestoryする
            releaseAdMob();
            // 広告リソース解放
            releaseRectangleAd();
            // 広告リソース解放
            releaseInterstitial();
        }
	}

	@Override
	protected void onResume() {
        super.onResume();
        mGLView.onResume();

            // バナー表示
            resumeAdMob();
        trace( "Main onResume" );

    }

    @Override
    protected void onStart() {
        trace( "Main onStart" );
        super.onStart();
    }

    @Override
    protected void onStop() {
        trace( "Main onStop" );
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        trace( "Main onDestroy" );
        super.onDestroy();
        // Frees the loaded sounds; playSoundPool must not be called after this point.
        sndPool.release();
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		trace( "application memory warning!!!" );
		((MainGLSurface)mGLView).onLowMemory();
	}

	@Override
	public boolean dispatchKeyEvent( KeyEvent ev ) {
		// The GL surface sees each key first; if it returns true, the Activity's default handling
		// is skipped.
		return ((MainGLSurface)mGLView).onKeyEvent( ev ) ? true : super.dispatchKeyEvent( ev );
	}
    
	GLSurfaceView view() { return mGLView; }
	
	public void AppFinish() {
		 // 終了する
		trace( "アプリを終了させるよ！！！" );
		finish();
	}

    /* 別スレッドからアプリを終了させるためのもの */
    public void requestFinish() {
        // Posting through handler moves the finish call onto the handler's thread, whatever thread
        // calls this method.
        handler.post( new Runnable() {
            @Override
            public void run() {
                traced( "requestFinish >>>>>>>>>>>>>>>>>>>>>>>>" );
                AppFinish();
            }
        });
    }

    public void startSetting( int settingID ) {
        // Reset before each setting, so a value of 0 afterwards shows that the Ads callback ran
        // for this setting.
        m_unbAdsType = -1;
        UnbAds.obj().startSetting( settingID, this, this );
        TRACE( "startSetting %d(-1:なし 0:広告要求)", m_unbAdsType );
    }

    @Override
    public void onStart( Activity sender, UnbAds.DelegateType type ) {
        TRACE( "onStart (%d)", UnbAds.obj().m_settingID );
        // Ads schedules the interstitial on the handler thread; All opens the app page from the
        // sending Activity; other types are ignored.
        switch( type ) {
            case Ads:
                {
                    // ad用の処理
                    TRACE( "インタースティシャル広告 (%d)", UnbAds.obj().m_settingID );
                    m_unbAdsType = 0;
                    /* インタースティシャルを表示 */
                    handler.post( new Runnable() {
                        public void run() {
                            showInterstitial();
                        }
                    });
                }
                break;
            case All:
                sender.startActivity( new Intent( "android.intent.action.VIEW",
                	Uri.parse( getString( R.string.unb_app_url ) ) ) );
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onStop( Activity sender, UnbAds.DelegateWhich which ) {
        TRACE( "onStop (%d)", UnbAds.obj().m_settingID );
        // Both Close and Next only trace the current setting ID.
        switch( which ) {
            case Close:
                // ダイアログを閉じる時の処理
                TRACE( "閉じる (%d)", UnbAds.obj().m_settingID );
                break;
            case Next:
                // 次へ移る時の処理
                TRACE( "次へ (%d)", UnbAds.obj().m_settingID );
                break;
            default:
                break;
        }
    }
    
    
    /*
     *   AdMob
     */
	
	private final String MY_AD_UNIT_ID_320x50 = "YOUR_BANNER_AD_UNIT_ID";
	
	/**
	 * m_ad is the 320x50 banner and m_adRect the 300x250 rectangle; releaseAdMob sets both to
	 * null.
	 */
	AdBanner m_ad = null;
	AdBanner m_adRect = null;
	
	static void TRACE( String fmt, Object... args ) {
	}
	
	/* バナーの初期化 */
	void initAdMob() {
		// Banner is created with ad type TYPE_NONE; startAdMob switches it to TYPE_B_C.
		m_ad = new AdBanner( this, MY_AD_UNIT_ID_320x50, AdBanner.ST_320_050, "B320x050_" );
		// MY_AD_UNIT_ID_320x250 is declared further down, but it is a compile-time constant and
		// initAdMob runs from onCreate, so its value is already set here.
		m_adRect = new AdBanner( this, MY_AD_UNIT_ID_320x250, AdBanner.ST_300_250, "R300x250_" );
	}
	
	/* バナー表示開始 */
	void startAdMob() {
		// The type check keeps repeated calls from restarting an ad already in TYPE_B_C.
		if( m_ad != null       && !m_ad.isAdType(AdBanner.TYPE_B_C)       ) { m_ad.setAdType(AdBanner.TYPE_B_C);       m_ad.startAd(); }
	}
	
	private final String MY_AD_UNIT_ID_320x250 = "YOUR_BANNER_AD_UNIT_ID";

	
	void showAdViewLayout() {
	}
	
	/* バナー停止 */
	void stopAdMob() {
		// Switching back to TYPE_NONE also goes through startAd; the check skips the call when
		// already in TYPE_NONE.
		if( m_ad != null       && !m_ad.isAdType(AdBanner.TYPE_NONE)       ) { m_ad.setAdType(AdBanner.TYPE_NONE);       m_ad.startAd(); }
	}
	/* バナー一時停止 */
	void suspendAdMob() {
		// Each ad is checked for null on its own, since releaseAdMob may already have cleared it.
		if( m_ad != null ) m_ad.suspend();
		
		if( m_adRect != null ) m_adRect.suspend();
	}
	/* バナー再開 */
	void resumeAdMob() {
		if( m_ad != null ) m_ad.resume();
		
		if( m_adRect != null ) m_adRect.resume();
	}
	/* バナー終了＆破棄 */
	void releaseAdMob() {
		releaseAdMob( false );
	}
	/* バナー終了＆破棄 */
	void releaseAdMob( boolean destroy_all ) {
		// Both ads are released and set to null whatever destroy_all is.
		if( m_ad != null       ) { m_ad.release( true );       m_ad = null; }
		
		if( m_adRect != null ) { m_adRect.release( true ); m_adRect = null; }
	}
	/* 読み込み */
	void loadAdMob() {
	}
	/* 表示 */
	void showAdMob() {
	}
	/* 非表示 */
	void hideAdMob() {
		hideAdMob( false );
	}
	
	/* 非表示 */
	void hideAdMob( boolean destroy_all ) {
	}
	
	/* レクタングル広告表示開始 */
	void startRectangleAd() {
		// Works like startAdMob, but for the rectangle ad.
		if( m_adRect != null && !m_adRect.isAdType(AdBanner.TYPE_B_C) ) { m_adRect.setAdType(AdBanner.TYPE_B_C); m_adRect.startAd(); }
	}
	void setRelativeLayoutRectangleAd( int w, int h ) {
	}
	void showRectangleAd() {
	}
	/* レクタングル広告非表示 */
	void hideRectangleAd() {
		// Works like stopAdMob: the type check skips the call when the rectangle is already in
		// TYPE_NONE.
		if( m_adRect != null && !m_adRect.isAdType(AdBanner.TYPE_NONE) ) { m_adRect.setAdType(AdBanner.TYPE_NONE); m_adRect.startAd(); }
	}
	void releaseRectangleAd() {
	}
	
	
	private final String MY_INTERSTITIAL_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

	/**
	 * Created in initAdInterstitial. start begins loading and show displays the ad;
	 * releaseInterstitial releases it and sets it to null.
	 */
	private AdInterstitial m_adfull = null;
	
	void initAdInterstitial() {
		/* インタースティシャル初期化 */
		m_adfull = new AdInterstitial( this, MY_INTERSTITIAL_UNIT_ID );
	}
	void startInterstitial() {
		/* インタースティシャル読み込み開始 */
		if( m_adfull != null ) m_adfull.start();
	}
	void showInterstitial() {
		/* インタースティシャル表示 */
		if( m_adfull != null ) m_adfull.show();
	}
	void releaseInterstitial() {
		/* インタースティシャル終了 */
		if( m_adfull != null ) {
			m_adfull.release();
			// Setting it to null makes any later startInterstitial or showInterstitial call do
			// nothing.
			m_adfull = null;
        }
	}
}
