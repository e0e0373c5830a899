/*
 * Robolectric tests for the Utils helpers that the game calls, each run on a fresh AppActivity
 * launched without a Play Store. The tests cover log redirection, the host IP address, the
 * installed package list, the local time format, the device id hash, JSON and Bundle conversion
 * both ways, the mail composer intent, byte lists turned into text, and the keep-screen-on flag.
 */
package com.cylevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final ActivityController<AppActivity> controller = Host.start(null);
    private final AppActivity activity = controller.get();

    @After
    public void exit() {
        controller.destroy();
    }

    @Test
    public void redirectLogWritesIntoWritablePath() throws InterruptedException {
        Utils.redirectLog("slots");
        // The log is written off the main thread, so the files directory is polled until exactly
        // one file matches the prefix, "_android_log_" and 14 digits. Zero or several matches keep
        // polling.
        File log = Host.await(() -> {
            File[] files = activity.getFilesDir().listFiles((dir, name) -> name.matches("slots_android_log_\\d{14}\\.txt"));
            return files.length == 1 ? files[0] : null;
        });
        assertTrue(log.isFile());
    }

    @Test
    public void hostIpAddressIsOwnNonLoopbackIpv4() throws Exception {
        List<String> own = new ArrayList<>();
        // Robolectric runs on the JVM, so the expected addresses are the test machine's own
        // non-loopback IPv4 addresses.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                    own.add(address.getHostAddress());
                }
            }
        }
        String ip = Utils.getHostIpAddress();
        // The IP is passed as the failure message. With no such address, the helper has to return
        // an empty string.
        assertTrue(ip, own.isEmpty() ? ip.isEmpty() : own.contains(ip));
    }

    @Test
    public void installedPackagesIncludeTheGame() throws Exception {
        JSONArray packages = new JSONArray(Utils.getAllAppPackageName());
        // The name is matched with its quotes, so a longer package name that contains the game's
        // name cannot satisfy the check.
        assertTrue(packages.toString().contains("\"" + activity.getPackageName() + "\""));
    }

    @Test
    public void localTimeIsHoursMinutesSeconds() {
        // Six digits with no separators in 24-hour form, such as 093015 or 235959.
        assertTrue(Utils.getLocalTime().matches("([01]\\d|2[0-3])[0-5]\\d[0-5]\\d"));
    }

    @Test
    public void deviceIdIsMd5OfSerialAndAndroidId() throws Exception {
        // Fixing android_id makes the expected digest computable here.
        Settings.System.putString(activity.getContentResolver(), "android_id", "9774d56d682e549c");
        byte[] md5 = MessageDigest.getInstance("MD5").digest((Build.SERIAL + "9774d56d682e549c").getBytes("UTF-8"));
        // A BigInteger with signum 1 keeps the digest positive, and %032X pads it to 32 upper-case
        // hex digits, so leading zero bytes still show as zeros.
        assertEquals(String.format("%032X", new java.math.BigInteger(1, md5)), Utils.getDeviceId());
    }

    @Test
    public void jsonAndBundleConvertBothWays() throws Exception {
        // The input covers each JSON type. 2 fits an int, 9999999999 is too big for one and must
        // come back as a long, a nested object becomes a Bundle, and the empty array becomes an
        // empty string array.
        Bundle bundle = Utils.convertJsonStringToBundle("{\"s\":\"a\",\"d\":1.5,\"i\":2,\"o\":{\"x\":\"y\"},\"arr\":[\"p\",\"q\"],\"b\":true,\"l\":9999999999,\"e\":[]}");
        assertEquals("y", bundle.getBundle("o").getString("x"));
        assertTrue(bundle.getBoolean("b"));
        assertEquals(9999999999L, bundle.getLong("l"));
        assertEquals(0, bundle.getStringArray("e").length);
        assertEquals(2, bundle.getInt("i"));
        // Converting back must restore strings, doubles, nested objects and arrays. An empty
        // object stays "{}".
        JSONObject back = new JSONObject(Utils.convertBundleToJsonString(bundle));
        assertEquals("a", back.getString("s"));
        assertEquals(1.5, back.getDouble("d"), 0);
        assertEquals("y", back.getJSONObject("o").getString("x"));
        assertEquals("[\"p\",\"q\"]", back.getJSONArray("arr").toString());
        assertEquals("{}", Utils.convertBundleToJsonString(Utils.convertJsonStringToBundle("{}")));
    }

    @Test
    public void sendEmailOpensMailComposer() throws InterruptedException {
        Utils.sendEmail("help@example.com", "Hi", "Text");
        // Robolectric records started activities instead of launching them, so the intent can be
        // inspected directly.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void luaBytesBecomeTextWithEmoji() {
        // Each four-byte sequence comes back as one surrogate pair, as the expected strings show.
        // Input that is not a JSON list is returned unchanged.
        assertEquals("Win \uD83C\uDFB0 now", Utils.convertStringWithEmoji("[87,105,110,32,240,159,142,176,32,110,111,119]"));
        assertEquals("\uD83C\uDFB0\uD83C\uDFB0 go", Utils.convertStringWithEmoji("[240,159,142,176,240,159,142,176,32,103,111]"));
        assertEquals("not json", Utils.convertStringWithEmoji("not json"));
    }

    @Test
    public void screenAutoLockTogglesKeepScreenOn() {
        // Turning auto-lock off has to set FLAG_KEEP_SCREEN_ON on the window, and turning it back
        // on has to clear it.
        Utils.setScreenAutoLockEnabled(false);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Utils.setScreenAutoLockEnabled(true);
        assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
