package org.cocos2dx.lua;

import android.content.Context;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start, run by name (mvn test -Dtest=AppStart): launches AppActivity with the stand-in Play Store, printing Android's log. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        Host.start(new UnpaidBillingService(app));
        Host.awaitLog("BillingSupportedVersion", "");
    }
}
