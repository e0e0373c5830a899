package org.cocos2dx.lua;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.function.Supplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The host's part: the Play Store's billing service, the launch of AppActivity, and waiting for the app's threads. */
public final class Host {
    static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /** Installs playStore (none when null) for the billing bind intent, then launches AppActivity as Android does. */
    public static ActivityController<AppActivity> start(IInAppBillingService.Stub playStore) {
        Application app = RuntimeEnvironment.getApplication();
        if (playStore == null) {
            shadowOf(app).declareActionUnbindable(BILLING_BIND);
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(BILLING_BIND).setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", playStore.getClass().getName()), playStore);
        }
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs the main looper, as the app's worker threads post to it, until found gives a value. */
    public static <T> T await(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(25);
        }
        fail("nothing came");
        return null;
    }

    /** Waits for the message logged under tag that starts with prefix. */
    public static String awaitLog(String tag, String prefix) throws InterruptedException {
        return await(() -> ShadowLog.getLogsForTag(tag).stream()
                .filter(item -> item.msg.startsWith(prefix)).map(item -> item.msg).findFirst().orElse(null));
    }

    /** Waits for the value that Lua's callback got, as the bridge logged it, starting with valuePrefix. */
    public static String luaGot(int callback, String valuePrefix) throws InterruptedException {
        String call = "call " + callback + " ";
        return awaitLog(Cocos2dxLuaJavaBridge.TAG, call + valuePrefix).substring(call.length());
    }
}
