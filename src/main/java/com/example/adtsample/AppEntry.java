/*
 * Adds ads and a one-time cross-promotion grid on top of the base app entry screen. onCreate
 * scales sizes by the longer screen side against 2048 px and loads an icon ad. Unless the
 * banner_pos resource starts with NONE, it then places a banner in an overlay and posts a usage
 * report. The first back press opens the promotion grid if CustomApp has already downloaded its
 * images, and any later press asks before exiting. All ad keys, images, links and the connectivity
 * flag come from CustomApp fields that fill in asynchronously at startup, and the music stream
 * stays muted while the activity is paused.
 */
package com.example.adtsample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobads.IconsAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mafa.LaoDieTianPinDian.R;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class AppEntry extends air.com.adobe.appentry.AppEntry {

    /**
     * Stays null when banner_pos is NONE, and onDestroy checks for that before destroying it.
     */
    AdView adView;
    /**
     * Set only in sendAnalysis; the editor below is also reused later by that method's success
     * callback.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Ratio of the longer screen side to 2048 px, used to scale margins and insets; it is 1.0
     * until onCreate computes it.
     */
    private float scaleFactor = 1.0f;
    /**
     * Once set, later back presses skip the grid and go to the exit dialog.
     */
    private boolean promotionShown = false;
    AudioManager mAudioManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        DisplayMetrics dm = new DisplayMetrics();  
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: a 1920x1080 screen gives 1920/2048 = 0.9375, so a 40 px inset becomes (int)37.5
        // = 37 px.
        scaleFactor = Math.max(dm.heightPixels, dm.widthPixels )/2048f; 
        
        mAudioManager =(AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
    
        // 图标广告
        String interstitialAppId = ((CustomApp) getApplication()).sspBannerKey;       
        IconsAd iconsAd = new IconsAd(this,interstitialAppId);
        // Loaded before the banner_pos check, so it runs even when no banner is placed.
        iconsAd.loadAd(AppEntry.this);
        
        // banner_pos has the form VERTICAL-HORIZONTAL; for example, BOTTOM-CENTER splits into
        // [BOTTOM, CENTER]. Index 1 is read below, so any value other than NONE needs both parts.
        String[] bannerPos = getString(R.string.banner_pos).split("-");
        // Returning here also skips sendAnalysis, so no report is posted when the banner is turned
        // off.
        if(bannerPos[0].equals("NONE")) return;
        
        String bannerAppId = ((CustomApp) getApplication()).sspBannerKey;
        adView = new AdView(this, bannerAppId);
        // The callbacks only log the ad lifecycle; none of them change layout or fields.
        adView.setListener(new AdViewListener() {

            @Override
            public void onAdShow(JSONObject info) {
                Log.w("", "onAdShow " + info.toString());
            }

            @Override
            public void onAdReady(AdView adView) {
                Log.w("", "onAdReady " + adView);
            }


            @Override
            public void onAdFailed(String reason) {
                Log.w("", "onAdFailed " + reason);
            }

            @Override
            public void onAdClick(JSONObject info) {
                Log.w("", "onAdClick " + info.toString());

            }
            
            @Override
            public void onAdSwitch() {
                Log.w("", "onAdSwitch");
            }

        });
        
        RelativeLayout rl = new RelativeLayout(this);
        // A full-screen RelativeLayout on the content root lets the banner be placed with
        // parent-alignment rules over the existing content.
        getRootView(this).addView(rl, new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        
        RelativeLayout.LayoutParams  params = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
        // A vertical part other than TOP or BOTTOM adds no rule, which leaves the banner at
        // RelativeLayout's default top edge. Likewise, an unknown horizontal part leaves it at the
        // left.
        if(bannerPos[0].equals("TOP")) params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        else if(bannerPos[0].equals("BOTTOM")) params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if(bannerPos[1].equals("LEFT")) params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        else if(bannerPos[1].equals("RIGHT"))  params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        else if(bannerPos[1].equals("CENTER")) params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        rl.addView(this.adView, params);
        // CustomApp.onCreate sets NO_CONN from its connectivity check, so a report is posted only
        // when a network was found at startup.
        if(!((CustomApp) getApplication()).NO_CONN){
            sendAnalysis();
        }
        
    }
    
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnVal = false;
        // Every back key-down is consumed here and returns true, so the base activity never sees
        // back presses; other keys pass through to it.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // The grid is shown at most once per activity instance, and only after the image
            // download has set xPromImages.
            if (!promotionShown && ((CustomApp) getApplication()).xPromImages != null) {
                promotionShown = true;
                showXPromotion();
            } else {
                showAlert();
            }
            returnVal = true;
        } else {
            returnVal = super.onKeyDown(keyCode, event);
        }
        return returnVal;
    }
    
    /**
     * Builds a modal overlay from the background and frame of addXPromotionBg, plus two rows of
     * four square tiles centred on screen, each opening its own link. It reads indices 0 to 7 of
     * both xPromImages and xPromURLs, so both need at least eight entries.
     */
    private void showXPromotion(){       
    	/**********************************************
    	 *   Create Layouts and addEvent
    	 **********************************************/
         final RelativeLayout rl = new RelativeLayout(this);
         getRootView(this).addView(rl, new RelativeLayout.LayoutParams(
                 LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
         RelativeLayout.LayoutParams lp;
         addXPromotionBg(rl);
         
         DisplayMetrics dm = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(dm);
         
         ImageView img;
         // Stays WRAP_CONTENT when the orientation is neither landscape nor portrait.
         int width = LayoutParams.WRAP_CONTENT;
         if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { /*横屏*/
             // Landscape tile side is the longer screen side minus 240 scaled px, divided by four;
             // for a positive span the min always picks the quarter. Example: 1920 px at factor
             // 0.9375 gives (1920 - 225) / 4 = 423 px.
             width = Math.min((Math.max(dm.widthPixels, dm.heightPixels) - (int)(240 * scaleFactor)) / 4, (Math.max(dm.widthPixels, dm.heightPixels) - (int)(240 * scaleFactor))/2); 
         } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { /*竖屏*/
             // Portrait uses the shorter side instead. Example: 1080 px at factor 0.9375 gives
             // (1080 - 225) / 4 = 213 px.
             width = (Math.min(dm.widthPixels, dm.heightPixels) - (int)(240 * scaleFactor)) / 4;
         }
         List<Bitmap> xPromImages = ((CustomApp) getApplication()).xPromImages;
         String[] xPromURLs = ((CustomApp) getApplication()).xPromURLs;

         LinearLayout l1 = new LinearLayout(this);
         LinearLayout l2 = new LinearLayout(this);
         // Tiles 0 to 3 form the top row and tiles 4 to 7 the bottom row; tile i opens
         // xPromURLs[i].
         for(int i=0;i<4;i++){
             img = new ImageView(this);  
             img.setImageBitmap(xPromImages.get(i)); 
             img.setScaleType(ScaleType.FIT_XY); 
             img.setLayoutParams(new LayoutParams(width,width)); 
             addTouchEvent(img,xPromURLs[i]);
             l1.addView(img);
         }
         for(int i=4;i<8;i++){
           img = new ImageView(this);  
           img.setImageBitmap(xPromImages.get(i)); 
           img.setScaleType(ScaleType.FIT_XY); 
           img.setLayoutParams(new LayoutParams(width,width)); 
           addTouchEvent(img,xPromURLs[i]);
           l2.addView(img);
         }
         lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
         lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
         lp.addRule(RelativeLayout.CENTER_VERTICAL);
                           
         LinearLayout.LayoutParams rowParams = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
         // The same params object goes to both rows, so each row gets a 15 px scaled top margin,
         // e.g. 14 px at factor 0.9375.
         rowParams.topMargin = (int)(15*scaleFactor);
         
         LinearLayout lt = new LinearLayout(this);
         lt.setOrientation(LinearLayout.VERTICAL);
         lt.addView(l1,rowParams);
         lt.addView(l2,rowParams);
         
         // Added after the background images, so the tiles draw above them and get touches first.
         rl.addView(lt,lp);
    }
       
    /**
     * Confirming finishes the activity and then ends the whole process with System.exit;
     * cancelling only closes the dialog.
     */
    private void showAlert(){
        new AlertDialog.Builder(AppEntry.this)
        .setTitle("您按下了返回键，再次按返回退出")
        .setMessage("确认要退出么？")
        .setPositiveButton("确定", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppEntry.this.finish();
                System.exit(0);
            }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }
    
    /**
     * Adds a full-screen backdrop and a centred, side-inset frame image to rl, then wires their
     * touch handling. It returns the same rl, which showXPromotion does not use.
     */
    private RelativeLayout addXPromotionBg(RelativeLayout rl){
        
        RelativeLayout.LayoutParams lpBg = new  RelativeLayout.LayoutParams
        (LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
        ImageView imgBg = new ImageView(this);  
        imgBg.setImageResource(R.drawable.modal); 
        imgBg.setScaleType(ScaleType.FIT_XY); 
        imgBg.setLayoutParams(lpBg);
        
        lpBg = new  RelativeLayout.LayoutParams
                (LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
        // Example: with factor 0.9375, each side is inset (int)37.5 = 37 px.
        lpBg.leftMargin = (int)(40 * scaleFactor);
        lpBg.rightMargin = (int)(40 * scaleFactor);
        lpBg.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpBg.addRule(RelativeLayout.CENTER_VERTICAL);
        ImageView img = new ImageView(this);  
        img.setImageResource(R.drawable.xprom); 
        img.setScaleType(ScaleType.FIT_CENTER); 
        img.setLayoutParams(lpBg); 
        // The frame must be added after the backdrop so it draws above it and gets touches first.
        rl.addView(imgBg);
        rl.addView(img);
        
        // Touching the upper right quarter closes the promotion
        OnTouchListener otl = new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // x and y are relative to the frame view and are compared with half the display
                // size. Any event type in that region, ACTION_DOWN included, removes the whole
                // overlay.
                if(x>dm.widthPixels/2 && y < dm.heightPixels/2 ) 
                    getRootView(AppEntry.this).removeView(rl);
                // Returning true consumes every touch on the frame, so nothing underneath reacts.
                return true;
            }
        };        
        img.setOnTouchListener(otl);
        // Swallow touches on the background
        imgBg.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming these touches stops them reaching the banner or game content below
                // while the overlay is up.
                return true;
            }
        });
        
        return rl;
    }
    
    /**
     * Opens url with an ACTION_VIEW intent when a touch lifts on the tile.
     */
    private void addTouchEvent(ImageView img, final String url){
        OnTouchListener otl = new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Earlier events are still consumed by returning true; without that, the view
                // would not receive the later ACTION_UP.
                if (event.getAction() != MotionEvent.ACTION_UP) return true;
                Uri uri = Uri.parse(url);  
                Intent it = new Intent(Intent.ACTION_VIEW, uri);  
                startActivity(it); 
                return true;
            }
        }; 
        img.setOnTouchListener(otl);
    }
    
    
    private static ViewGroup getRootView(Activity context) {
        // This content frame is the parent that both the banner overlay and the promotion overlay
        // are added to.
        return context.findViewById(android.R.id.content);
    }
    
    /**
     * Counts launches in the analysis preferences and posts appID, newUser and the count. newUser
     * stays true until a post succeeds, and every launch on the new-user path resets the count to
     * 1. Example: a successful first launch stores 0, so the next launch posts newUser=false with
     * count 1; if that post fails, the launch after it posts 2.
     */
    private void sendAnalysis() {
        sp = getSharedPreferences("analysis", MODE_PRIVATE);
        editor  = sp.edit();
        
        if(sp.getString("newUser", "true").equals("true")){
            editor .putLong("cachePlayTimes", 1);
            editor .commit(); 
        }else{
            long cachePlayTimes = sp.getLong("cachePlayTimes", 1);
            cachePlayTimes++;
            editor.putLong("cachePlayTimes",cachePlayTimes);
            editor .commit(); 
        }
        
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appID", getString(R.string.managed_id));
        params.put("newUser", sp.getString("newUser","true"));
        params.put("cachePlayTimes", "" + sp.getLong("cachePlayTimes",1));
        client.post("http://ads.example/ad/analysis.php", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,

                    byte[] body) {                      
                        Log.i("CustomApp", "sendAnalysis sent succesfully");
                        // On success the user is marked as returning and the counter is zeroed for
                        // the next launch. On failure both values are kept and the count keeps
                        // growing.
                        editor.putString("newUser", "false");
                        editor.putLong("cachePlayTimes",0);
                        editor.commit(); 
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {
                        Log.i("CustomApp", "sendAnalysis sent failed");
                    }
                });        
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // Reverses the mute set in onPause.
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }
    
    @Override
    public void onPause(){
        super.onPause();
        // Mutes the music stream whenever the activity leaves the foreground.
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

}
