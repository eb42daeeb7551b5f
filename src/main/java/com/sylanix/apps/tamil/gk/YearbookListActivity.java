/*
 * Shows a year's events in six swipeable tabs, downloading the data once and reading it from local
 * JSON files afterwards. On create it checks a shared-preference flag: if the data is not marked
 * as downloaded, a ZipFileDownloader fetches the archive and reports back through the
 * IZipFileDownloader callbacks; otherwise loading starts at once. EventDataLoaderTask parses six
 * JSON files into the activity's list fields off the UI thread, and only after that does
 * refreshViewPager build a SlidingTabAdapter. The adapter makes one YearbookFragment per list. The
 * order of those fragments must match the categories array, which supplies the tab titles.
 */
package com.sylanix.apps.tamil.gk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sylanix.apps.tamil.gk.data.YearData;
import com.sylanix.apps.tamil.gk.utils.IZipFileDownloader;
import com.sylanix.apps.tamil.gk.utils.ZipFileDownloader;
import com.sylanix.apps.tamil.gk.views.YearbookFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own download listener: the downloader calls the zipFile methods below as the
 * download moves along.
 */
public class YearbookListActivity extends AppCompatActivity implements IZipFileDownloader {

    private final String YearBookURL = "http://yearbook.example/tamil_calendar/year_data/2018/year_book_2018.zip";
    private final String FileName = "year_book_2018.zip";
    /**
     * The id passed to showDialog and matched in onCreateDialog; it is the only id that builds a
     * dialog.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    /**
     * These six lists are written by EventDataLoaderTask on a background thread and read by
     * SlidingTabAdapter.init. They stay null until a load succeeds.
     */
    private List<YearData> impEvents;
    private List<YearData> indianEvents;
    private List<YearData> worldEvents;
    private List<YearData> politicalEvents;
    private List<YearData> sportsEvents;
    private List<YearData> cinemaEvents;

    private ProgressDialog progressDialog;
    private SlidingTabAdapter tabAdapter;
    /**
     * onPostExecute only tests for null, so any non-null return value would count as success.
     */
    private static String SUCCESS = "SUCCESS";
    /**
     * Tab titles, indexed by pager position in getPageTitle. The order must match the order in
     * which init adds fragments, or titles and lists will not line up.
     */
    private static String[] categories = {"முக்கிய நிகழ்வுகள்", "இந்தியா", "உலகம்", "அரசியல்", "விளையாட்டு", "உலக சினிமா"};

    private GKApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate; it is needed for the ad check and for loadJSON in the
        // loader task.
        this.application = (GKApplication) this.getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_yearbook_list);
        // This single dialog is shared with ZipFileDownloader and configured in onCreateDialog.
        this.progressDialog = new ProgressDialog(YearbookListActivity.this);
        if(!this.application.adsRemoved) {
            this.initializeAds();
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("sylanix.tamil.gk", Context.MODE_PRIVATE);
        // Defaults to false, so a first launch with no stored flag goes down the download path.
        final boolean zipFileDownloaded = sharedPreferences.getBoolean(AppConstants.YEAR_BOOK_DATA_DOWNLOAD_STATUS_2018, false);
        if(!zipFileDownloaded) {
            this.startDownloadProcess(sharedPreferences);
        } else {
            if(!this.application.getActivityUsedStatus(AppConstants.ACTIVITY_PREFERENCE_KEYS[0])) {
                this.application.setActivityUsedStatus(AppConstants.ACTIVITY_PREFERENCE_KEYS[0]);
            }
            new EventDataLoaderTask().execute();
        }
    }

    /**
     * Clears the flag before each attempt. It is set to true only in zipFileDownloaded, so an
     * interrupted download leaves it false and the next launch downloads again.
     */
    public void startDownloadProcess(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(AppConstants.YEAR_BOOK_DATA_DOWNLOAD_STATUS_2018, false);
        editor.apply();
        // The activity is passed twice, as the Context and as the IZipFileDownloader that receives
        // the start, success and failure callbacks.
        new ZipFileDownloader(this, this.FileName, 158720, "yearbook", progressDialog, this).execute(this.YearBookURL);
    }

    private void initializeAds() {
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.adb_yearbook);
        AdView adView = new AdView(this);
        adView.setAdSize(getAdSize());
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adLayout.addView(adView);
    }

    private AdSize getAdSize() {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics( outMetrics );
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts the screen width from pixels to density-independent units for the adaptive
        // banner, for example 1080 px at density 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
                progressDialog.setMessage("பதிவிறக்கம் செய்யப்படுகிறது...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so the user cannot dismiss the progress dialog while a download
                // is running.
                progressDialog.setCancelable(false);
                progressDialog.show();
                return progressDialog;
            default:
                return null;
        }
    }

    @Override
    public void zipFileDownloadStarted() {
        this.showDialog(DIALOG_DOWNLOAD_PROGRESS);
    }

    @Override
    public void zipFileDownloaded() {
        // The dialog is closed before loading starts, so a load failure shows its alert without
        // the progress dialog behind it.
        this.progressDialog.dismiss();
        final SharedPreferences sharedPreferences = this.getSharedPreferences("sylanix.tamil.gk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // This is the only place the flag becomes true. Later launches skip the download and go
        // straight to EventDataLoaderTask.
        editor.putBoolean(AppConstants.YEAR_BOOK_DATA_DOWNLOAD_STATUS_2018, true);
        editor.apply();
        new EventDataLoaderTask().execute();
    }

    @Override
    public void zipFileFailed(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void zipFileFailReattemptAsked() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("sylanix.tamil.gk", Context.MODE_PRIVATE);
        this.startDownloadProcess(sharedPreferences);
    }

    @Override
    public void zipFileFailReattemptCanceled() {
        // When the user declines a retry, the activity closes, because there is no data to show.
        finish();
    }

    @Override
    public void zipFileDownloadCompleted() { }

    private void eventLoaded() {
        // runOnUiThread runs the refresh at once when the caller is already on the UI thread, as
        // onPostExecute is.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshViewPager();
            }
        });
    }

    /**
     * Shown when the loader returns null. The button's listener is empty, so pressing it only
     * closes the alert and leaves the pager with no adapter.
     */
    private void eventFailedToLoad() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("தயவுசெய்து மன்னிக்கவும்");
        dialog.setMessage("என்னால் தற்போது 2018ம் ஆண்டு நிகழ்வுகளை காட்ட இயலவில்லை. இந்த செயலியை தற்சமயம் மூடிவிட்டு மீண்டும் திறக்கவும். இதே பிரச்னை தொடர்ந்தால், எனக்கு தயவுசெய்து மின்னஞ்சல் அனுப்பவும்.");
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    private void refreshViewPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager_yearbook);
        // A fresh adapter is built so its fragments get the lists just loaded. init must run
        // before setAdapter, because getCount reads the fragment list that init creates.
        this.tabAdapter = new SlidingTabAdapter(getSupportFragmentManager());
        this.tabAdapter.init();
        viewPager.setAdapter(this.tabAdapter);
    }

    private class EventDataLoaderTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // Each file must hold an "events" array. Any JSONException or NullPointerException
                // stops the remaining files from loading and makes the task return null, so no
                // tabs are built.
                impEvents = this.parseYearData(application.loadJSON(YearbookListActivity.this, false, "/yearbook/general.json").getJSONArray("events"));
                cinemaEvents = this.parseYearData(application.loadJSON(YearbookListActivity.this, false, "/yearbook/films.json").getJSONArray("events"));
                indianEvents = this.parseYearData(application.loadJSON(YearbookListActivity.this, false, "/yearbook/india.json").getJSONArray("events"));
                politicalEvents = this.parseYearData(application.loadJSON(YearbookListActivity.this, false, "/yearbook/politics.json").getJSONArray("events"));
                sportsEvents = this.parseYearData(application.loadJSON(YearbookListActivity.this, false, "/yearbook/sports.json").getJSONArray("events"));
                worldEvents = this.parseYearData(application.loadJSON(YearbookListActivity.this, false, "/yearbook/world.json").getJSONArray("events"));
            } catch (JSONException | NullPointerException e) {
                // loadJSON gives null for a missing or unreadable file.
                e.printStackTrace();
                return null;
            }
            return YearbookListActivity.SUCCESS;
        }

        /**
         * Reads title, desc and month as strings, and date and key as ints. For example, an array
         * of 3 entries whose second entry lacks "key" yields a list of 2.
         */
        private List<YearData> parseYearData(JSONArray eventJSONList) {
            List<YearData> events = new ArrayList<>();
            for (int i = 0; i < eventJSONList.length(); i++) {
                // An entry with a missing field is skipped; the entries after it are still read.
                try {
                    final JSONObject eventJSON = eventJSONList.getJSONObject(i);
                    final YearData event = new YearData();
                    event.title = eventJSON.getString("title");
                    event.description = eventJSON.getString("desc");
                    event.month = eventJSON.getString("month");
                    event.date = eventJSON.getInt("date");
                    event.key = eventJSON.getInt("key");
                    events.add(event);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return events;
        }

        @Override
        protected void onPostExecute(String response) {
            // A null response means one of the six files failed to load or lacked an "events"
            // array.
            if(response != null) {
                eventLoaded();
            } else {
                eventFailedToLoad();
            }
        }
    }

    /**
     * Holds a fixed list of fragments built once in init rather than creating them on demand in
     * getItem.
     */
    private class SlidingTabAdapter extends FragmentPagerAdapter {
        private List<YearbookFragment> fragments;

        public SlidingTabAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Adds the six lists in the same order as the categories array, so position 0 gets
         * impEvents and position 5 gets cinemaEvents.
         */
        private void init() {
            this.fragments = new ArrayList<>();
            YearbookFragment focusedEventsFragment = new YearbookFragment();
            focusedEventsFragment.setEvents(impEvents);
            this.fragments.add(focusedEventsFragment);
            YearbookFragment indianEventsFragment = new YearbookFragment();
            indianEventsFragment.setEvents(indianEvents);
            this.fragments.add(indianEventsFragment);
            YearbookFragment worldEventsFragment = new YearbookFragment();
            worldEventsFragment.setEvents(worldEvents);
            this.fragments.add(worldEventsFragment);
            YearbookFragment politicalEventsFragment = new YearbookFragment();
            politicalEventsFragment.setEvents(politicalEvents);
            this.fragments.add(politicalEventsFragment);
            YearbookFragment sportsEventsFragment = new YearbookFragment();
            sportsEventsFragment.setEvents(sportsEvents);
            this.fragments.add(sportsEventsFragment);
            YearbookFragment cinemaEventsFragment = new YearbookFragment();
            cinemaEventsFragment.setEvents(cinemaEvents);
            this.fragments.add(cinemaEventsFragment);
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the prebuilt instance for the given position, which runs from 0 to 5 after
            // init.
            return this.fragments.get(i);
        }

        @Override
        public int getCount() {
            // Returns 6 once init has run. Calling it before init would fail, because the list is
            // still null.
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Works because categories and the fragment list both have 6 entries, so every valid
            // position has a title.
            return YearbookListActivity.categories[position];
        }
    }
}
