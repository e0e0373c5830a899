/*
 * Robolectric tests for local notifications made through Utils. One test schedules a notification
 * and fires its alarm by hand, then checks the notification that is posted. Another checks the
 * interval of a repeating alarm, and a third checks that cancelling by id removes both the alarm
 * and the notification. Each test launches a fresh AppActivity without a Play Store through
 * Host.start(null), and destroys it afterwards.
 */
package com.cylevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CusAlarmManagerTest {
    /**
     * A JSON list of byte values, which is how text arrives from Lua; the first test checks the
     * title it becomes.
     */
    private static final String WIN = "[87,105,110,32,240,159,142,176]";
    private final ActivityController<AppActivity> controller = Host.start(null);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void exit() {
        controller.destroy();
    }

    private ShadowAlarmManager.ScheduledAlarm scheduled() {
        // Idling first runs any work posted to the main looper, so an alarm set by that work is
        // visible. The result is null when no alarm is scheduled.
        shadowOf(Looper.getMainLooper()).idle();
        return alarms.peekNextScheduledAlarm();
    }

    @Test
    public void notificationShowsAfterTheDelay() throws Exception {
        long before = System.currentTimeMillis();
        // A delay argument of 60 has to show up as 60000 ms below, 7 is the notification id, and
        // an interval of 0 gives a one-shot alarm.
        Utils.addNoticfy(WIN, "[67,111,109,101,32,98,97,99,107]", 60, 7, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled();
        // The trigger time is taken between the two clock reads, so it lies within this window.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        assertEquals(0, alarm.getIntervalMs());

        // Sending the alarm's PendingIntent delivers the broadcast to CusAlarmManager, and idling
        // lets onReceive run.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Win \uD83C\uDFB0", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AppActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void repeatingNotificationRepeatsAtItsInterval() {
        // 3600000 ms is one hour, and the scheduled alarm has to keep exactly that interval.
        Utils.addNoticfy(WIN, WIN, 10, 8, 3600000);
        assertEquals(3600000, scheduled().getIntervalMs());
    }

    @Test
    public void cancelRemovesAlarmAndNotification() throws Exception {
        Utils.addNoticfy(WIN, WIN, 0, 9, 0);
        // With a delay of 0 the alarm is due at once; sending it posts notification 9, so the
        // cancel below has a shown notification to remove as well.
        scheduled().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Utils.cancleNotifyById(9);
        assertNull(scheduled());
        assertNull(shadowOf(notifications).getNotification(9));
    }
}
