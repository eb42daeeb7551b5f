/*
 * Shows the category list for the mode given in the MODE extra and opens the matching screen when
 * a row is tapped. onCreate picks a pair of title and subtitle arrays and an image offset from the
 * mode, then hands them to CategoriesListViewAdapter. It keeps mode and titles in fields so
 * onItemClick can choose the target activity and, for snippets, pass the tapped title. A
 * width-adaptive banner ad is added unless the application's adsRemoved flag is set.
 */
package com.sylanix.apps.tamil.gk;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sylanix.apps.tamil.gk.utils.CategoriesListViewAdapter;

/**
 * Lists the categories of one mode (0 study, 1 practice, 2 snippets) and opens the tapped one.
 */
public class CategoriesActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * onItemClick branches on this the same way onCreate does, so the two if-chains must stay in
     * step.
     */
    private int mode;
    /**
     * The adapter gets this same array, so a list position indexes it directly in onItemClick.
     */
    private String[] titles;
    private GKApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_categories);

        application = (GKApplication) getApplication();
        if (!application.adsRemoved) {
            initializeAds();
        }

        // Defaults to 0, so a missing MODE or any value other than 1 or 2 shows the study lists
        // and opens StudyActivity.
        mode = getIntent().getIntExtra("MODE", 0);

        String[] subTitles;
        int imagekey;
        if (mode == 1) {
            // Row 0 is "all categories", so row N shows category_imageN.
            titles = getResources().getStringArray(R.array.practice_titles);
            subTitles = getResources().getStringArray(R.array.practice_sub_titles);
            imagekey = 0;
        } else if (mode == 2) {
            titles = getResources().getStringArray(R.array.snippets_titles);
            subTitles = getResources().getStringArray(R.array.snippets_sub_titles);
            imagekey = -1;
        } else {
            titles = getResources().getStringArray(R.array.study_titles);
            subTitles = getResources().getStringArray(R.array.study_sub_titles);
            imagekey = 1;
        }

        ListView listView = (ListView) findViewById(R.id.listView_categories);
        // The list is built once here; changing mode later would not refresh it.
        listView.setAdapter(new CategoriesListViewAdapter(this, titles, subTitles, imagekey));
        listView.setOnItemClickListener(this);
    }

    /**
     * The banner is built in code so its size can follow the screen width, and it is added to the
     * ad_banner_categories container after the load request is made.
     */
    private void initializeAds() {
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.ad_banner_categories);
        AdView adView = new AdView(this);
        adView.setAdSize(getAdSize());
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        linearLayout.addView(adView);
    }

    /**
     * Converts the display width from pixels to dp for the adaptive banner call.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The cast truncates, for example 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Every mode passes the tapped row as POSITION, and only snippets also pass the row's title
     * from the titles field.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent;
        if (mode == 1) {
            intent = new Intent(this, PracticeActivity.class);
        } else if (mode == 2) {
            intent = new Intent(this, SnippetsActivity.class);
            intent.putExtra("TITLE", titles[position]);
        } else {
            intent = new Intent(this, StudyActivity.class);
        }
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }
}
