/*
 * Tests the yearbook screens against a stub server started before each test. Opening the yearbook
 * from LaunchActivity leaves six JSON files under files/yearbook, sets a download flag in the
 * "sylanix.tamil.gk" preferences and fills a ViewPager with one list per file. The rows are
 * checked against the same-named JSON test resources. Other tests open an entry's detail screen
 * and wait for its picture. The rest make extraction, parsing or download fail and check which
 * alert appears and that no events are shown.
 */
package com.sylanix.apps.tamil.gk;

import static com.sylanix.apps.tamil.gk.StudyJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class YearbookJobsTest {

    /** Tab order of YearbookListActivity's adapter and the file each tab reads. */
    private static final String[] FILES = {"general", "india", "world", "politics", "sports", "films"};

    @Before
    public void setUp() {
        // Runs before each test, so every fetch the screens make is answered by the stub.
        stubs.StubServer.start();
    }

    private static JSONArray stubEvents(String file) throws Exception {
        // Reads the test resource for one tab, whose "events" array is the data that tab is
        // checked against.
        byte[] bytes = YearbookJobsTest.class.getResourceAsStream("/stubdata/yearbook/" + file + ".json").readAllBytes();
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8)).getJSONArray("events");
    }

    private static YearbookListActivity openYearbook() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        launch.findViewById(R.id.btn_launch_year_book).performClick();
        YearbookListActivity yearbook = Robolectric.buildActivity(YearbookListActivity.class,
                shadowOf(launch).getNextStartedActivity()).setup().get();
        ViewPager pager = yearbook.findViewById(R.id.view_pager_yearbook);
        // The adapter is set only once the yearbook data is ready, so waiting on it covers any
        // download and extraction.
        waitFor(() -> pager.getAdapter() != null);
        return yearbook;
    }

    /** The list of tab i, shown by selecting that tab. */
    private static ListView tabList(ViewPager pager, int i) {
        // Jumps without smooth scrolling, then drains the looper so the tab's fragment is created
        // and laid out.
        pager.setCurrentItem(i, false);
        shadowOf(Looper.getMainLooper()).idle();
        // instantiateItem hands back the fragment already added for position i rather than a new
        // one.
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, i);
        return fragment.getView().findViewById(R.id.lst_view_categ);
    }

    private static ImageView openEntry(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        // The list's context is the activity, whose shadow records the detail intent.
        Intent intent = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        return Robolectric.buildActivity(YearBookDetailActivity.class, intent).setup().get().findViewById(R.id.yb_detail_img);
    }

    private static Drawable loadedImage(ImageView image) throws Exception {
        // Waits until the image is neither empty nor the loading placeholder, so the result is the
        // final picture or fallback.
        waitFor(() -> image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.image_loading);
        return image.getDrawable();
    }

    /** Waits for the download-failure alert that offers a retry, over the progress dialog. */
    private static AlertDialog retryAlert() throws Exception {
        // The progress dialog is itself an AlertDialog, so it is excluded while waiting for the
        // failure alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("பதிவிறக்கம் தோல்வியடைந்தது !", shadowOf(alert).getTitle().toString());
        return alert;
    }

    @Test
    public void yearbookDownloadsOnceAndShowsSixTabsOfEvents() throws Exception {
        YearbookListActivity yearbook = openYearbook();
        File dir = new File(yearbook.getFilesDir(), "yearbook");
        for (String file : FILES) {
            // The file name is passed as the message, so a failure names the missing tab file.
            assertTrue(file, new File(dir, file + ".json").exists());
        }
        // The flag turns true after a successful download.
        assertTrue(yearbook.getSharedPreferences("sylanix.tamil.gk", Context.MODE_PRIVATE)
                .getBoolean(AppConstants.YEAR_BOOK_DATA_DOWNLOAD_STATUS_2018, false));

        ViewPager pager = yearbook.findViewById(R.id.view_pager_yearbook);
        PagerAdapter adapter = pager.getAdapter();
        assertEquals(6, adapter.getCount());
        for (int i = 0; i < FILES.length; i++) {
            ListView list = tabList(pager, i);
            JSONArray events = stubEvents(FILES[i]);
            assertEquals(events.length(), list.getCount());
            View row = list.getChildAt(0);
            // The first row shows the event's title and its day as a plain integer.
            assertEquals(events.getJSONObject(0).getString("title"), ((TextView) row.findViewById(R.id.txt_yb_title)).getText().toString());
            assertEquals(String.valueOf(events.getJSONObject(0).getInt("date")), ((TextView) row.findViewById(R.id.txt_yb_date)).getText().toString());
            // The first pager child is the tab strip, and the title of tab i must be among its
            // TextViews.
            PagerTabStrip strip = (PagerTabStrip) pager.getChildAt(0);
            boolean titleShown = false;
            for (int c = 0; c < strip.getChildCount(); c++) {
                titleShown |= adapter.getPageTitle(i).equals(((TextView) strip.getChildAt(c)).getText().toString());
            }
            assertTrue("tab title " + i, titleShown);
        }

        // With the flag set and the files in place, a second open must rebuild all six tabs
        // without fetching the archive again.
        new File(yearbook.getFilesDir(), "year_book_2018.zip").delete();
        YearbookListActivity again = openYearbook();
        assertEquals(6, again.<ViewPager>findViewById(R.id.view_pager_yearbook).getAdapter().getCount());
        assertFalse(new File(again.getFilesDir(), "year_book_2018.zip").exists());
    }

    @Test
    public void tappingAnEventOpensItsEntryWithPicture() throws Exception {
        ViewPager pager = openYearbook().findViewById(R.id.view_pager_yearbook);
        ListView list = tabList(pager, 0);
        JSONObject event = stubEvents("general").getJSONObject(1);
        ImageView image = openEntry(list, 1);
        View detail = image.getRootView();
        // The header reads day, month name, then ", 2018".
        assertEquals(event.getInt("date") + " " + event.getString("month") + ", 2018",
                ((TextView) detail.findViewById(R.id.yb_detail_img_header)).getText().toString().trim());
        assertEquals(event.getString("title"), ((TextView) detail.findViewById(R.id.yb_detail_title)).getText().toString());
        String desc = ((TextView) detail.findViewById(R.id.yb_detail_desc)).getText().toString();
        // "~~~~" in a description is shown as a blank line; the next check makes sure the stub
        // text actually holds one.
        assertEquals(event.getString("desc").replace("~~~~", "\n\n"), desc);
        assertTrue(desc.contains("\n\n"));
        assertTrue(loadedImage(image) instanceof BitmapDrawable);
    }

    @Test
    public void entryWithKeyTheServerLacksShowsNotFound() throws Exception {
        ViewPager pager = openYearbook().findViewById(R.id.view_pager_yearbook);
        ListView list = tabList(pager, 2);
        // Confirms the third world event carries key 18, the entry whose picture is not served.
        assertEquals(18, stubEvents("world").getJSONObject(2).getInt("key"));
        ImageView image = openEntry(list, 2);
        assertEquals(R.drawable.image_not_found, shadowOf(loadedImage(image)).getCreatedFromResId());
    }

    @Test
    public void unwritableOrBrokenYearBookFilesShowAFailureInsteadOfEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "yearbook");
        // A plain file where the folder goes makes every write of the extraction fail.
        assertTrue(dir.createNewFile());
        Robolectric.buildActivity(YearbookListActivity.class).setup();
        retryAlert();
        // A failed extraction must leave the flag false, so a later open tries again.
        assertFalse(context.getSharedPreferences("sylanix.tamil.gk", Context.MODE_PRIVATE)
                .getBoolean(AppConstants.YEAR_BOOK_DATA_DOWNLOAD_STATUS_2018, true));

        // A real folder with a broken general.json and the flag forced true makes the screen skip
        // the download and fail while reading.
        assertTrue(dir.delete() && dir.mkdir());
        Files.write(new File(dir, "general.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        context.getSharedPreferences("sylanix.tamil.gk", Context.MODE_PRIVATE).edit()
                .putBoolean(AppConstants.YEAR_BOOK_DATA_DOWNLOAD_STATUS_2018, true).commit();
        YearbookListActivity yearbook = Robolectric.buildActivity(YearbookListActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "தயவுசெய்து மன்னிக்கவும்".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // After the read failure the pager never gets an adapter.
        assertNull(yearbook.<ViewPager>findViewById(R.id.view_pager_yearbook).getAdapter());
    }

    @Test
    public void failedDownloadShowsRetryAlertAndCancelFinishes() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Points the HTTP proxy port at 1 so the download fails; the previous value is put back in
        // finally.
        System.setProperty("http.proxyPort", "1");
        try {
            YearbookListActivity yearbook = Robolectric.buildActivity(YearbookListActivity.class).setup().get();
            AlertDialog alert = retryAlert();
            assertFalse(yearbook.getSharedPreferences("sylanix.tamil.gk", Context.MODE_PRIVATE)
                    .getBoolean(AppConstants.YEAR_BOOK_DATA_DOWNLOAD_STATUS_2018, true));
            // Cancelling the retry alert must finish the activity.
            alert.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(yearbook.isFinishing());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}
