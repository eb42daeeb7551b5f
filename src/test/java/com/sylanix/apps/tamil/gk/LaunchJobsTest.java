/*
 * Tests LaunchActivity under Robolectric. Each test builds the activity through start() and then
 * checks its views, the "sylanix" preferences, the activities and services it started, and its
 * dialogs. Preferences and the news database persist between starts within one test, so calling
 * start() several times acts as successive launches. That is how quote rotation, the rate-us
 * counter and the unread badge are reached. clearPurchase clears the purchased SKU held statically
 * on BillingClient after each test, so one test's purchase cannot hide ads in the next.
 */
package com.sylanix.apps.tamil.gk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.sylanix.apps.tamil.gk.utils.CurrentAffairsDatabaseUtil;
import com.sylanix.apps.tamil.gk.utils.NotificationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    /**
     * The Robolectric application, cast to GKApplication so tests can call its rating counter
     * methods and read adsRemoved directly.
     */
    private final GKApplication app = (GKApplication) RuntimeEnvironment.getApplication();

    @After
    public void clearPurchase() {
        // Runs after every test; without it the SKU set in the remove-ads test would make later
        // launches take the purchased path.
        BillingClient.setPurchasedSku(null);
    }

    private LaunchActivity start(Intent intent) {
        // setup() drives the activity through create, start and resume, so the screen is laid out
        // and visible as on a real launch.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, intent).setup();
        // Drains work posted to the main looper during startup, so the views are final before the
        // caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private LaunchActivity start() {
        return start(new Intent(app, LaunchActivity.class));
    }

    private SharedPreferences prefs() {
        // The preferences file these tests read and seed: USER_ID, the quote counter, resumeStudy
        // and the rating and ads flags.
        return app.getSharedPreferences("sylanix", Context.MODE_PRIVATE);
    }

    private String text(LaunchActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the intent of the activity the click started, or null if the click started none;
     * idling first lets posted click work run.
     */
    private Intent clickAndGetStarted(LaunchActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsNextQuoteStoresUserIdOnceAndStartsNewsPolling() {
        // Each quote entry holds the text and its author separated by "~~~~"; the screen wraps the
        // text in double quotes and prefixes the author with "- ".
        String[] quotes = app.getResources().getStringArray(R.array.quotes);
        LaunchActivity first = start();
        // A fresh install shows index 1, not 0, and the next launch shows index 2, always taken
        // modulo the array length.
        String[] quote = quotes[1 % quotes.length].split("~~~~");
        assertEquals("\"" + quote[0] + "\"", text(first, R.id.txt_launch_quote));
        assertEquals("- " + quote[1], text(first, R.id.txt_launch_quote_by));
        // Every launch is expected to start NotificationService, which is what keeps news polling
        // running.
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The first launch generates and stores a non-empty USER_ID.
        String userId = prefs().getString("USER_ID", "");
        assertFalse(userId.isEmpty());

        LaunchActivity second = start();
        assertEquals("\"" + quotes[2 % quotes.length].split("~~~~")[0] + "\"", text(second, R.id.txt_launch_quote));
        // The second launch must keep the same id rather than generating a new one.
        assertEquals(userId, prefs().getString("USER_ID", ""));
    }

    @Test
    public void quoteCounterWrapsRoundTheArray() {
        String[] quotes = app.getResources().getStringArray(R.array.quotes);
        // The key is spelled "qouteCount" as the app stores it. With the counter at length - 1,
        // the next launch shows quotes[0], so the advance wraps to the start of the array.
        prefs().edit().putInt("qouteCount", quotes.length - 1).commit();
        assertEquals("\"" + quotes[0].split("~~~~")[0] + "\"", text(start(), R.id.txt_launch_quote));
    }

    @Test
    public void badgeCountsUnreadNewsAndResumeShowsWhenPositionSaved() {
        LaunchActivity activity = start();
        // With no news rows the badge is INVISIBLE, keeping its space, while the resume button is
        // GONE when no position is saved.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txt_launch_unread_news_count).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_launch_resume_study).getVisibility());

        CurrentAffairsDatabaseUtil db = new CurrentAffairsDatabaseUtil(app).open();
        // The fifth argument differs per row; the expected badge of "2" matches the two rows
        // inserted with false.
        db.insert("a", "a", "", "1", false, "2020-01-01T00:00:00.000Z");
        db.insert("b", "b", "", "2", true, "2020-01-01T00:00:00.000Z");
        db.insert("c", "c", "", "3", false, "2020-01-01T00:00:00.000Z");
        db.close();
        // Any stored resumeStudy value is enough here to make the resume button appear on the next
        // launch.
        prefs().edit().putString("resumeStudy", "0~~~~data/data1.txt~~~~3").commit();

        activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_launch_unread_news_count).getVisibility());
        assertEquals("2", text(activity, R.id.txt_launch_unread_news_count));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_launch_resume_study).getVisibility());
    }

    @Test
    public void rateUsShowsOnThirdStartAndItsButtonsDoWhatTheySay() {
        start();
        start();
        // Two launches are not enough to prompt; the third launch shows the rate-us dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        LaunchActivity third = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_dialog_rate_now).performClick();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(third).getNextStartedActivity().getDataString());
        // "Rate now" opens this package's store page, records that the user rated, and dismisses
        // the dialog.
        assertTrue(prefs().getBoolean("RATEUS_HAS_USER_RATED", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateUsCounterLaterAndNotInterested() {
        // a fresh install: the first check stores the version, the third one shows the prompt
        assertFalse(app.canRatingNowShown());
        // Only the third check on a fresh counter returns true.
        assertFalse(app.canRatingNowShown());
        assertTrue(app.canRatingNowShown());
        // Once it has returned true, the played count reads 0, so counting starts again.
        assertEquals(0, app.getTotalTimesPlayed());

        // "later" resets the counter: two more starts pass before it shows again
        start();
        // From 0, the third of these launches shows the prompt again; getLatestAlertDialog would
        // be null otherwise and the click below would throw.
        start();
        start();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_dialog_rate_later).performClick();
        assertEquals(0, app.getTotalTimesPlayed());
        assertFalse(app.canRatingNowShown());

        // Once the user has declined, four checks in a row stay false, one more than a prompt
        // normally needs, so a denial stops the prompt for good.
        app.setUserDenied();
        for (int i = 0; i < 4; i++) {
            assertFalse(app.canRatingNowShown());
        }
    }

    @Test
    public void removeAdsWithTheStoreGrantsNothingWhileARecordedPurchaseHidesAds() {
        LaunchActivity activity = start();
        activity.findViewById(R.id.btn_launch_remove_ads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing remove-ads with no recorded purchase grants nothing: neither the in-memory flag
        // nor the stored preference changes.
        assertFalse(app.adsRemoved);
        assertFalse(prefs().getBoolean(AppConstants.ADS_REMOVED, false));

        // A purchase recorded for the iapp_id SKU is picked up on the next launch and sets
        // adsRemoved.
        BillingClient.setPurchasedSku(app.getString(R.string.iapp_id));
        start();
        assertTrue(app.adsRemoved);
        // A further launch, made after the flag was set, is expected to hide the remove-ads
        // button.
        activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_launch_remove_ads).getVisibility());
        // Kept so the check below can show that back press opened no new dialog.
        AlertDialog shownBefore = ShadowAlertDialog.getLatestAlertDialog();
        // With ads removed, back finishes the activity directly instead of showing the exit
        // dialog.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertSame(shownBefore, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backShowsExitDialogWhoseNoStaysAndYesFinishes() {
        LaunchActivity activity = start();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The exit dialog is shown over the launch screen, which keeps its content.
        assertFalse(text(activity, R.id.txt_launch_quote).isEmpty());
        dialog.findViewById(R.id.exit_no_button).performClick();
        assertFalse(dialog.isShowing());
        // "No" only dismisses the dialog; the activity keeps running.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A second back press shows a new exit dialog, so it is fetched again before "Yes" is
        // clicked.
        dialog.findViewById(R.id.exit_yes_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuAndOtherAppButtonsStartTheirIntents() {
        LaunchActivity activity = start();
        assertEquals("https://www.facebook.com/examplepage",
                clickAndGetStarted(activity, R.id.btn_launch_facebook).getDataString());
        assertEquals("market://search?q=pub:Jordan_Sample",
                clickAndGetStarted(activity, R.id.btn_launch_googleplay).getDataString());
        // The mail button uses ACTION_SENDTO, and the scheme-specific part of its data is the
        // recipient address.
        Intent mail = clickAndGetStarted(activity, R.id.btn_launch_mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("jordan.sample@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("market://details?id=" + app.getPackageName(),
                clickAndGetStarted(activity, R.id.btn_launch_rate).getDataString());
        // not installed here: the store page opens
        assertEquals("market://details?id=com.sylanix.apps.tamil.tnpsc",
                clickAndGetStarted(activity, R.id.btn_launch_tnpsc).getDataString());
    }

    @Test
    public void pushExtrasOpenTheStoreOrABrowser() {
        // An app_url extra is a package id, appended to the play_store_direct_url prefix to open
        // its store page.
        Intent intent = new Intent(app, LaunchActivity.class).putExtra("app_url", "com.example.app");
        assertEquals(app.getString(R.string.play_store_direct_url) + "com.example.app",
                shadowOf(start(intent)).getNextStartedActivity().getDataString());

        intent = new Intent(app, LaunchActivity.class).putExtra("http_url", "https://news.example.com/a");
        // An http_url extra opens in a browser: a VIEW intent carrying CATEGORY_BROWSABLE.
        Intent browser = shadowOf(start(intent)).getNextStartedActivity();
        assertEquals("https://news.example.com/a", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        intent = new Intent(app, LaunchActivity.class).putExtra("http_url", "javascript:alert(1)");
        // An http_url with a javascript: scheme starts nothing.
        assertNull(shadowOf(start(intent)).getNextStartedActivity());
    }

    @Test
    public void convertISOtoLocalGivesIndiaTimeAndKeepsWhatDoesNotParse() {
        // UTC input is shifted by +05:30 and formatted as "dd.MM.yyyy, HH.mm". For example,
        // 18:29:59Z on 31 Dec becomes 23:59:59, shown as "31.12.2019, 23.59" with the seconds
        // dropped.
        assertEquals("01.01.2020, 05.30", AppConstants.convertISOtoLocal("2020-01-01T00:00:00.000Z"));
        assertEquals("31.12.2019, 23.59", AppConstants.convertISOtoLocal("2019-12-31T18:29:59.000Z"));
        // Input that does not parse as an ISO timestamp is returned unchanged.
        assertEquals("tomorrow", AppConstants.convertISOtoLocal("tomorrow"));
    }
}
