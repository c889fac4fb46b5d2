/*
 * Static bridge through which the game reaches the Main activity for ads, quitting, sound,
 * browser, mail, license and locale. The ad and quit methods post message codes to m_handler, so
 * that Main runs them on the thread that called init; init must run first, or m_handler is null.
 * The other calls go to Main directly on the caller's thread. The text helpers measure text with a
 * Paint or draw it into a bitmap and return its pixels.
 */
package unbalance;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class JUtil {
	/**
	 * Unlike the ad classes, this TRACE has no DEBUG switch and always logs.
	 */
	static void TRACE(String fmt,Object... args) {
		Log.d("chess_lite",String.format(fmt,args));
	}
	
	static final int MSG_NONE         =0;
	static final int MSG_QUIT         =1;
	static final int MSG_START_BANNER =2;
	static final int MSG_STOP_BANNER  =3;
	static final int MSG_START_BANNER_RECT  =4;
	static final int MSG_STOP_BANNER_RECT  =5;
	static final int MSG_START_INTERSTITIAL  =6;
	static final int MSG_SHOW_INTERSTITIAL  =7;
	
	static Handler m_handler;
	
	
	static void init() {
		m_handler = createHandler();
	}
	static Handler createHandler(){
		// A Handler made without a Looper argument binds to the current thread's Looper, so init
		// must be called on a thread that has one.
		return (new Handler() {
		    @Override
		    public void handleMessage(Message message) {
		    	switch(message.what) {
		    	case MSG_QUIT:
		    		Main.getApp().finish();
		    		break;
		    	case MSG_START_BANNER:
		    		Main.getApp().startAdMob();
		    		break;
		    	case MSG_STOP_BANNER:
		    		Main.getApp().stopAdMob();
		    		break;
		    	case MSG_START_BANNER_RECT:
		    		Main.getApp().startRectangleAd();
		    		break;
		    	case MSG_STOP_BANNER_RECT:
		    		Main.getApp().hideRectangleAd();
		    		break;
		    	case MSG_START_INTERSTITIAL:
		    		TRACE("MSG_START_INTERSTITIAL>>>>>>>>>>>>>>>>>>>>>>>>>");
		    		Main.getApp().startInterstitial();
		    		break;
		    	case MSG_SHOW_INTERSTITIAL:
		    		TRACE("MSG_SHOW_INTERSTITIAL>>>>>>>>>>>>>>>>>>>>>>>>>");
		    		Main.getApp().showInterstitial();
		    		break;
		    	// Unknown codes, MSG_NONE among them, are ignored.
		    	default:
		    		break;
		    	}
		    }
		});
	}
	
	//Admob用
	static void	startBanner(){
		m_handler.sendEmptyMessage(MSG_START_BANNER);
	}
	static void	stopBanner(){
		m_handler.sendEmptyMessage(MSG_STOP_BANNER);
	}
	static void startBannerRect(){
		m_handler.sendEmptyMessage(MSG_START_BANNER_RECT);
	}
	static void stopBannerRect(){
		m_handler.sendEmptyMessage(MSG_STOP_BANNER_RECT);
	}
	public static void requestFinish() {
		m_handler.sendEmptyMessage(MSG_QUIT);
	}
	//インステステシャル用
	static void startInterstitial(){
		m_handler.sendEmptyMessage(MSG_START_INTERSTITIAL);
	}
	static void showInterstitial(){
		m_handler.sendEmptyMessage(MSG_SHOW_INTERSTITIAL);
	}
	//unbAdsLite用
	static void startSettingUnbAds(int settingID){
		// Runs directly on the calling thread, not through the handler.
		Main.getApp().startSetting(settingID);
	}

	public static int getTextWidth(String text, int fontsize) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(fontsize);
        int w = (int)paint.measureText(text);
        return w;
    }
	public static int getTextHeight(String text, int fontsize) {
    	Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(fontsize);
        // Height is the rounded-up ascent plus the rounded-up descent; for an ascent of -11.2 and
        // a descent of 2.9 this gives 12 + 3 = 15.
        float as = Math.abs(paint.ascent());
        float ds = Math.abs(paint.descent());
        int h = (int)Math.ceil(as) + (int)Math.ceil(ds);
        return h;
    }
	// flag: 8=左寄せ 16=右寄せ 32=上寄せ 64=下寄せ (指定なしは中央)
	public static int[] getTextPixels(String text,int w,int h,int fontsize,int flag) {
		// Draws white text into a transparent w-by-h ARGB bitmap, one row for each line split at a
		// newline, and returns its pixels row by row (length w*h).
		Paint paint = new  Paint();
		int mgn=0;			//行間
		int x,y,ofs,len;
		
		paint.setAntiAlias(true);
		paint.setTextSize(fontsize);
        paint.setColor(Color.WHITE);

        Bitmap bmp = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        
        int line = 1;
        y  = (int)(-paint.ascent());		//ベースラインを計算
        float as = Math.abs(paint.ascent());
        float ds = Math.abs(paint.descent());
        int oy  = (int)Math.ceil(as);
        int fonth = (int)Math.ceil(as) + (int)Math.ceil(ds);
		// The line count is the number of newlines plus one; "a\nb\n" gives 3, the last one empty.
		for(ofs=0;;){
			len = text.substring(ofs).indexOf("\n");
			if(len<0){
				break;
			}
			line++;
			ofs += len+1;
		}
		// Places the first baseline. If both 32 and 64 are set, the value 96 falls to the default
		// and the text is centred, and the same holds for 8 and 16 below. Centred example: h =
		// 100, fonth = 15, 2 lines, ascent 12 gives (100 - 30) / 2 + 12 = 47.
		switch(flag & (32|64)){
		case 32:		y = oy;
								break;
		case 64:	y = h-(fonth*line+(line-1)*mgn)+oy;
								break;
		default:
			                    y = (h-(fonth*line+(line-1)*mgn))/2+oy;
								break;
		}
		for(ofs=0;;){
			len = text.substring(ofs).indexOf("\n");
			if(len<0){
				int ww = (int)paint.measureText(text.substring(ofs));
				switch(flag & (8|16)){
				case 8:	x = 0;   	 break;
				// A line wider than w gets a negative x and is clipped on the left.
				case 16:	x = w-ww; 	 break;
				default: 		        x = (w-ww)/2; break;
				}
				canvas.drawText(text.substring(ofs), x, y, paint);
				break;
			}else{
				// An empty line draws nothing but still moves the baseline down one line.
				if(len>0){
					int ww = (int)paint.measureText(text.substring(ofs,ofs+len));
					switch(flag & (8|16)){
					case 8:	x = 0;   	 break;
					case 16:   x = w-ww; 	 break;
					default: 		        x = (w-ww)/2; break;
					}
					canvas.drawText(text.substring(ofs,ofs+len), x, y, paint);
				}
				y += fonth+mgn;
			}
			ofs += len+1;
		}
		int[] img = new int[w*h];
		// Reads the bitmap with a stride of w, so row r starts at img[r*w].
		bmp.getPixels(img,0,w,0,0,w,h);
		return img;
	}

	public static void playSE(int idx) {
		Main.getApp().playSoundPool(idx);
	}
	
	public static void startBrowserAppList() {
		Main.getApp().startBrowser();
	}
	
	public static void startMailToKifuData(String subj,String mailText,String fname) {
		
		Main.getApp().startMailToKifu(subj,mailText,fname);
		
	}
	
	public static boolean startLicenseActivity(){
		return Main.getApp().startLicenceCheck();
	}
	
	//ロケールのタイプ
	public static int getLocaleType(){
		return Main.getApp().getLocaleType();
	}
	

	
	
}
