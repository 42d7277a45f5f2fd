/*
 * Runs at app start and, when a network is available, fetches ad settings and a cross-promotion
 * list in parallel; activities read the results from its public fields. The ad response fills the
 * key fields from each result entry with the matching adtype and clears AD_FAILED. The promotion
 * response is a comma-separated list: the first item is an image sheet that is cut into a 4x4 grid
 * of bitmaps for xPromImages, and the remaining items are link URLs. Each flag starts true and is
 * cleared only by a success, so a reader that runs before a response sees the failure value.
 */
package com.example.adtsample;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mafa.LaoDieTianPinDian.R;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomApp extends Application {
	private SharedPreferences sp;
	public String sspVidoKey;
	public String baidu_APP_ID;
	public String bannerPercent;
	public String interstitialPercent;
	public String interstitialKey;
	public String sspBannerKey;
	public String sspInterstitialKey;
	public String sspOther;
	/**
	 * Null until the sheet download succeeds; AppEntry checks this before it shows the grid.
	 */
	public List<Bitmap> xPromImages;
	public boolean AD_FAILED = true;
	public boolean NO_CONN = true;
	public boolean XPROM_FAILED = true;
	/**
	 * Links in the same order as the list items that follow the image URL.
	 */
	public String[] xPromURLs;

	private void requestADConfig() {

		final AsyncHttpClient client = new AsyncHttpClient();
		String url = String.format(
				"http://ads.example/ad/get-app-sspad.php?i=%s&o=%s&l=%s&v=%s",
				getString(R.string.managed_id), "Android", "zh-CN", "1.0.0");
		client.setTimeout(10000);
		client.get(url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				try {
					JSONArray jsonarray = response.getJSONArray("result");
					// Each matching entry is applied in turn, so for every key the last match
					// wins.
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jsonObj = jsonarray.getJSONObject(i);
						if (jsonObj.getString("adtype").equals("BAIDU")) {
							setupAdSettings(jsonObj);
							// Cleared even when setupAdSettings hit a JSON error, because that
							// method catches its own exception.
							AD_FAILED = false;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				AD_FAILED = true;
			}
		});
	}
	
	private void requestXPromotionConfig(){
		final AsyncHttpClient client = new AsyncHttpClient();
		String url = String.format(
				"http://ads.example/ad/get-ad.php?i=%s&o=%s&l=%s&v=%s",
				getString(R.string.managed_id), "Android", "zh-CN", "1.0.0");
		client.setTimeout(10000);
		client.get(url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// Example: "a,b,c" gives the sheet URL a and the link list [b, c].
					String[] xPromImageURLs = response.getString("result").split(",");
					// Only starts the download; the links below are stored before the image
					// arrives.
					getHttpBitmap(xPromImageURLs[0]);
					xPromURLs = new String[xPromImageURLs.length-1];
					for(int i=1;i<xPromImageURLs.length;i++){
						xPromURLs[i-1] = xPromImageURLs[i];
					}
					Log.i("CustomApp", "XProm loaded");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				XPROM_FAILED = false;
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				XPROM_FAILED = true;
			}
		});
	}

	/**
	 * Copies the eight key and percent strings. If a key is missing, the exception stops copying
	 * at that field: earlier fields keep their new values, and that field and the later ones keep
	 * their old values.
	 */
	private void setupAdSettings(JSONObject jsonObj) {
		try {
			baidu_APP_ID = jsonObj.getString("bannerKey");
			bannerPercent = jsonObj.getString("bannerPercent");
			interstitialKey = jsonObj.getString("interstitialKey");
			interstitialPercent = jsonObj.getString("interstitialPercent");
			sspOther = jsonObj.getString("sspOther");
			sspVidoKey = jsonObj.getString("sspVidoKey");
			sspInterstitialKey = jsonObj.getString("sspInterstitialKey");
			sspBannerKey = jsonObj.getString("sspBannerKey");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		try {// 有网络
			// getActiveNetworkInfo returns null when there is no network; the resulting exception
			// lands in the catch and is treated as offline.
			if (connectivityManager.getActiveNetworkInfo().isAvailable()) {
				NO_CONN = false;
				requestADConfig();
				requestXPromotionConfig();
			} else { // 没网络
				AD_FAILED = true;
				NO_CONN = true;
			}
		} catch (Exception e) {
			AD_FAILED = true;
			NO_CONN = true;
		}
	}
	
	
	/**
	 * Cuts bitmap into xPieces by yPieces equal tiles in row-major order, with tile i at column i
	 * % xPieces and row i / xPieces. Integer division drops leftover pixels: a 1000 px wide sheet
	 * split 4 ways gives 250 px tiles, and a 1001 px sheet leaves its last pixel column unused.
	 */
	private List<Bitmap> splitImage(Bitmap bitmap,int xPieces,int yPieces){
		List<Bitmap> bitmaps = new LinkedList<Bitmap>();
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int perWidth = width/xPieces;
		int perHeight = height/yPieces;
		int pieceNum =xPieces*yPieces;
		for(int i=0;i<pieceNum;i++){
			bitmaps.add(Bitmap.createBitmap(bitmap, (i%xPieces)*perWidth, (i/xPieces)*perHeight, perWidth, perHeight));
		}		
		return bitmaps;		
	}

	public  void getHttpBitmap(String url) {
		final AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] body) {
            
            	Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0,body.length);
            	// Set from the network callback, so readers see the tiles only after this has run.
            	xPromImages = splitImage(bitmap,4,4);
            	Log.i("CustomApp", "Bitmaps~");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] responseBody, Throwable error) {
            }
        });
	}
}
