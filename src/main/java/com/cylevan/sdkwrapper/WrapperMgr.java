/*
 * Keeps the Cocos2d-x activity in a static field and forwards lifecycle events to
 * GoogleInAppBilling. onCreate must run before init, because init posts billing setup to that
 * activity's UI thread.
 */
package com.cylevan.sdkwrapper;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class WrapperMgr  {

	public static final int REQUEST_CODE_GOOGLE_IN_APP_BILLING_BUY = 10001;

	public static final int INVALID_LUA_FUNC_ID = -1;

	public static org.cocos2dx.lib.Cocos2dxActivity mainActivity = null;

	public static void onCreate(org.cocos2dx.lib.Cocos2dxActivity activity) {
		// Until this runs, mainActivity is null and init throws NullPointerException.
		mainActivity = activity;
	}

	public static void init(){
		mainActivity.runOnUiThread(new Runnable() {
            public void run() {
        		GoogleInAppBilling.init();
            }
		});
	}

    public static void onDestroy() {
        GoogleInAppBilling.clean();
    }

	public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		GoogleInAppBilling.onActivityResult(requestCode, resultCode, data);
	}

}
