/*
 * Robolectric tests for the Lua-facing calls of GoogleInAppBilling against an in-process billing
 * service, or against none. Lua callback handles 1 to 4 are registered for SKU details, buy
 * intent, purchases and consume. Host.luaGot reads what the Lua bridge logged as each callback's
 * argument. The refused-purchase test swaps in a store that refuses to sell, and the last test
 * shows that without a Play Store every request is still answered with code 6.
 */
package com.cylevan.sdkwrapper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppBillingTest {
    private ActivityController<AppActivity> controller;

    /**
     * Host.start binds the given store, or declares billing unbindable when it is null, and
     * launches the activity. Only then are the four handles passed in.
     */
    private void start(IInAppBillingService.Stub playStore) {
        controller = Host.start(playStore);
        GoogleInAppBilling.setCallbacks(1, 2, 3, 4);
    }

    private void startWithUnpaidStore() {
        start(new UnpaidBillingService(RuntimeEnvironment.getApplication()));
    }

    @After
    public void exit() {
        controller.destroy();
    }

    @Test
    public void callbacksAreRetainedAndReleased() throws InterruptedException {
        startWithUnpaidStore();
        // The bridge logs each retain, so "retain 4" shows the last handle was kept. Clearing has
        // to log the matching release.
        Host.awaitLog(Cocos2dxLuaJavaBridge.TAG, "retain 4");
        GoogleInAppBilling.clearCallbacks();
        Host.awaitLog(Cocos2dxLuaJavaBridge.TAG, "release 4");
    }

    @Test
    public void skuDetailsReachLua() throws Exception {
        startWithUnpaidStore();
        GoogleInAppBilling.requestSkuDetails("[\"coins_1\",\"coins_2\"]");
        JSONObject details = new JSONObject(Host.luaGot(1, ""));
        assertEquals(0, details.getInt("RESPONSE_CODE"));
        // Each entry of DETAILS_LIST is itself a JSON string, so it is parsed again. Index 1 is
        // the second SKU asked for.
        assertEquals("coins_2", new JSONObject(details.getJSONArray("DETAILS_LIST").getString(1)).getString("productId"));
    }

    @Test
    public void buyIntentOpensPurchaseScreen() throws InterruptedException {
        startWithUnpaidStore();
        GoogleInAppBilling.requestBuyIntent("coins_1", "payload");
        ShadowActivity activity = shadowOf(controller.get());
        // The purchase screen must be started with WrapperMgr's request code so its result can be
        // routed back to billing.
        assertEquals(WrapperMgr.REQUEST_CODE_GOOGLE_IN_APP_BILLING_BUY, Host.await(activity::getLastIntentSenderRequest).requestCode);
    }

    @Test
    public void refusedBuyIntentIsReportedToLua() throws Exception {
        // A store that refuses to sell: the buy intent answers RESPONSE_CODE 7 and carries no
        // BUY_INTENT.
        start(new UnpaidBillingService(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle refused = new Bundle();
                refused.putInt("RESPONSE_CODE", 7);
                return refused;
            }
        });
        GoogleInAppBilling.requestBuyIntent("coins_1", "payload");
        assertEquals("{\"RESPONSE_CODE\":7,\"OPERATION_SUCCESS\":false}", Host.luaGot(2, ""));
    }

    @Test
    public void purchasesReachLua() throws Exception {
        startWithUnpaidStore();
        GoogleInAppBilling.requestPurchases(null);
        JSONObject owned = new JSONObject(Host.luaGot(3, ""));
        assertEquals(0, owned.getInt("RESPONSE_CODE"));
        // The unpaid store owns nothing, so the purchase list is empty.
        assertEquals(0, owned.getJSONArray("INAPP_PURCHASE_ITEM_LIST").length());
    }

    @Test
    public void consumeAnswersLua() throws InterruptedException {
        startWithUnpaidStore();
        GoogleInAppBilling.consumePurchase("token");
        // The consume callback gets the bare response code as text, here the stub's 8.
        assertEquals("8", Host.luaGot(4, ""));
    }

    @Test
    public void withoutPlayStoreEachRequestAnswersServiceUnavailable() throws Exception {
        // With the billing bind declared unbindable, each of the four requests is still answered
        // rather than left hanging.
        start(null);
        GoogleInAppBilling.requestSkuDetails("[\"coins_1\"]");
        GoogleInAppBilling.requestBuyIntent("coins_1", "payload");
        GoogleInAppBilling.requestPurchases(null);
        GoogleInAppBilling.consumePurchase("token");
        for (int callback = 1; callback <= 3; callback++) {
            // The first three callbacks get a JSON object with code 6, in this exact spacing. The
            // consume callback gets just "6".
            assertEquals("{\"RESPONSE_CODE\" : 6}", Host.luaGot(callback, ""));
        }
        assertEquals("6", Host.luaGot(4, ""));
    }
}
