/*
 * Robolectric tests for the Firebase push handler. The first test feeds a data message and checks
 * the notification posted under id 123: its title and text, and a tap intent that opens
 * AppActivity and carries the other data keys in a "push" bundle. The second test feeds a message
 * with no data and expects the failure and its stack trace to be logged under the crash reporter's
 * tag.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.tencent.bugly.cocos.Cocos2dxAgent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    @Test
    public void pushBecomesNotificationThatOpensTheGame() {
        // "title" and "body" become the notification's title and text, and "bonus" has to travel
        // on in the tap intent.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Jackpot", "body", "Spin now", "bonus", "50")));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(123);
        assertEquals("Jackpot", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spin now", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("50", tap.getBundleExtra("push").getString("bonus"));
    }

    @Test
    public void failedPushIsPostedToCrashReporter() throws InterruptedException {
        service.onMessageReceived(new RemoteMessage(null));
        // The logged entry must include a stack trace from this package, not just the exception
        // name.
        assertTrue(Host.awaitLog(Cocos2dxAgent.TAG, "6 MyFirebaseMessagingService java.lang.NullPointerException").contains("at org.cocos2dx.lua"));
    }
}
