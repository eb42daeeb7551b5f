/*
 * Turns incoming Firebase data messages into a system notification whose tap opens
 * FCMHandlerActivity. onMessageReceived checks the data payload and hands its fields to
 * sendNotification. That method downloads an optional picture, wraps the target link in a
 * PendingIntent, and posts through the builder path for the running API level. Every post uses
 * notification id 0, so a new message replaces the one still shown.
 */
package com.sylanix.apps.tamil.gk.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sylanix.apps.tamil.gk.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class FCMReceiverService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        // Only title and summary are required; content, imageURL and targetLink pass through as
        // null when absent.
        if (data.containsKey("title") && data.containsKey("summary")) {
            sendNotification(data.get("title"),data.get("summary"),data.get("content"),data.get("imageURL"),data.get("targetLink"));
        }
    }
    @SuppressWarnings("deprecation")
    private void sendNotification(String title, String summary, String content, String imageURL, String targetLink) {

        // The download runs before the notification is built, so a slow image server delays the
        // post. A null or malformed imageURL throws MalformedURLException, which is an
        // IOException, so the image stays null and the notification is shown without the big
        // picture.
        Bitmap image = null;
        try {
            URL url = new URL(imageURL);
            InputStream imageStream = url.openConnection().getInputStream();
            image = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, FCMHandlerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("targetLink", targetLink);
        // Request code 0 with FLAG_UPDATE_CURRENT means a newer message overwrites the extras of
        // the earlier pending intent, so a tap carries the latest targetLink.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        // Below Android 8.0 no channel is needed; on both paths the content goes in the main text
        // and the summary in the sub text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(getBaseContext()).setContentTitle(title).setContentText(content).setSubText(summary).setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentIntent(pendingIntent);
            if (image != null){
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(image));
            }
            notification = builder.build();
            notificationManager.notify(0, notification);
        } else {
            // From Android 8.0 a notification must name a registered channel, so the channel is
            // created with default importance before each post.
            String NOTIFICATION_CHANNEL_ID = "NILA001";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "exampleNotifs", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("All Example Apps notifications");
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(getBaseContext(), NOTIFICATION_CHANNEL_ID).setContentTitle(title).setContentText(content).setSubText(summary).setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentIntent(pendingIntent);
            if (image != null){
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(image));
            }
            notification = builder.build();
            notificationManager.notify(0, notification);
        }
    }
}
