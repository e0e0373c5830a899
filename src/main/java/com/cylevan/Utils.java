/*
 * Static helpers for an Android game that mostly work through one Activity stored by init: they
 * list installed packages, hash device identifiers, schedule and cancel notifications, open an
 * email composer, toggle keep-screen-on and redirect logcat to files. Other helpers convert
 * between JSONObject and Bundle in both directions, and turn a JSON array of byte values into a
 * string that can contain emoji. init must run before any method that reads the stored Activity.
 * Methods that touch views or start activities post their work to the UI thread.
 */
package com.cylevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Set only by init. Every method that reads it throws NullPointerException until init has run.
     */
    private static Activity s_appActivity;

    public static void init(Activity appActivity) {
        s_appActivity = appActivity;
    }

    /**
     * The file name is appName, "_android_log_", the current time as 14 digits (year through
     * second) and ".txt". The logcat work runs on a background thread, so this returns at once.
     */
    public static void redirectLog(String appName) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE);
        final String logFileName = appName + "_android_log_" + formatter.format(new Date()) + ".txt";
        new Thread() {
            @Override
            public void run() {
                try {
                    final String cmd1 = "logcat -f " + new File(Cocos2dxHelper.getCocos2dxWritablePath() + "/" + logFileName).getAbsolutePath();
                    final String cmd2 = "logcat -f " + new File("/mnt/sdcard/" + logFileName).getAbsolutePath();
                    Log.v("redirectLog", "cmd1 " + cmd1 + ", cmd2 " + cmd2);
                    // Clearing the buffer first means both files start with entries logged after
                    // this call.
                    Runtime.getRuntime().exec("logcat -c");
                    // cmd2 is started from its own thread and cmd1 from this one, so two logcat
                    // processes write the same stream to the two paths at the same time; neither
                    // Process is kept, so nothing here stops them.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Runtime.getRuntime().exec(cmd2);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    Runtime.getRuntime().exec(cmd1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, so on a device
     * with several interfaces the result depends on that order. Returns "" when there is no such
     * address or a SocketException occurs.
     */
    public static String getHostIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address)) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds a JSON array string of the package name of each installed package, in the order the
     * PackageManager returns them, e.g. ["com.a","com.b"].
     */
    public static String getAllAppPackageName() {
        PackageManager packageManager = s_appActivity.getPackageManager();
        List<PackageInfo> infoList = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        JSONArray packageNameArr = new JSONArray();
        for (PackageInfo info : infoList) {
            packageNameArr.put(info.applicationInfo.packageName);
        }
        return packageNameArr.toString();
    }

    /**
     * Formats the current local time as six digits with no separators, e.g. 09:05:07 gives
     * "090507".
     */
    public static String getLocalTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
        return formatter.format(new Date());
    }

    /**
     * Writes two uppercase hex characters per byte, high nibble first, so the output is twice the
     * input length. The & 15 keeps only four bits after the sign-extending shift, e.g. byte -1
     * gives "FF" and byte 10 gives "0A".
     */
    public static String byteArrayToHex(byte[] byteArray) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] resultCharArray = new char[byteArray.length * 2];
        int index = 0;
        for (byte b : byteArray) {
            resultCharArray[index++] = hexDigits[(b >>> 4) & 15];
            resultCharArray[index++] = hexDigits[b & 15];
        }
        return new String(resultCharArray);
    }

    /**
     * Concatenates the build serial, the telephony device id and the Android ID, skipping any that
     * is null or whose lookup throws, then returns the MD5 digest as 32 uppercase hex characters.
     * The result changes whenever any of the three sources is added, removed or changes.
     */
    public static String getDeviceId() {
        String hashSource = "";
        if (Build.SERIAL != null) {
            hashSource += Build.SERIAL;
        }
        try {
            // Reading the telephony id can throw a SecurityException when the permission is
            // missing. The catch lets the hash go on with the remaining sources.
            TelephonyManager tm = (TelephonyManager) s_appActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getDeviceId() != null) {
                hashSource += tm.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String ANDROID_ID = Settings.System.getString(s_appActivity.getContentResolver(), "android_id");
            if (ANDROID_ID != null) {
                hashSource += ANDROID_ID;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e3) {
            e3.printStackTrace();
        }
        md5.update(hashSource.getBytes());
        return byteArrayToHex(md5.digest());
    }

    /**
     * Copies each key by the runtime type of its value. Nested objects become nested Bundles
     * recursively. Arrays are copied only when empty or when their first element is a String.
     * Every element is then cast to String, so a later non-string element throws
     * ClassCastException. Values of any other type, such as JSONObject.NULL or arrays of numbers,
     * are left out of the Bundle.
     */
    public static Bundle convertJsonToBundle(JSONObject json) throws JSONException {
        Bundle b = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof String) {
                b.putString(key, (String) value);
            } else if (value instanceof Double) {
                b.putDouble(key, (Double) value);
            } else if (value instanceof Integer) {
                b.putInt(key, (Integer) value);
            } else if (value instanceof JSONObject) {
                b.putBundle(key, convertJsonToBundle((JSONObject) value));
            } else if (value instanceof Boolean) {
                b.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long) {
                b.putLong(key, (Long) value);
            } else if ((value instanceof JSONArray) && (((JSONArray) value).length() == 0 || ((JSONArray) value).get(0) instanceof String)) {
                JSONArray arr = (JSONArray) value;
                String[] strArr = new String[arr.length()];
                for (int i = 0; i < strArr.length; i++) {
                    strArr[i] = (String) arr.get(i);
                }
                b.putStringArray(key, strArr);
            }
        }
        Log.d("convertJsonToBundle", b.toString());
        return b;
    }

    public static Bundle convertJsonStringToBundle(String jsonString) throws JSONException {
        return convertJsonToBundle(new JSONObject(jsonString));
    }

    /**
     * Scalar wrapper values are put as they are, nested Bundles are converted recursively, and
     * ArrayLists and object arrays such as String[] become JSONArrays. Primitive arrays like int[]
     * are not Object[], so they and every other type are left out of the result.
     */
    public static JSONObject convertBundleToJson(Bundle bundle) throws JSONException {
        Set<String> keys = bundle.keySet();
        Iterator<String> itr = keys.iterator();
        JSONObject json = new JSONObject();
        while (itr.hasNext()) {
            String key = itr.next();
            Object value = bundle.get(key);
            if ((value instanceof String) || (value instanceof Double) || (value instanceof Integer) || (value instanceof Long) || (value instanceof Boolean) || (value instanceof Float) || (value instanceof Byte) || (value instanceof Character)) {
                json.put(key, value);
            } else if (value instanceof Bundle) {
                json.put(key, convertBundleToJson((Bundle) value));
            } else if (value instanceof ArrayList) {
                Iterator i = ((ArrayList) value).iterator();
                JSONArray arr = new JSONArray();
                while (i.hasNext()) {
                    arr.put(i.next());
                }
                json.put(key, arr);
            } else if (value instanceof Object[]) {
                JSONArray arr = new JSONArray();
                Object[] objArr = (Object[]) value;
                for (int i = 0; i < objArr.length; i++) {
                    arr.put(i, objArr[i]);
                }
                json.put(key, arr);
            }
        }
        return json;
    }

    public static String convertBundleToJsonString(Bundle bundle) throws JSONException {
        return convertBundleToJson(bundle).toString();
    }

    /**
     * Runs on the UI thread and hands one JSON description to CusAlarmManager.alarmNotify. Title
     * and content go through convertStringWithEmoji, and content is used for both ticker and text.
     * delay is in seconds and becomes triggerOffset in milliseconds, e.g. delay 5 gives 5000.
     */
    public static void addNoticfy(final String title, final String content, final int delay, final int notiId, final int repeatTime) {
        s_appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject j = new JSONObject();
                try {
                    String t = Utils.convertStringWithEmoji(content);
                    j.put("ticker", t);
                    j.put("title", Utils.convertStringWithEmoji(title));
                    j.put("text", t);
                    // Only intervalAtMillis differs between the branches; a positive repeatTime is
                    // stored unchanged, without the factor of 1000 applied to delay.
                    if (repeatTime <= 0) {
                        j.put("tag", "once");
                    } else {
                        j.put("tag", "once");
                        j.put("intervalAtMillis", repeatTime);
                    }
                    j.put("triggerOffset", delay * 1000);
                    j.put("id", notiId);
                    j.put("packageName", Utils.s_appActivity.getPackageName());
                    Log.v("Utils", "j is " + j.toString());
                    Context context = Utils.s_appActivity.getApplicationContext();
                    CusAlarmManager.alarmNotify(context, j.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Cancels through CusAlarmManager by the same id passed as notiId to addNoticfy.
     */
    public static void cancleNotifyById(int id) {
        Context context = s_appActivity.getApplicationContext();
        CusAlarmManager.cancelNotify(context, id);
    }

    /**
     * Opens a mail composer through an ACTION_SENDTO mailto URI on the UI thread. If no app
     * handles the intent, startActivity throws, and the catch only prints the error.
     */
    public static void sendEmail(final String email, final String title, final String content) {
        s_appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent data = new Intent(Intent.ACTION_SENDTO);
                    data.setData(Uri.parse("mailto:" + email));
                    data.putExtra(Intent.EXTRA_SUBJECT, title);
                    data.putExtra(Intent.EXTRA_TEXT, content);
                    Utils.s_appActivity.startActivity(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Input is a JSON array of byte values, each read with getString and parsed as an int. Runs of
     * printable ASCII (32 to 126) are decoded directly. Other runs are decoded as UTF-8 and
     * rebuilt code point by code point through UTF-32BE and getUnicodeStr. Input that is not a
     * JSON array is returned unchanged. Any other failure, such as a non-numeric entry, is
     * rethrown as RuntimeException. Example: ["72","105"] is one ASCII run and gives "Hi".
     */
    public static String convertStringWithEmoji(String bytesJsonStr) {
        Log.v("bytesJsonStr is", bytesJsonStr + "");
        try {
            StringBuilder sb = new StringBuilder();
            JSONArray bytesJSON = new JSONArray(bytesJsonStr);
            byte[] bytes = new byte[bytesJSON.length()];
            int bytesLength = 0;
            boolean nonAsciiRun = false;
            for (int i = 0; i < bytesJSON.length(); i++) {
                int b = Integer.parseInt(bytesJSON.getString(i));
                // printable ASCII runs are kept as is, other byte runs are decoded as code points
                if (b >= 32 && b <= 126) {
                    // Moving from a non-ASCII run to a printable byte flushes the pending
                    // non-ASCII bytes before the new run starts. Control bytes such as newline
                    // (10) also count as non-ASCII and go down this UTF-8 path.
                    if (bytesLength > 0 && nonAsciiRun) {
                        byte[] utf32Bytes = new String(bytes, 0, bytesLength, "UTF-8").getBytes("UTF-32BE");
                        sb.append(getUnicodeStr(utf32Bytes));
                        bytesLength = 0;
                    }
                    nonAsciiRun = false;
                } else {
                    // The reverse switch flushes a pending ASCII run as text.
                    if (bytesLength > 0 && !nonAsciiRun) {
                        sb.append(new String(bytes, 0, bytesLength));
                        bytesLength = 0;
                    }
                    nonAsciiRun = true;
                }
                // Values above 127 wrap when cast, e.g. 233 is stored as -23, so UTF-8 lead and
                // continuation bytes keep their bit patterns.
                bytes[bytesLength++] = (byte) b;
            }
            // The last run is decoded with the platform default charset rather than an explicit
            // UTF-8. Example: [195,169] forms a single non-ASCII run and becomes the one character
            // U+00E9.
            if (bytesLength > 0) {
                String str = new String(bytes, 0, bytesLength);
                if (nonAsciiRun) {
                    str = getUnicodeStr(str.getBytes("UTF-32BE"));
                }
                sb.append(str);
            }
            String t = sb.toString();
            Log.v("convertStringWithEmoji", t);
            return t;
        } catch (JSONException e) {
            return bytesJsonStr;
        } catch (Exception e2) {
            throw new RuntimeException(e2);
        }
    }

    /**
     * Packs each group of four bytes, big-endian, into one code point. Character.toChars turns
     * code points above 0xFFFF into surrogate pairs, e.g. 00 01 F6 00 gives U+1F600 as two chars.
     * Leftover bytes short of a full group are dropped, and an invalid code point makes toChars
     * throw IllegalArgumentException.
     */
    public static String getUnicodeStr(byte[] b) {
        StringBuilder sb = new StringBuilder();
        int unicode = 0;
        for (int i = 0; i < b.length; i++) {
            unicode = (unicode << 8) | (b[i] & 255);
            if (i % 4 == 3) {
                sb.append(Character.toChars(unicode));
                unicode = 0;
            }
        }
        return sb.toString();
    }

    /**
     * true clears FLAG_KEEP_SCREEN_ON so the system may dim and lock again; false sets it and
     * keeps the screen on while this window is visible.
     */
    public static void setScreenAutoLockEnabled(boolean enabled) {
        if (enabled) {
            s_appActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            s_appActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static String getPackageName() {
        return s_appActivity.getPackageName();
    }
}
