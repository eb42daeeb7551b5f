/*
 * Tests the push path from a data message to what a tap on the notification opens. receive()
 * builds a RemoteMessage from key/value pairs and hands it straight to a freshly created
 * FCMReceiverService. That service posts a notification, which is read back through the shadow
 * NotificationManager. tapNotification() takes the notification's content PendingIntent, checks
 * that it targets FCMHandlerActivity, launches that activity with the saved intent and returns the
 * activity it starts. StubServer is started before each test, and the picture test expects the
 * IMAGE URL to produce a bitmap.
 */
package com.sylanix.apps.tamil.gk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sylanix.apps.tamil.gk.fcm.FCMHandlerActivity;
import com.sylanix.apps.tamil.gk.fcm.FCMReceiverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Sent as the imageURL value; the notification's EXTRA_PICTURE must be non-null once it loads.
     */
    private static final String IMAGE = "http://images.example/tamil_calendar/year_data/2018/1.png";

    /**
     * Shadow of the application's NotificationManager, reset per test in setUp; notifications from
     * several receive() calls pile up here within one test.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Started before each test so the image request has something to answer it.
        stubs.StubServer.start();
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers a data message to the app's messaging service as Play services would. */
    private static void receive(String... keyValues) {
        // The builder's argument is the message's destination address; the data map is filled
        // below.
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm.googleapis.com");
        // keyValues alternates key and value and must have an even length, or keyValues[i + 1] is
        // out of bounds.
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        // Creates the service and calls onMessageReceived directly, with no Play services delivery
        // involved.
        Robolectric.buildService(FCMReceiverService.class).create().get().onMessageReceived(message.build());
    }

    /** Opens FCMHandlerActivity through the posted notification and returns what it starts. */
    private Intent tapNotification() {
        // Reads the first entry of the shadow's notification list.
        Notification notification = notifications.getAllNotifications().get(0);
        // The content intent's saved intent is the one Android would fire on a tap.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FCMHandlerActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the handler's create, where it decides what to open; the handler's shadow
        // then reports the activity it started.
        return shadowOf(Robolectric.buildActivity(FCMHandlerActivity.class, intent).setup().get()).getNextStartedActivity();
    }

    @Test
    public void pushMessagePostsNotificationWithPictureThatOpensItsLink() {
        // Data keys map to notification extras: title to EXTRA_TITLE, content to EXTRA_TEXT,
        // summary to EXTRA_SUB_TEXT, and imageURL to the big picture.
        receive("title", "Group 4", "summary", "Results out", "content", "See the list", "imageURL", IMAGE,
                "targetLink", "https://example.org/results");
        assertEquals(1, notifications.size());
        Bundle extras = notifications.getAllNotifications().get(0).extras;
        assertEquals("Group 4", extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("See the list", extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Results out", extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertNotNull(extras.getParcelable(Notification.EXTRA_PICTURE));

        Intent started = tapNotification();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // A targetLink with an http(s) scheme opens as an ACTION_VIEW intent on that URL.
        assertEquals("https://example.org/results", started.getDataString());
    }

    @Test
    public void messageWithoutSummaryPostsNothing() {
        // Without a summary key no notification is posted, even when title and content are
        // present.
        receive("title", "Group 4", "content", "See the list");
        assertEquals(0, notifications.size());
    }

    @Test
    public void handlerOpensStorePageForBareIdAndTheAppWithoutLink() {
        Context context = RuntimeEnvironment.getApplication();
        // A targetLink without a scheme is treated as a package id and opened as
        // play_store_direct_url plus that id.
        receive("title", "t", "summary", "s", "targetLink", "com.example.other");
        Intent store = tapNotification();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(context.getString(R.string.play_store_direct_url) + "com.example.other", store.getDataString());

        // With no targetLink the handler opens the app itself, through a launcher-category intent
        // for LaunchActivity.
        receive("title", "t", "summary", "s");
        Intent app = tapNotification();
        assertEquals(LaunchActivity.class.getName(), app.getComponent().getClassName());
        assertTrue(app.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
