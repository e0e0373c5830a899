/*
 * Connects Lua game scripts to the Play in-app billing AIDL service. init binds the service, and
 * the connection callback probes for the highest supported API version before publishing the
 * service object. Lua registers four callback ids through setCallbacks. Each request then hops to
 * the UI thread, makes the blocking AIDL call on a new worker thread, and delivers the result to
 * Lua as a JSON string on the GL thread. Purchases finish only when the activity forwards its
 * result to onActivityResult. clean unbinds and releases the callbacks. A request made before the
 * service connects, or after clean, throws on the null service inside the worker and reports
 * {"RESPONSE_CODE" : 6} instead.
 */
package com.cylevan.sdkwrapper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.cylevan.Utils;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppBilling {
    /**
     * Lower bound for the version probe; the probe stops at this value whether or not the service
     * accepts it.
     */
    public static final int IN_APP_BILLING_MIN_VERSION = 3;
    private static String signatureBase64;
    /**
     * Starts at 5. After connection it holds the version the probe settled on, and every request
     * passes this value to the service.
     */
    public static int IN_APP_BILLING_VERSION = 5;
    private static IInAppBillingService mService = null;
    /**
     * Both callbacks arrive on the main thread, so the version probe below makes blocking
     * isBillingSupported calls there.
     */
    private static ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            GoogleInAppBilling.mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IInAppBillingService s = IInAppBillingService.Stub.asInterface(service);
            try {
                // step down from the highest version until billing is supported or the minimum is reached
                GoogleInAppBilling.IN_APP_BILLING_VERSION++;
                do {
                    Log.d("TEST BillingSupported", "" + GoogleInAppBilling.IN_APP_BILLING_VERSION);
                } while (s.isBillingSupported(--GoogleInAppBilling.IN_APP_BILLING_VERSION, WrapperMgr.mainActivity.getPackageName(), "inapp") != 0 && GoogleInAppBilling.IN_APP_BILLING_VERSION > IN_APP_BILLING_MIN_VERSION);
                Log.d("BillingSupportedVersion", "" + GoogleInAppBilling.IN_APP_BILLING_VERSION);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The service is published only after the probe, so requests made during the probe
            // still see null.
            GoogleInAppBilling.mService = s;
        }
    };
    /**
     * Lua function ids, or INVALID_LUA_FUNC_ID when none is registered. Most result paths check
     * for that value before calling Lua.
     */
    private static int requestSkuDetailsCallback = WrapperMgr.INVALID_LUA_FUNC_ID;
    private static int requestBuyIntentCallback = WrapperMgr.INVALID_LUA_FUNC_ID;
    private static int requestPurchasesCallback = WrapperMgr.INVALID_LUA_FUNC_ID;
    private static int consumePurchaseCallback = WrapperMgr.INVALID_LUA_FUNC_ID;

    public static void init() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        WrapperMgr.mainActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public static void setSignatureBase64(String signatureBase64) {
        GoogleInAppBilling.signatureBase64 = signatureBase64;
    }

    /**
     * Each id is retained so the Lua function stays alive across the asynchronous calls.
     * clearCallbacks releases each one once. Calling this again without clearing overwrites the
     * ids without releasing the earlier ones.
     */
    public static void setCallbacks(int _requestSkuDetailsCallback, int _requestBuyIntentCallback, int _requestPurchasesCallback, int _consumePurchaseCallback) {
        requestSkuDetailsCallback = _requestSkuDetailsCallback;
        Cocos2dxLuaJavaBridge.retainLuaFunction(requestSkuDetailsCallback);
        requestBuyIntentCallback = _requestBuyIntentCallback;
        Cocos2dxLuaJavaBridge.retainLuaFunction(requestBuyIntentCallback);
        requestPurchasesCallback = _requestPurchasesCallback;
        Cocos2dxLuaJavaBridge.retainLuaFunction(requestPurchasesCallback);
        consumePurchaseCallback = _consumePurchaseCallback;
        Cocos2dxLuaJavaBridge.retainLuaFunction(consumePurchaseCallback);
    }

    /**
     * The ids are copied before the fields are reset, because the release runs later on the GL
     * thread. Any result task queued after the reset sees INVALID_LUA_FUNC_ID and skips Lua.
     */
    public static void clearCallbacks() {
        final int[] callbacks = {requestSkuDetailsCallback, requestBuyIntentCallback, requestPurchasesCallback, consumePurchaseCallback};
        WrapperMgr.mainActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < callbacks.length; i++) {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(callbacks[i]);
                }
            }
        });
        consumePurchaseCallback = WrapperMgr.INVALID_LUA_FUNC_ID;
        requestPurchasesCallback = WrapperMgr.INVALID_LUA_FUNC_ID;
        requestBuyIntentCallback = WrapperMgr.INVALID_LUA_FUNC_ID;
        requestSkuDetailsCallback = WrapperMgr.INVALID_LUA_FUNC_ID;
    }

    /**
     * The SKU list is parsed before any thread switch, so malformed JSON surfaces to the caller as
     * JSONException. The result Bundle goes through Utils.convertBundleToJsonString, so its string
     * ArrayList arrives in Lua as a JSON array of strings.
     */
    public static void requestSkuDetails(String skuListJsonStr) throws JSONException {
        Log.v("requestSkuDetails", skuListJsonStr);
        final JSONArray skuListJsonArr = new JSONArray(skuListJsonStr);
        final ArrayList<String> skuList = new ArrayList<>();
        for (int i = 0; i < skuListJsonArr.length(); i++) {
            skuList.add(skuListJsonArr.getString(i));
        }
        WrapperMgr.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The AIDL call blocks on the service, so it runs on a fresh worker thread rather
                // than the UI thread it was posted to.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle querySkus = new Bundle();
                        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                        try {
                            final Bundle skuDetails = GoogleInAppBilling.mService.getSkuDetails(GoogleInAppBilling.IN_APP_BILLING_VERSION, WrapperMgr.mainActivity.getPackageName(), "inapp", querySkus);
                            WrapperMgr.mainActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (GoogleInAppBilling.requestSkuDetailsCallback != WrapperMgr.INVALID_LUA_FUNC_ID) {
                                        try {
                                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(GoogleInAppBilling.requestSkuDetailsCallback, Utils.convertBundleToJsonString(skuDetails));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            WrapperMgr.mainActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(GoogleInAppBilling.requestSkuDetailsCallback, "{\"RESPONSE_CODE\" : 6}");
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * A nonzero response code is reported at once with OPERATION_SUCCESS false. Otherwise the
     * returned PendingIntent is launched from the UI thread, and Lua hears nothing until
     * onActivityResult runs. If the launch throws SendIntentException, the error is only printed
     * and no callback fires.
     */
    public static void requestBuyIntent(final String sku, final String payload) {
        WrapperMgr.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle buyIntentBundle = GoogleInAppBilling.mService.getBuyIntent(GoogleInAppBilling.IN_APP_BILLING_VERSION, WrapperMgr.mainActivity.getPackageName(), sku, "inapp", payload);
                            final int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                            if (responseCode != 0) {
                                WrapperMgr.mainActivity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (GoogleInAppBilling.requestBuyIntentCallback != WrapperMgr.INVALID_LUA_FUNC_ID) {
                                            JSONObject result = new JSONObject();
                                            try {
                                                result.put("RESPONSE_CODE", responseCode);
                                                result.put("OPERATION_SUCCESS", false);
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(GoogleInAppBilling.requestBuyIntentCallback, result.toString());
                                        }
                                    }
                                });
                            } else {
                                final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                WrapperMgr.mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // the result comes back through onActivityResult with this request code
                                            WrapperMgr.mainActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), WrapperMgr.REQUEST_CODE_GOOGLE_IN_APP_BILLING_BUY, new Intent(), 0, 0, 0);
                                        } catch (IntentSender.SendIntentException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            WrapperMgr.mainActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (GoogleInAppBilling.requestBuyIntentCallback != WrapperMgr.INVALID_LUA_FUNC_ID) {
                                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(GoogleInAppBilling.requestBuyIntentCallback, "{\"RESPONSE_CODE\" : 6}");
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Ignores every request code other than the purchase one. RESPONSE_CODE defaults to 0 when the
     * data omits it. OPERATION_SUCCESS depends only on resultCode being RESULT_OK, not on
     * RESPONSE_CODE. When data is null, the callback gets only OPERATION_SUCCESS.
     */
    public static void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        if (requestCode == WrapperMgr.REQUEST_CODE_GOOGLE_IN_APP_BILLING_BUY) {
            WrapperMgr.mainActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    boolean operationSuccess = true;
                    if (GoogleInAppBilling.requestBuyIntentCallback != WrapperMgr.INVALID_LUA_FUNC_ID) {
                        JSONObject result = new JSONObject();
                        try {
                            if (data != null) {
                                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                                result.put("RESPONSE_CODE", responseCode);
                                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                                if (purchaseData != null) {
                                    // The raw purchase string is kept next to the parsed object
                                    // because serializing the object again need not reproduce the
                                    // exact text the signature was made over. Malformed purchase
                                    // JSON throws here and is rethrown on the GL thread.
                                    result.put("INAPP_PURCHASE_DATA", new JSONObject(purchaseData));
                                    result.put("INAPP_PURCHASE_DATA_ORIGIN", purchaseData);
                                }
                                if (dataSignature != null) {
                                    result.put("INAPP_DATA_SIGNATURE", dataSignature);
                                }
                            }
                            if (resultCode != Activity.RESULT_OK) {
                                operationSuccess = false;
                            }
                            result.put("OPERATION_SUCCESS", operationSuccess);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(GoogleInAppBilling.requestBuyIntentCallback, result.toString());
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Pass null to get the first page of owned items. A later page takes the continuation token
     * found in the previous result, which reaches Lua through the converted Bundle.
     */
    public static void requestPurchases(final String continuationToken) {
        WrapperMgr.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Bundle ownedItems = GoogleInAppBilling.mService.getPurchases(GoogleInAppBilling.IN_APP_BILLING_VERSION, WrapperMgr.mainActivity.getPackageName(), "inapp", continuationToken);
                            WrapperMgr.mainActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (GoogleInAppBilling.requestPurchasesCallback != WrapperMgr.INVALID_LUA_FUNC_ID) {
                                        try {
                                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(GoogleInAppBilling.requestPurchasesCallback, Utils.convertBundleToJsonString(ownedItems));
                                        } catch (JSONException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            WrapperMgr.mainActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (GoogleInAppBilling.requestPurchasesCallback != WrapperMgr.INVALID_LUA_FUNC_ID) {
                                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(GoogleInAppBilling.requestPurchasesCallback, "{\"RESPONSE_CODE\" : 6}");
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * The int response from the service is sent to Lua as a decimal string, e.g. 0 becomes "0".
     * Any exception, including a null service, sends "6".
     */
    public static void consumePurchase(final String token) {
        WrapperMgr.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final int response = GoogleInAppBilling.mService.consumePurchase(GoogleInAppBilling.IN_APP_BILLING_VERSION, WrapperMgr.mainActivity.getPackageName(), token);
                            WrapperMgr.mainActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (GoogleInAppBilling.consumePurchaseCallback != WrapperMgr.INVALID_LUA_FUNC_ID) {
                                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(GoogleInAppBilling.consumePurchaseCallback, response + "");
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            WrapperMgr.mainActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (GoogleInAppBilling.consumePurchaseCallback != WrapperMgr.INVALID_LUA_FUNC_ID) {
                                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(GoogleInAppBilling.consumePurchaseCallback, "6");
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Unbinds only while a service object is held. If the system already disconnected it,
     * onServiceDisconnected has cleared mService and the unbind is skipped. The callbacks are
     * cleared in either case.
     */
    public static void clean() {
        if (mService != null) {
            WrapperMgr.mainActivity.unbindService(mServiceConn);
            mService = null;
        }
        clearCallbacks();
    }
}
