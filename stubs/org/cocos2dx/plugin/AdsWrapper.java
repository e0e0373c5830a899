// Stand-in for the Cocos2d-x plug-in framework's ads wrapper: logs the result that the engine would pass on.
package org.cocos2dx.plugin;

import android.util.Log;

public class AdsWrapper {
    public static final String TAG = "AdsWrapper";

    public static void onAdsResult(InterfaceAds adapter, int code, String msg) {
        Log.i(TAG, code + " " + msg);
    }
}
