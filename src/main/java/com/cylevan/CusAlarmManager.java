/*
 * Schedules local notifications described by a JSON string and posts each one when its alarm
 * broadcast comes back to this receiver. alarmNotify puts the whole JSON on the alarm's intent,
 * and onReceive reads the display fields from that same JSON when the alarm fires. cancelNotify
 * rebuilds the intent without the JSON and cancels both the alarm and any notification already
 * shown under that id.
 */
package com.cylevan;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules the local notifications that Utils.addNoticfy describes, and posts each one when its alarm
 * fires. The alarm's PendingIntent uses the notification id as request code, so the id also cancels it.
 */
public class CusAlarmManager extends BroadcastReceiver {

    /**
     * The JSON needs "id" and "triggerOffset" in milliseconds; "intervalAtMillis" is optional. For
     * example, a triggerOffset of 60000 read at wall-clock time T fires at T+60000, and RTC_WAKEUP
     * wakes the device for it.
     */
    public static void alarmNotify(Context context, String json) {
        try {
            JSONObject j = new JSONObject(json);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarm = alarmIntent(context, j.getInt("id"), json);
            long triggerAt = System.currentTimeMillis() + j.getLong("triggerOffset");
            // If the key is present, the alarm repeats whatever its value is; if it is absent, the
            // alarm fires once.
            if (j.has("intervalAtMillis")) {
                am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, j.getLong("intervalAtMillis"), alarm);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, triggerAt, alarm);
            }
        } catch (JSONException e) {
            // A missing or malformed key throws before anything is scheduled, so no alarm is set.
            e.printStackTrace();
        }
    }

    public static void cancelNotify(Context context, int id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras, so a null payload with the same id still finds
        // and cancels the scheduled alarm, whether it repeats or not.
        am.cancel(alarmIntent(context, id, null));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    private static PendingIntent alarmIntent(Context context, int id, String json) {
        // FLAG_UPDATE_CURRENT makes a second call with the same id reuse the same PendingIntent
        // with the newer JSON. AlarmManager then replaces the earlier alarm, so there is one alarm
        // per id.
        Intent intent = new Intent(context, CusAlarmManager.class).putExtra("notify", json);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject j = new JSONObject(intent.getStringExtra("notify"));
            int id = j.getInt("id");
            // The icon is looked up by resource name, and the result is 0 if the app has no mipmap
            // named ic_launcher.
            int icon = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(j.getString("packageName"));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(icon)
                    .setTicker(j.getString("ticker"))
                    .setContentTitle(j.getString("title"))
                    .setContentText(j.getString("text"))
                    .setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
