// Stand-in for the Baidu ad SDK's splash ad: it shows nothing, and tells its listener
// that the ad was presented and then dismissed.
package com.baidu.mobads;

import android.content.Context;
import android.view.ViewGroup;

public class SplashAd {
    public SplashAd(Context context, ViewGroup adsParent, SplashAdListener listener, String adPlaceId, boolean canClick) {
        listener.onAdPresent();
        listener.onAdDismissed();
    }
}
