/*
 * Posts local notifications that open DalsavelActivity, either at once or later through
 * AlarmManager. delayNotification puts id, title and body into an Intent aimed at this
 * IntentService and schedules it as an RTC_WAKEUP PendingIntent. When the alarm fires,
 * onHandleIntent reads those extras on the service's worker thread and passes them to
 * addNotification. The id serves as both the PendingIntent request code and the notification id.
 */
package com.dalsavel.android.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.fortafygames.colorswitch.R;
import com.dalsavel.android.DalsavelActivity;

import java.util.Calendar;
import java.util.Date;

public class NotificationService extends IntentService {

    private static final String TAG = "NotificationService";

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing id extra gives 0.
        int id = intent.getIntExtra("id", 0);
        Log.i(TAG, "onHandleIntent " + id);

        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("body");
        addNotification(this, id, title, message);
    }

    public static void addNotification(Context context,  int id, String title, String message) {
        Log.i(TAG, "addNotification " + id + " - " + title + ", " + message);

        Notification.Builder builder = new Notification.Builder(context);
        // The notification is dismissed when tapped.
        builder.setAutoCancel(true);

        // A large icon is added only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        }

        // A null or empty title falls back to a fixed title, and a null or empty message leaves
        // the content text unset.
        if (title != null && title.length() > 0) {
            builder.setContentTitle(title);
        } else {
            builder.setContentTitle("ColorSwitch");
        }
        if (message != null && message.length() > 0) {
            builder.setContentText(message);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info);

        Intent resultIntent = new Intent(context, DalsavelActivity.class);
        // Brings back an existing activity instance and clears activities above it, instead of
        // stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent that is updated in place.
        PendingIntent pi = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pi);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification.Builder.build() exists from API 16; older devices use getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            nm.notify(id, builder.build());
        } else {
            nm.notify(id, builder.getNotification());
        }
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    public static void delayNotification(Activity dalsavelActivity, final String title, final String message, double delay) {
        // Always uses id 1, so repeated calls replace one another's pending alarm.
        delayNotification(dalsavelActivity, 1, title, message, delay);
    }


    public static void delayNotification(Activity dalsavelActivity, int id, final String title, final String message, double delay) {
        Log.i(TAG, "programNotification " +   id + " - " + title + ", in " + delay + " seconds");

        Intent alarmIntent = new Intent(dalsavelActivity, NotificationService.class);
        alarmIntent.putExtra("id", id);
        alarmIntent.putExtra("title", title);
        alarmIntent.putExtra("body", message);

        // A matching id yields the same PendingIntent with its extras overwritten, and
        // AlarmManager.set with an equal PendingIntent replaces the earlier alarm.
        PendingIntent pi = PendingIntent.getService(dalsavelActivity, id,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {

            Calendar now = Calendar.getInstance();
            now.setTime(new Date());
            // Delay seconds become milliseconds and are truncated: 1.5 gives 1500 ms after the
            // current wall time.
            long millisDelay = now.getTimeInMillis() + (long)(delay * 1000);


            AlarmManager am = (AlarmManager) dalsavelActivity.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, millisDelay, pi);

        } catch(Exception e) {
            // A failure is only logged, so no alarm is set and the caller is not told.
            Log.e(TAG, "Notification error", e);
        }
    }
}
