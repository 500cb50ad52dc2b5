/*
 * Checks NotificationService's static helpers against Robolectric's notification and alarm
 * shadows. The tests cover posting a title, text, large icon and a tap intent that opens
 * DalsavelActivity, replacing and cancelling by id, and the fallback title. They also cover
 * delayed posting through an RTC wakeup alarm whose intent carries id and body extras; the last
 * test passes that intent to the service to show it posts the notification.
 */
package com.dalsavel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalsavel.android.DalsavelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Reads the title extra of the notification posted under this id.
     */
    private String title(int id) {
        return shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void addNotificationPostsItAndTheSameIdReplacesIt() {
        NotificationService.addNotification(context, 3, "Title", "Message");
        Notification n = shadowOf(notifications).getNotification(3);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.getLargeIcon());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(DalsavelActivity.class.getName(), tap.getComponent().getClassName());

        // Reposting under the same id replaces the notification, leaving one active. An empty
        // message leaves EXTRA_TEXT unset.
        NotificationService.addNotification(context, 3, "Other", "");
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals("Other", title(3));
        assertNull(shadowOf(notifications).getNotification(3).extras.get(Notification.EXTRA_TEXT));
    }

    @Test
    public void nullOrEmptyTitleGivesTheSameFallbackTitle() {
        // A null title and an empty title must both produce the same non-empty fallback.
        NotificationService.addNotification(context, 1, null, "a");
        NotificationService.addNotification(context, 2, "", "b");
        assertFalse(title(1).isEmpty());
        assertEquals(title(1), title(2));
    }

    @Test
    public void cancelNotificationRemovesIt() {
        NotificationService.addNotification(context, 4, "Title", "Message");
        NotificationService.cancelNotification(context, 4);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void delayNotificationSetsAWakeupAlarmWhoseServicePostsIt() {
        Activity activity = Robolectric.buildActivity(DalsavelActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The overload without an id must still put id 1 in the alarm's intent; 0 is only the
        // getIntExtra default.
        NotificationService.delayNotification(activity, "Short", "form", 1);
        assertEquals(1, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("id", 0));

        // Bracketing the call with before and after lets the check accept a trigger at now plus 60
        // seconds, in milliseconds, whenever the clock ticks.
        long before = new Date().getTime();
        NotificationService.delayNotification(activity, 5, "Later", "Body", 60);
        long after = new Date().getTime();
        // getNextScheduledAlarm above removed the first alarm, so peek sees the 60-second one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= after + 60000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(5, intent.getIntExtra("id", 0));
        assertEquals("Body", intent.getStringExtra("body"));

        // The shadow alarm never fires, so the service is built and its onHandleIntent is called
        // directly with the scheduled intent.
        Robolectric.buildService(NotificationService.class, intent).create().get().onHandleIntent(intent);
        assertEquals("Later", title(5));
    }
}
