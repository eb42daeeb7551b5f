/*
 * Shows one year-book entry passed in the launching intent: an image fetched from a remote folder
 * by the entry's KEY, a header built from DATE and MONTH, the title, and the description. The
 * shared Universal Image Loader is initialized here before the image request is made. A banner ad
 * is added at the end unless the application's adsRemoved flag is set.
 */
package com.sylanix.apps.tamil.gk;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class YearBookDetailActivity extends AppCompatActivity {
    private GKApplication application;
    private final String YEAR_BOOK_IMG_URL = "http://images.example/tamil_calendar/year_data/2018/" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_year_book_detail);

        application = (GKApplication) getApplication();

         // KEY selects the image file as key plus ".png", so a missing KEY requests -1.png; a
         // missing DATE shows as 1.
         int key = getIntent().getIntExtra("KEY",-1);
         int date = getIntent().getIntExtra("DATE",1);
         String title = getIntent().getStringExtra("TITLE");
         String description = getIntent().getStringExtra("DESC");
         String month = getIntent().getStringExtra("MONTH");

        // The loader is a singleton that must be initialized before displayImage. The options show
        // placeholder drawables while loading, on failure or for an empty URI, and cache results
        // in memory and on disk.
        ImageLoader imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        imageLoader.init(config);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.image_not_found)
                .showImageForEmptyUri(R.drawable.image_not_found)
                .showImageOnLoading(R.drawable.image_loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The header joins date and month, and "~~~~" in the description becomes a blank line
        // between paragraphs.
        imageLoader.displayImage(YEAR_BOOK_IMG_URL+key+".png", (ImageView)findViewById(R.id.yb_detail_img),options);
        ((TextView)findViewById(R.id.yb_detail_img_header)).setText(date + " " + month + ", 2018     ");
        ((TextView)findViewById(R.id.yb_detail_title)).setText(title);
        ((TextView)findViewById(R.id.yb_detail_desc)).setText(description.replaceAll("~~~~","\n\n"));

        if (!application.adsRemoved) {
            initializeAds();
        }
    }

    /**
     * Builds a banner AdView in code, sized to the screen width, and appends it to this screen's
     * banner container.
     */
    private void initializeAds() {

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.ad_banner_year_book_detail);
        AdView adView = new AdView(this);
        adView.setAdSize(getAdSize());
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        linearLayout.addView(adView);
    }

    /**
     * Dividing the pixel width by the density gives dp; for example, 720 px at density 2.0 gives a
     * 360 dp adaptive banner.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

    }

}
