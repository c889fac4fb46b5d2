/*
 * Splash screen that fades the logo in over 1 s, holds it for 1 s with a delayed handler post, and
 * fades it out over 1 s. When the fade-out ends it hides the logo, starts Main and finishes
 * itself. Each step is started from the end of the one before it.
 */
package unbalance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

import tr.bririmex.game.chess.R;

public class LogoActivity extends Activity {
	
	private ImageView logoImage;
	private final Handler handler = new Handler();
	/**
	 * Posted with a delay when the fade-in ends, and starts the fade-out.
	 */
	private Runnable startRunnable = new Runnable() {
		@Override
		public void run() {
			startFadeOut();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// タイトルバーを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// レイアウトXMLを設定
		setContentView(R.layout.main_logo);
		// ImageView用のUI部品を取得
		logoImage = findViewById(R.id.main_logo);

		// Runs after findViewById, because the fade-in animates logoImage.
		startFadeIn();

	}
	
	void startFadeIn() {
		// Alpha値を0から1に変化させる
		AlphaAnimation ani = new AlphaAnimation(0f, 1f);
		// アニメーションの再生時間(ミリ秒）
		ani.setDuration(1000);
		// アニメーションの終了時に動かすハンドラーを設定する
		ani.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(final Animation animation) {
				// ハンドラに処理を登録する
				handler.postDelayed(startRunnable,1000);
			}
			@Override
			public void onAnimationRepeat(final Animation animation) {
			}
			@Override
			public void onAnimationStart(final Animation animation) {
			}
		});
		// アニメーションを開始する
		logoImage.startAnimation(ani);
	}

	void startFadeOut() {
		// Alpha値を1から0に変化させる
		AlphaAnimation ani = new AlphaAnimation(1f, 0f);
		// アニメーションの再生時間(ミリ秒）
		ani.setDuration(1000);
		// アニメーションの終了時に動かすハンドラーを設定する
		ani.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(final Animation animation) {
				// Without fillAfter the view would return to full alpha when the fade ends, so it
				// is hidden here.
				logoImage.setVisibility(View.INVISIBLE);
				startNextActivity();
			}
			@Override
			public void onAnimationRepeat(final Animation animation) {
			}
			@Override
			public void onAnimationStart(final Animation animation) {
			}
		});
		// アニメーションを開始する
		logoImage.startAnimation(ani);
	}
	
	void startNextActivity() {
		// 次のアクティビティへ遷移する
		Intent intent = new Intent(this, Main.class);
		// The finish after this keeps Back from returning to the splash screen.
		startActivity(intent);
		// このアクティビティを破棄する
		finish();
	}
}
