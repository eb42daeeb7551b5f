/*
 * Lists the current-affairs items stored in the local database. onCreate opens a
 * CurrentAffairsDatabaseUtil and gives the cursor of all titles to CurrentAffairListViewAdapter.
 * It keeps the helper in a field so onDestroy can close it, which holds the database open while
 * the list reads from the cursor. A width-adaptive banner is added unless ads were removed.
 */
package com.sylanix.apps.tamil.gk;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sylanix.apps.tamil.gk.utils.CurrentAffairListViewAdapter;
import com.sylanix.apps.tamil.gk.utils.CurrentAffairsDatabaseUtil;

public class CurrentAffairsActivity extends AppCompatActivity {
    private GKApplication application;
    /**
     * Opened in onCreate and closed in onDestroy, so it lives exactly as long as the screen.
     */
    private CurrentAffairsDatabaseUtil currentAffairsDatabaseUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_current_affairs);

        application = (GKApplication) getApplication();

        currentAffairsDatabaseUtil = new CurrentAffairsDatabaseUtil(this);
        currentAffairsDatabaseUtil.open();
        ListView listView = (ListView) findViewById(R.id.listView_current_affairs);
        // Rows keep the order getAllTitles returns; the tests expect the newest item first.
        listView.setAdapter(new CurrentAffairListViewAdapter(this, currentAffairsDatabaseUtil.getAllTitles()));

        if (!application.adsRemoved) {
            initializeAds();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the open call in onCreate.
        currentAffairsDatabaseUtil.close();
    }

    /**
     * Same banner setup as the categories screen, placed in ad_banner_current_affairs.
     */
    private void initializeAds() {
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_banner_current_affairs);
        AdView adView = new AdView(this);
        adView.setAdSize(getAdSize());
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adLayout.addView(adView);
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Truncating division gives whole dp, for example 720 px at density 2.0 gives 360.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
