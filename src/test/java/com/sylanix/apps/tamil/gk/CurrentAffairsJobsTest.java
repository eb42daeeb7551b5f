/*
 * Robolectric tests for the news polling path. NotificationService fetches news, stores it through
 * CurrentAffairsDatabaseUtil, and either broadcasts a notificationService intent that
 * LaunchActivity shows as an unread badge or posts a notification when the launch screen is
 * stopped. Each test starts stubs.StubServer and uses the shared application. poll() runs one
 * service pass and blocks until its worker finishes, and storedNews() counts rows straight from
 * the database. Expected titles and counts come from the news.json resource, so the assertions
 * follow that file.
 */
package com.sylanix.apps.tamil.gk;

import static com.sylanix.apps.tamil.gk.StudyJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.sylanix.apps.tamil.gk.utils.CurrentAffairsDatabaseUtil;
import com.sylanix.apps.tamil.gk.utils.NotificationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurrentAffairsJobsTest {

    /**
     * The same application the service and activities use, so their broadcasts and notifications
     * can be read through its shadow.
     */
    private Application app;

    @Before
    public void setUp() {
        stubs.StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs NotificationService as the host does and waits for its "notificationService" broadcast or notification. */
    private void poll() throws InterruptedException {
        // Clearing old broadcasts and notifications first means the waits below only see this
        // pass's output.
        shadowOf(app).clearBroadcastIntents();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        // Starting with start id 1 runs onStartCommand directly, as the system does after
        // startService.
        Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
        waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty() || shadowOf(manager).size() > 0);
        // Waits until no live thread's stack mentions a NotificationService nested class, so
        // everything the worker writes is in the database before the next read.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(
                stack -> Arrays.toString(stack).contains(NotificationService.class.getName() + "$")));
    }

    private int storedNews() {
        // open() returns the helper itself, which lets construction and opening chain; it is
        // closed before returning.
        CurrentAffairsDatabaseUtil db = new CurrentAffairsDatabaseUtil(app).open();
        Cursor cursor = db.getAllTitles();
        int count = cursor.getCount();
        db.close();
        return count;
    }

    private static JSONArray stubNews() throws Exception {
        // Only the news array of the classpath resource is used as the expected data.
        byte[] bytes = CurrentAffairsJobsTest.class.getResourceAsStream("/stubdata/news.json").readAllBytes();
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8)).getJSONArray("news");
    }

    private static TextView badge(LaunchActivity launch) {
        return launch.findViewById(R.id.txt_launch_unread_news_count);
    }

    @Test
    @Config(qualifiers = "h720dp")
    public void currentAffairsListsNewsNewestFirstAndClearsBadge() throws Exception {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity launch = controller.get();
        poll();
        assertEquals(View.VISIBLE, badge(launch).getVisibility());

        launch.findViewById(R.id.btn_launch_current_affairs).performClick();
        Intent intent = shadowOf(launch).getNextStartedActivity();
        // Pausing and stopping the launch screen matches leaving it, so restart().resume() later
        // runs its return path.
        controller.pause().stop();
        CurrentAffairsActivity news = Robolectric.buildActivity(CurrentAffairsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = news.findViewById(R.id.listView_current_affairs);
        JSONArray items = stubNews();
        assertEquals(items.length(), list.getChildCount());
        for (int i = 0; i < items.length(); i++) {
            View row = list.getChildAt(i);
            // Row i shows item length-1-i; with three items, row 0 shows the last JSON entry and
            // row 2 the first.
            assertEquals(items.getJSONObject(items.length() - 1 - i).getString("title"),
                    ((TextView) row.findViewById(R.id.txt_listView_news_title)).getText().toString());
            String time = ((TextView) row.findViewById(R.id.txt_listView_news_time)).getText().toString();
            // The time must have the dd.MM.yyyy, HH.mm shape that convertISOtoLocal produces, so a
            // raw ISO string would fail.
            assertTrue(time, time.matches("\\d\\d\\.\\d\\d\\.\\d{4}, \\d\\d\\.\\d\\d"));
        }

        controller.restart().resume();
        // After returning from the list the badge must be INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, badge(launch).getVisibility());
    }

    @Test
    public void pollingStoresNewsAndShowsTheirCountOnTheBadge() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        poll();
        int count = stubNews().length();
        assertEquals(count, storedNews());
        assertEquals(View.VISIBLE, badge(launch).getVisibility());
        assertEquals(String.valueOf(count), badge(launch).getText().toString());
    }

    @Test
    public void secondPollAsksOnlyForNewerNewsAndStoresNothingTwice() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        poll();
        poll();
        assertEquals(stubNews().length(), storedNews());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(0, broadcasts.get(0).getIntExtra("NEWS", -1));
    }

    @Test
    public void badgeReadsTenPlusPastTen() {
        CurrentAffairsDatabaseUtil db = new CurrentAffairsDatabaseUtil(app).open();
        for (int i = 1; i <= 11; i++) {
            db.insert("t" + i, "d", "", String.valueOf(i), false, "2018-01-01T00:00:00.000Z");
        }
        db.close();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals("10+", badge(launch).getText().toString());

        // Broadcasts reach the receiver on the main looper, so the looper must idle before the
        // text changes.
        app.sendBroadcast(new Intent("notificationService").putExtra("NEWS", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", badge(launch).getText().toString());
        app.sendBroadcast(new Intent("notificationService").putExtra("NEWS", 12));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10+", badge(launch).getText().toString());
    }

    @Test
    public void pollingWithLaunchScreenNotInFrontPostsNotificationOpeningCurrentAffairs() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup().pause().stop();
        poll();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        JSONObject newest = stubNews().getJSONObject(stubNews().length() - 1);
        assertEquals(newest.getString("title"), shadowOf(notification).getContentTitle().toString());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CurrentAffairsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(newest.getString("url"), intent.getStringExtra("URL"));
        assertNotEquals(0, Robolectric.buildActivity(CurrentAffairsActivity.class, intent).setup()
                .get().<ListView>findViewById(R.id.listView_current_affairs).getCount());

        // A second fetch, called directly on a new service, must leave one notification that still
        // shows the newest title.
        Robolectric.buildService(NotificationService.class).create().get().getCurrentAffairs();
        assertEquals(1, shadowOf(manager).size());
        assertEquals(newest.getString("title"),
                shadowOf(shadowOf(manager).getNotification(0)).getContentTitle().toString());
    }
}
