// Stand-in for the Baidu ad SDK's icon ad: it loads and shows nothing.
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;

public class IconsAd {
    public IconsAd(Context context, String adPlaceId) {
    }

    public void loadAd(Activity activity) {
    }
}
