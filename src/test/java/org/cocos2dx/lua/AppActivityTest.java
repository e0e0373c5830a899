/*
 * Robolectric tests for how AppActivity's lifecycle drives billing. Starting the activity
 * initialises Utils and negotiates a billing API version. The purchase screen's result, passed
 * through onActivityResult, reaches the Lua buy callback both when cancelled and when bought.
 * Destroying the activity unbinds the billing service and releases the callbacks. Each test starts
 * with the unpaid store and callback handles 1 to 4.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.UnpaidBillingService;
import com.cylevan.Utils;
import com.cylevan.sdkwrapper.GoogleInAppBilling;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private ActivityController<AppActivity> controller;

    @Before
    public void start() {
        controller = Host.start(new UnpaidBillingService(RuntimeEnvironment.getApplication()));
        GoogleInAppBilling.setCallbacks(1, 2, 3, 4);
    }

    @After
    public void exit() {
        // exitReleasesBilling destroys the activity itself, so it is only destroyed here if it is
        // still alive.
        if (!controller.get().isDestroyed()) {
            controller.destroy();
        }
    }

    @Test
    public void startSetsUpUtilsAndNegotiatesBilling() throws InterruptedException {
        // The version logged under this tag at startup has to be 5.
        assertEquals("5", Host.awaitLog("BillingSupportedVersion", ""));
        assertEquals(controller.get().getPackageName(), Utils.getPackageName());
    }

    @Test
    public void purchaseScreenResultReachesLua() throws Exception {
        GoogleInAppBilling.requestBuyIntent("coins_1", "payload");
        ShadowActivity activity = shadowOf(controller.get());
        int requestCode = Host.await(activity::getLastIntentSenderRequest).requestCode;

        // A cancelled screen with no data has to reach callback 2 as a failed operation.
        activity.callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        JSONObject cancelled = new JSONObject(Host.luaGot(2, ""));
        assertEquals(false, cancelled.getBoolean("OPERATION_SUCCESS"));

        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins_1\",\"purchaseToken\":\"t1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "sig");
        activity.callOnActivityResult(requestCode, Activity.RESULT_OK, bought);
        // Callback 2 has already logged the cancelled answer, and awaitLog returns the first
        // match, so the prefix picks out the second answer.
        JSONObject result = new JSONObject(Host.luaGot(2, "{\"RESPONSE_CODE\":0,\"INAPP"));
        assertTrue(result.getBoolean("OPERATION_SUCCESS"));
        // The purchase data reaches Lua as a nested object, not as a string.
        assertEquals("t1", result.getJSONObject("INAPP_PURCHASE_DATA").getString("purchaseToken"));
        assertEquals("sig", result.getString("INAPP_DATA_SIGNATURE"));
    }

    @Test
    public void exitReleasesBilling() throws InterruptedException {
        controller.destroy();
        // Exactly one service connection is unbound on destroy, and the Lua callbacks are released
        // too.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        Host.awaitLog(Cocos2dxLuaJavaBridge.TAG, "release 4");
    }
}
