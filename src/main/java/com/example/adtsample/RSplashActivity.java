/*
 * Shows a placeholder layout for two seconds, then opens AppEntry directly, or, when CustomApp has
 * ad settings, swaps in the splash layout and requests a splash ad. A failed ad goes straight to
 * AppEntry. Dismissal goes through jumpWhenCanClick, which waits for onRestart if the activity
 * lacks window focus, as when another screen has been opened.
 */
package com.example.adtsample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;
import com.mafa.LaoDieTianPinDian.R;

public class RSplashActivity extends Activity {
	public boolean waitingOnRestart = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presplash);
		// The delay gives CustomApp's ad request time to answer before AD_FAILED is read; the
		// isFinishing check skips everything if the activity is already closing.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (((CustomApp) getApplication()).AD_FAILED) {
					jump();
				} else {
					AdView.setAppSid(getApplicationContext(),

					((CustomApp) getApplication()).baidu_APP_ID);
					splashAd();
				}
			}
		}, 2*1000);

	}

	@Override
	protected void onRestart() {
	    super.onRestart();
		//用户打开了其他activity
		if (waitingOnRestart) {
			//跳转到主界面
			jumpWhenCanClick();
		}
	}
	
	private void jump() {
		startActivity(new Intent(RSplashActivity.this, AppEntry.class));
		finish();
	}

	private void jumpWhenCanClick() {
		Log.d("test", "this.hasWindowFocus():" + this.hasWindowFocus());
		// A second call, made once waitingOnRestart is set, jumps whatever the focus.
		if (this.hasWindowFocus()||waitingOnRestart) {
			jump();
		} else {
			waitingOnRestart = true;
		}
	}
	
	

	private void splashAd() {
		// 设置布局为包含开屏区域，需要用户填充
		setContentView(R.layout.splash);
		RelativeLayout adsParent = this
				.findViewById(R.id.adsRl);

		/**
		 * 创建开屏监听器
		 */
        SplashAdListener listener = new SplashAdListener() {

			@Override
			public void onAdDismissed() {
				Log.i("RSplashActivity", "onAdDismissed");
				 jumpWhenCanClick(); // 跳转至您的应用主界面
			}

			@Override
			public void onAdFailed(String reason) {
				Log.i("RSplashActivity", "onAdFailed");
				jump();// 跳转至您的应用主界面
			}

			@Override
			public void onAdPresent() {
				Log.i("RSplashActivity", "onAdPresent");
			}

			@Override
			public void onAdClick() {
				Log.i("RSplashActivity", "onAdClick");
				// 设置开屏可接受点击时，该回调可用
			}
		};

		
		/**
		 * 请求广告展示开屏，构造SplshAd后广告请求即开始
		 */
        String sspOther = ((CustomApp) getApplication()).sspOther;
        new SplashAd(this, adsParent, listener, sspOther,true);
	}
}
