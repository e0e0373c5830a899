/*
 * Game activity that passes its lifecycle to the helpers. Utils gets the activity before the SDK
 * wrapper is created and initialised, activity results are forwarded to the wrapper, and the
 * wrapper is torn down before the activity itself.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.cylevan.Utils;
import com.cylevan.sdkwrapper.WrapperMgr;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.init(this);
        WrapperMgr.onCreate(this);
        WrapperMgr.init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WrapperMgr.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        WrapperMgr.onDestroy();
        super.onDestroy();
    }
}
