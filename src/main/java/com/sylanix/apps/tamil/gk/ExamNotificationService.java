/*
 * Posts a notification when a reminder alarm fires, taking its title from the TITLE extra and its
 * text from the TIME extra. Tapping it opens ExamDetailActivity and dismisses it. Every
 * notification uses id 0, so a newer reminder replaces the one still shown.
 */
package com.sylanix.apps.tamil.gk;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class ExamNotificationService extends IntentService {

    public ExamNotificationService() {
        super("ExamNotificationService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one
            // PendingIntent to ExamDetailActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, ExamDetailActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Notification notification = new NotificationCompat.Builder(getBaseContext())
                    .setContentTitle(intent.getStringExtra("TITLE"))
                    .setContentText("Starts on " + intent.getStringExtra("TIME"))
                    .setContentIntent(contentIntent)
                    .setSmallIcon(android.R.drawable.ic_input_add)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).build();

            // Fixed id 0: posting again overwrites the current notification instead of adding one.
            mNotifyMgr.notify(0, notification);
        }
    }
}
