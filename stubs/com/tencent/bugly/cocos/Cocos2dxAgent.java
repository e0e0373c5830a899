// Stand-in for Bugly's crash reporter: logs what it would post.
package com.tencent.bugly.cocos;

import android.util.Log;

public class Cocos2dxAgent {
    public static final String TAG = "Cocos2dxAgent";

    public static void postException(int category, String name, String reason, String stack, boolean quit) {
        Log.e(TAG, category + " " + name + " " + reason + "\n" + stack);
    }
}
