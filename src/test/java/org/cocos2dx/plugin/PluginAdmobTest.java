/*
 * Robolectric tests for PluginAdmob's interstitial flow, which the stub InterstitialAd drives.
 * Reports are read from the AdsWrapper log tag, and loads are counted from the stub's
 * "InterstitialAd" log lines. One test covers configuration without an interstitial unit, one
 * covers load, show and close in order, and one injects a load failure through the plugin's own
 * listener.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginAdmobTest {
    private final PluginAdmob plugin = new PluginAdmob(RuntimeEnvironment.getApplication());

    /**
     * "AdmobID" is always given, and an interstitial unit only when one is passed. Idling runs
     * whatever configuration posted to the main looper.
     */
    private void configure(String interstitialUnitId) {
        Hashtable<String, String> devInfo = new Hashtable<>();
        devInfo.put("AdmobID", "app-1");
        if (interstitialUnitId != null) {
            devInfo.put("InterstitialUnitId", interstitialUnitId);
        }
        plugin.configDeveloperInfo(devInfo);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> reported() {
        return ShadowLog.getLogsForTag(AdsWrapper.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static long loads() {
        // The stub logs one line per loadAd, so this counts loads.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    public void withoutInterstitialUnitNothingLoads() {
        configure(null);
        assertFalse(plugin.isAdsReady());
        plugin.showAds();
        idle();
        assertEquals(0, loads());
        assertTrue(reported().isEmpty());
    }

    @Test
    public void loadShowAndCloseAreReported() {
        configure("unit-1");
        // Configuring has to register the plugin with PluginWrapper's listeners.
        assertTrue(PluginWrapper.sListeners.contains(plugin));
        assertFalse(plugin.isAdsReady());
        // This idle runs the stub's posted load callback, after which the ad is ready.
        idle();
        assertTrue(plugin.isAdsReady());
        plugin.showAds();
        idle();
        // The first load's report, one report each for the open and close that the stub's show
        // fires, then the report of the second load. Two loads in all.
        assertEquals(List.of("-2 ", "-3 ", "-4 ", "-2 "), reported());
        assertEquals(2, loads());
    }

    @Test
    public void failedLoadIsReportedAndRetried() {
        configure("unit-1");
        plugin.loadAds();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // inter_listener is the plugin's own listener, so calling it directly feeds in a load
        // failure with error code 3.
        plugin.inter_listener.onAdFailedToLoad(3);
        plugin.loadAds();
        idle();
        // The failure is the first report, and it carries the error code 3.
        assertEquals("-1 3", reported().get(0));
        assertEquals(2, loads());
    }
}
