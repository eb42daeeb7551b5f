/*
 * Serves as the app's home screen. On creation it restarts the notification service, may show a
 * rating prompt, assigns a random user id once, acts on link extras in the launching intent and
 * shows a rotating quote. When ads are not removed, it connects to Play Billing to look for an
 * earlier remove-ads purchase and preloads a native ad into an exit dialog that the back button
 * shows. Public click methods switch on the view id to open other screens, store pages or mail,
 * and each logs an analytics event. Between onResume and onPause it tracks foreground state and
 * keeps an unread-news badge current from broadcasts and the local database.
 */
package com.sylanix.apps.tamil.gk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sylanix.apps.tamil.gk.utils.CurrentAffairsDatabaseUtil;
import com.sylanix.apps.tamil.gk.utils.NotificationService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LaunchActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Ad unit passed to every AdLoader that displayNativeAd builds, both for the first load in
     * onCreate and for each reload after the exit dialog closes.
     */
    private static final String ADMOB_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * A new instance is created and registered in each onResume and unregistered in onPause, so
     * this field always refers to the receiver of the current resumed period.
     */
    private HomeBroadcastReceiver homeBroadcastReceiver;
    private GKApplication application;
    /**
     * Static so other code can ask, without an instance, whether the home screen is showing. It is
     * set true in onCreate and onResume and false in onPause.
     */
    public static boolean isActivityForeground;
    /**
     * Built only by prepareBilling, which runs only when onCreate finds ads not yet removed; in
     * that case the remove-ads button is hidden, so the purchase path is not reached.
     */
    private BillingClient billingClient;

    private FirebaseAnalytics mFirebaseAnalytics;

    private LayoutInflater inflater;
    /**
     * A dialog view without a parent, built ahead of time so the ad can load before the user
     * presses back. It is replaced with a fresh inflation after every dialog close that keeps the
     * activity alive.
     */
    private View exitDialogView;
    /**
     * Container inside exitDialogView where each loaded native ad view is placed. It must be
     * re-found every time exitDialogView is re-inflated.
     */
    private LinearLayout parentLayout;

    /**
     * Holds the most recently loaded ad view of each format. Only one of the two sits in
     * parentLayout at a time.
     */
    private NativeAppInstallAdView adView;
    private NativeContentAdView nativeContentAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_launch);

        // The service is stopped and then started, so a running instance is restarted rather than
        // left as it was. Any exception from stopping is printed and dropped so the start still
        // happens.
        Intent mServiceIntent = new Intent(LaunchActivity.this, NotificationService.class);
        try {
            stopService(mServiceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startService(mServiceIntent);


        application = (GKApplication) getApplication();

        // The application object decides, from state it keeps, whether the rating dialog is due.
        // The dialog's buttons fire analytics events only when tapped, which is after
        // initializeFirebaseAnalytics below has run.
        if (application.canRatingNowShown()) {
            showRateNowPopup();
        }

        // The Mobile Ads SDK is initialised with the app id before displayNativeAd issues any ad
        // request further down.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");


        SharedPreferences pref = getSharedPreferences("sylanix", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The flag defaults to true, so the first launch generates an id. Storing false with the
        // id keeps the same id on every later launch. apply() writes asynchronously.
        boolean isRequired = pref.getBoolean("IS_USER_RECEIVED_ID", true);
        if (isRequired) {
            String userId = UUID.randomUUID().toString();

            if (userId.length() > 0) {
                editor.putBoolean("IS_USER_RECEIVED_ID", false);
                editor.putString("USER_ID", userId);
                editor.apply();
            }
        }

        // Must run before any sendFirebaseEvent call, since that method uses the analytics
        // instance assigned here.
        initializeFirebaseAnalytics();
        setQuote();
        // Also set in onResume. It is set here too so the flag holds from creation onward.
        isActivityForeground = true;

        // The flag is read once here. If ads are already removed, neither billing nor the exit
        // dialog is prepared, and onBackPressed checks the same flag so it never needs the dialog.
        if (application.adsRemoved){
            Log.e("SYLANIX","ADSREMOVED");
            findViewById(R.id.btn_launch_remove_ads).setVisibility(View.GONE);
        } else {
            Log.e("SYLANIX","ADSOPENED");
            // Billing setup is asynchronous and may mark ads as removed later. onBackPressed then
            // sees the flag and exits without the dialog.
            prepareBilling();
            /**
             * Initializing Advanced Exit Dialog
             */
            inflater = getLayoutInflater();
            // Inflated with a null parent so it can later be handed to
            // AlertDialog.Builder.setView.
            exitDialogView = inflater.inflate(R.layout.layout_exit_dialog_summary, null);
            parentLayout = exitDialogView.findViewById(R.id.native_ad_layout);
            // The ad loads asynchronously. parentLayout stays empty until a callback adds the ad
            // view.
            displayNativeAd();
        }
    }

    /**
     * Each launch advances a counter stored in preferences and shows the quote it selects. On the
     * first launch the counter goes from the default 0 to 1. commit() writes synchronously.
     */
    private void setQuote() {
        SharedPreferences pref = getSharedPreferences("sylanix", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        int qouteCount = pref.getInt("qouteCount", 0) + 1;
        displayQuotes(qouteCount);
        editor.putInt("qouteCount", qouteCount);
        editor.commit(); // commit changes

    }

    @Override
    public void onBackPressed() {
        // adsRemoved is read live here, so a purchase found by billing after onCreate also skips
        // the dialog. The default behaviour is used as well while the activity is already
        // finishing.
        if (application.adsRemoved || isFinishing()) {
            super.onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(exitDialogView);
            /**
             * Advanced Exit Dialog Cancel
             */
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    inflater = getLayoutInflater();
                    exitDialogView = inflater.inflate(R.layout.layout_exit_dialog_summary, null);
                    parentLayout = exitDialogView.findViewById(R.id.native_ad_layout);
                    displayNativeAd();
                }
            });
            // The buttons are looked up in the current exitDialogView on every press because that
            // view may have been replaced since the last dialog.
            TextView exitText = exitDialogView.findViewById(R.id.exit_text);
            Button yesButton = exitDialogView.findViewById(R.id.exit_yes_button);
            Button noButton = exitDialogView.findViewById(R.id.exit_no_button);
            exitText.setText("\u0b8e\u0b99\u0bcd\u0b95\u0bb3\u0ba4\u0bc1 \u0b9a\u0bc6\u0baf\u0bb2\u0bbf\u0baf\u0bbf\u0bb2\u0bcd \u0b87\u0bb0\u0bc1\u0ba8\u0bcd\u0ba4\u0bc1 \u0ba4\u0bbe\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0bb5\u0bc6\u0bb3\u0bbf\u0baf\u0bc7\u0bb1 \u0bb5\u0bbf\u0bb0\u0bc1\u0bae\u0bcd\u0baa\u0bc1\u0b95\u0bbf\u0bb1\u0bc0\u0bb0\u0bcd\u0b95\u0bb3\u0bbe?");
            final AlertDialog mAlertDialog = builder.create();
            // getWindow() is non-null only after create(). A transparent window background lets
            // the inflated layout's own background show.
            mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
            // Confirming closes the dialog first and then finishes the activity, so no fresh view
            // is needed on this path.
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAlertDialog.dismiss();
                    finish();
                }
            });
            // Declining follows the same re-inflate and reload steps as cancelling, and also logs
            // an analytics event.
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAlertDialog.dismiss();
                    inflater = getLayoutInflater();
                    exitDialogView = inflater.inflate(R.layout.layout_exit_dialog_summary, null);
                    parentLayout = exitDialogView.findViewById(R.id.native_ad_layout);
                    displayNativeAd();
                    sendFirebaseEvent("cancelled_on_exit_call");
                }
            });
            mAlertDialog.show();
        }
    }

    /**
     * Registers one listener for each native ad format. The callback for the served format
     * inflates its layout, tints the text, fills in the assets and puts the result into
     * parentLayout. It reads parentLayout when the ad arrives, so the ad lands in whichever exit
     * view is current at that moment.
     */
    private void displayNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, ADMOB_AD_UNIT_ID);
        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                adView = (NativeAppInstallAdView) getLayoutInflater()
                        .inflate(R.layout.native_ad_app_install, null);

                adView.findViewById(R.id.underline_view).setVisibility(View.VISIBLE);
                TextView adBody = adView.findViewById(R.id.appinstall_body);
                TextView adHeadline = adView.findViewById(R.id.appinstall_headline);
                TextView adPrice = adView.findViewById(R.id.appinstall_price);
                TextView adStore = adView.findViewById(R.id.appinstall_store);
                RatingBar adStars = adView.findViewById(R.id.appinstall_stars);

                adBody.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                adHeadline.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                adPrice.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                adStore.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                adStars.setBackgroundColor(getResources().getColor(R.color.colorPrimaryLight));

                populateAppInstallAdView(appInstallAd, adView);
                // Clears any earlier ad so the container holds only the latest one, whichever
                // format it is.
                if (parentLayout.getChildCount() > 0)
                    parentLayout.removeAllViews();

                parentLayout.addView(adView);
            }
        });

        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd contentAd) {
                nativeContentAdView = (NativeContentAdView) getLayoutInflater()
                        .inflate(R.layout.native_ad_content_view, null);
                nativeContentAdView.findViewById(R.id.underline_view).setVisibility(View.VISIBLE);

                TextView adHeadline = nativeContentAdView.findViewById(R.id.contentad_headline);
                TextView adCallToAction = nativeContentAdView.findViewById(R.id.contentad_call_to_action);
                TextView adBody = nativeContentAdView.findViewById(R.id.contentad_body);
                TextView adAdvertiser = nativeContentAdView.findViewById(R.id.contentad_advertiser);
                ImageView adLogo = nativeContentAdView.findViewById(R.id.contentad_logo);

                adHeadline.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                adCallToAction.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                adBody.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                adAdvertiser.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                adLogo.setBackgroundColor(getResources().getColor(R.color.colorPrimaryLight));

                populateContentAdView(contentAd, nativeContentAdView);
                if (parentLayout.getChildCount() > 0)
                    parentLayout.removeAllViews();

                parentLayout.addView(nativeContentAdView);
            }
        });
        AdLoader adLoader = builder.build();
        // Returns at once. The ad arrives later through one of the listeners above.
        adLoader.loadAd(new AdRequest.Builder().build());

    }

    /**
     * Each asset view is first registered with the ad view and then filled from the ad.
     * setNativeAd comes last, after all assets are assigned.
     */
    private void populateAppInstallAdView(NativeAppInstallAd nativeAppInstallAd,
                                          NativeAppInstallAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));


        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

        MediaView mediaView = (MediaView) adView.findViewById(R.id.appinstall_media);
        ImageView mainImageView = (ImageView) adView.findViewById(R.id.appinstall_image);
        adView.setImageView(mainImageView);
        // The media view is hidden and the plain image view is used instead, showing only the
        // first image.
        mediaView.setVisibility(View.GONE);

        List<NativeAd.Image> images = nativeAppInstallAd.getImages();
        // With no images, the image view keeps whatever the layout gives it.
        if (images.size() > 0) {
            mainImageView.setImageDrawable(images.get(0).getDrawable());
        }

        // Optional assets may be null. INVISIBLE hides them but keeps their space, so the layout
        // does not shift between ads.
        if (nativeAppInstallAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAppInstallAd.getPrice());
        }

        if (nativeAppInstallAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAppInstallAd.getStore());
        }

        if (nativeAppInstallAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAppInstallAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // Binding the ad after every asset view is set lets the SDK attach to those registered
        // views.
        adView.setNativeAd(nativeAppInstallAd);

    }

    /**
     * Same register, fill and bind order as the app-install variant, applied to the content-ad
     * layout. Here the logo is the only optional asset checked.
     */
    private void populateContentAdView(NativeContentAd nativeContentAd,
                                       NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

        List<NativeAd.Image> images = nativeContentAd.getImages();
        // Only the first image is used. An empty list leaves the image view untouched.
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        // Some aren't guaranteed, however, and should be checked.
        NativeAd.Image logoImage = nativeContentAd.getLogo();

        // A missing logo is hidden with INVISIBLE so its space is kept.
        if (logoImage == null) {
            adView.getLogoView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeContentAd);

    }


    /**
     * Each entry in the quotes array holds the quote text and its author joined by "~~~~". For
     * example, with 12 quotes and a count of 13 the index is 13 % 12 = 1, the second entry. Its
     * first part is shown in double quotes and the second part after "- ".
     */
    private void displayQuotes(int qouteCount) {
        String[] quotes = getResources().getStringArray(R.array.quotes);
        // the launch counter keeps growing, so wrap it around the quote list
        String curretQuote = quotes[qouteCount % quotes.length];
        String[] quoteParts = curretQuote.split("~~~~");

        ((TextView) findViewById(R.id.txt_launch_quote)).setText("\"" + quoteParts[0] + "\"");
        ((TextView) findViewById(R.id.txt_launch_quote_by)).setText("- " + quoteParts[1]);

    }

    private void initializeFirebaseAnalytics() {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // An intent started without extras skips all link handling.
        if (getIntent().getExtras() != null) {
            String appUrl = getIntent().getStringExtra("app_url");
            if (appUrl != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_direct_url)+appUrl)));
            } else {
                String url = getIntent().getStringExtra("http_url");
                if (url != null) {
                    Uri webUri = Uri.parse(url);
                    String scheme = webUri.getScheme();
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
                        // The browsable category limits the handlers to ones that accept links
                        // opened from a browser.
                        webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(webIntent);
                    }
                }
            }
        }
    }

    /**
     * The dialog offers three choices that each change application state differently: rating opens
     * the store listing and records that the user rated, "later" resets the play count, and "not
     * interested" records a refusal. Cancelling only logs an event and changes nothing.
     */
    private void showRateNowPopup() {
        AlertDialog.Builder rateNowPopup = new AlertDialog.Builder(this, R.style.DialogThemeGreen);
        final View dialogRateNowView = getLayoutInflater().inflate(R.layout.layout_dialog_rate_us, null);

        rateNowPopup.setView(dialogRateNowView);

        rateNowPopup.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sendFirebaseEvent("ratenow_popup_cancel");
            }
        });
        // The dialog is created before the button listeners are attached so each lambda can close
        // it.
        final AlertDialog alertDialog = rateNowPopup.create();

        ((TextView) dialogRateNowView.findViewById(R.id.btn_dialog_rate_now)).setOnClickListener(view -> {
            sendFirebaseEvent("ratenow_popup_rate");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.setData(Uri.parse("market://details?id=" + getPackageName()));
            // The market: URI opens the store app. The https page is the fallback when no app
            // handles it.
            startStoreActivity(goToMarket, "https://play.google.com/store/apps/details?id=" + getPackageName());
            application.setUserRated();
            alertDialog.dismiss();
        });

        ((TextView) dialogRateNowView.findViewById(R.id.btn_dialog_rate_later)).setOnClickListener(view -> {
            sendFirebaseEvent("ratenow_popup_later");
            application.resetTotalTimesPlayed();
            alertDialog.dismiss();
        });

        ((TextView) dialogRateNowView.findViewById(R.id.btn_dialog_not_interested)).setOnClickListener(view -> {
            sendFirebaseEvent("ratenow_popup_no");
            application.setUserDenied();
            alertDialog.dismiss();
        });

        alertDialog.show();
    }

    /**
     * A public click method that switches on the view id. Each case logs its analytics event
     * before starting the target. An id matching no case does nothing.
     */
    public void menuOptionOnClick(View view) {
        switch (view.getId()) {

            case R.id.btn_launch_facebook:
                sendFirebaseEvent("facebook");
                // The intent comes from newFacebookIntent, which picks between the installed app's
                // scheme and the plain web page.
                startActivity(newFacebookIntent(
                        getPackageManager()));
                break;

            case R.id.btn_launch_googleplay:
                sendFirebaseEvent("more_apps");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:Jordan_Sample"));
                // Opens a store search for the publisher's apps, with the web search page as
                // fallback.
                startStoreActivity(intent, "https://play.google.com/store/search?q=pub:Jordan_Sample");
                break;

            case R.id.btn_launch_mail:
                sendFirebaseEvent("email");
                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps. The subject and
                // body are filled in ahead of time.
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "jordan.sample@mail.example", null));
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Reg: Tamil GK - Suggestions");
                mailIntent.putExtra(Intent.EXTRA_TEXT, "Hi Jordan, \n");
                startActivity(mailIntent);
                break;

            case R.id.btn_launch_rate:
                sendFirebaseEvent("rate_app");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                goToMarket.setData(Uri.parse("market://details?id=" + getPackageName()));
                startStoreActivity(goToMarket, "https://play.google.com/store/apps/details?id=" + getPackageName());
                break;
        }
    }

    /** Opens the store app, or the store's web page where no store app is installed. */
    private void startStoreActivity(Intent storeIntent, String webUrl) {
        try {
            startActivity(storeIntent);
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }

    /**
     * Maps a button id to another app's package. If that app is installed, its launch intent opens
     * it. Otherwise the store app's page for it opens, and failing that the web page.
     */
    public void callOtherApp(View view) {
        String packige = "";
        switch (view.getId()) {

            case R.id.btn_launch_crorepati:
                packige = "com.sylanix.tamil.apps.cp";
                break;

            case R.id.btn_launch_india_history:
                packige = "com.sylanix.apps.tamil.indian.history";
                break;

            case R.id.btn_launch_tnpsc:
                packige = "com.sylanix.apps.tamil.tnpsc";
                break;
        }

        try {
            // getLaunchIntentForPackage returns null when the package is absent. The resulting
            // failure is caught by the broad catch below, which moves on to the store.
            startActivity(getPackageManager().getLaunchIntentForPackage(packige));
        } catch (Exception e) {
            try {
                startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packige)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packige)));
            }
        }
    }

    /**
     * Defaults to the web page. When the package looked up here is installed and enabled, the same
     * page is wrapped in that app's own URI scheme so it opens inside the app. A missing package
     * leaves the web URI.
     */
    private Intent newFacebookIntent(PackageManager pm) {
        Uri uri = Uri.parse("https://www.facebook.com/examplepage");
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/examplepage");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Every event is logged under the one SELECT_CONTENT event, and the given name goes into the
     * CONTENT_TYPE parameter, so reports tell events apart by that parameter.
     */
    private void sendFirebaseEvent(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, eventName);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * A public click method that switches on the view id. CategoriesActivity is shared by three
     * buttons and told what to show through the "MODE" extra: 0 for study, 1 for practice, 2 for
     * snippets.
     */
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_launch_current_affairs:
                sendFirebaseEvent("launch_search");
                Intent currentAffairsIntent = new Intent(this, CurrentAffairsActivity.class);
                startActivity(currentAffairsIntent);
                break;

            case R.id.btn_launch_exams:
                sendFirebaseEvent("launch_exams");
                Intent examActi = new Intent(this, ExamDetailActivity.class);
                startActivity(examActi);
                break;

            case R.id.btn_launch_practice:
                sendFirebaseEvent("launch_practice");
                Intent practice = new Intent(this, CategoriesActivity.class);
                practice.putExtra("MODE", 1);
                startActivity(practice);
                break;

            case R.id.btn_launch_remove_ads:
                // If the purchase is already recorded, a thank-you dialog is shown in place of the
                // purchase flow.
                if (application.adsRemoved) {
                    AlertDialog.Builder mAlert = new AlertDialog.Builder(this);
                    mAlert.setTitle("Thanks!");
                    mAlert.setMessage("You have already purchased this.");
                    mAlert.setPositiveButton("OK", null);
                    final AlertDialog mAlertDialog = mAlert.create();
                    mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                            Color.TRANSPARENT));
                    mAlertDialog.show();
                } else {
                    sendFirebaseEvent("TRY_PURCHASE");
                    makePurchase();
                }
                break;

            case R.id.btn_launch_resume_study:
                sendFirebaseEvent("resume_study");
                resumeStudy();
                break;

            case R.id.btn_launch_snippets:
                sendFirebaseEvent("launch_snippets");
                Intent snippetsIntent = new Intent(this, CategoriesActivity.class);
                snippetsIntent.putExtra("MODE", 2);
                startActivity(snippetsIntent);
                break;

            case R.id.btn_launch_study:
                sendFirebaseEvent("launch_study");
                Intent study = new Intent(this, CategoriesActivity.class);
                study.putExtra("MODE", 0);
                startActivity(study);
                break;

            case R.id.btn_launch_year_book:
                sendFirebaseEvent("launch_yearBook");
                Intent yearBook = new Intent(this, YearbookListActivity.class);
                startActivity(yearBook);
                break;

            case R.id.edt_launch_search:
                sendFirebaseEvent("launch_search");
                Intent search = new Intent(this, SearchActivity.class);
                startActivity(search);
                break;
        }
    }

    /**
     * The saved value has the form "mode~~~~file~~~~number". For example "0~~~~f~~~~5" opens
     * StudyActivity with QUESTION_NUMBER 4, because one is subtracted. Any other mode opens
     * PracticeActivity with the number as stored, 5. A value without the separator, such as the
     * empty default, does nothing.
     */
    private void resumeStudy() {
        SharedPreferences pref = getSharedPreferences("sylanix", MODE_PRIVATE);
        String resumeString = pref.getString("resumeStudy", "");
        if (resumeString.contains("~~~~")) {
            String[] contents = pref.getString("resumeStudy", "").split("~~~~");
            int mode = Integer.valueOf(contents[0]);
            if (mode == 0) {
                Intent studyActivty = new Intent(this, StudyActivity.class);
                studyActivty.putExtra("isCallFromResume", true);
                studyActivty.putExtra("FILENAME", contents[1]);
                studyActivty.putExtra("QUESTION_NUMBER", Integer.valueOf(contents[2]) - 1);
                startActivity(studyActivty);
            } else {
                Intent practiceIntent = new Intent(this, PracticeActivity.class);
                practiceIntent.putExtra("isCallFromResume", true);
                practiceIntent.putExtra("FILENAME", contents[1]);
                practiceIntent.putExtra("QUESTION_NUMBER", Integer.valueOf(contents[2]));
                startActivity(practiceIntent);
            }
        }

    }

    /**
     * Reacts to the two broadcast actions registered in onResume. A positive "NEWS" count shows
     * the badge, capped at "10+" above 10. A zero or missing count leaves the badge as it was,
     * whereas setUnReadCurrentAffirs hides it in that case.
     */
    private class HomeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context con, Intent intent) {
            if (intent.getIntExtra("NEWS", 0) > 0) {
                findViewById(R.id.txt_launch_unread_news_count).setVisibility(View.VISIBLE);

                if (intent.getIntExtra("NEWS", 0) > 10) {
                    ((TextView) findViewById(R.id.txt_launch_unread_news_count)).setText("10+");
                } else {
                    ((TextView) findViewById(R.id.txt_launch_unread_news_count)).setText(String.valueOf(intent.getIntExtra("NEWS", 0)));
                }


            }
        }
    }

    /**
     * Reads the static flag that onCreate and onResume set and onPause clears.
     */
    public static boolean isActivityForeground() {
        return isActivityForeground;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered here because onResume registers a fresh receiver each time it runs.
        unregisterReceiver(homeBroadcastReceiver);
        isActivityForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // One receiver instance listens for both the "serverResponse" and "notificationService"
        // actions.
        homeBroadcastReceiver = new HomeBroadcastReceiver();
        registerReceiver(homeBroadcastReceiver, new IntentFilter("serverResponse"));
        registerReceiver(homeBroadcastReceiver, new IntentFilter("notificationService"));
        SharedPreferences pref = getSharedPreferences("sylanix", MODE_PRIVATE);
        String resumeString = pref.getString("resumeStudy", "");
        // Any saved progress shows the resume button. This method only shows it and never hides
        // it.
        if (resumeString.length() > 0)
            findViewById(R.id.btn_launch_resume_study).setVisibility(View.VISIBLE);

        setUnReadCurrentAffirs();
        isActivityForeground = true;
    }

    /**
     * Opens the current-affairs database, walks every title row, and counts rows whose value at
     * column index 3 is 0. For example, 15 such rows show "10+", 7 rows show "7", and 0 rows hide
     * the badge with INVISIBLE.
     */
    public void setUnReadCurrentAffirs() {
        CurrentAffairsDatabaseUtil currentAffairsDatabaseUtil = new CurrentAffairsDatabaseUtil(this);
        currentAffairsDatabaseUtil.open();
        Cursor cursor = currentAffairsDatabaseUtil.getAllTitles();
        int unreadCount = 0;
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getInt(3) == 0) {
                    unreadCount += 1;
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the database helper that produced it.
        cursor.close();
        currentAffairsDatabaseUtil.close();
        if (unreadCount > 0) {
            findViewById(R.id.txt_launch_unread_news_count).setVisibility(View.VISIBLE);

            if (unreadCount > 10) {
                ((TextView) findViewById(R.id.txt_launch_unread_news_count)).setText("10+");
            } else {
                ((TextView) findViewById(R.id.txt_launch_unread_news_count)).setText(String.valueOf(unreadCount));
            }
        } else {
            findViewById(R.id.txt_launch_unread_news_count).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The client reports purchase results to this activity's onPurchasesUpdated. Once connected,
     * it first checks the purchases the library currently lists as owned. Only when none matches
     * the iapp_id SKU does it query the purchase history asynchronously. A match at either step
     * marks ads as removed and stops the search.
     */
    private void prepareBilling() {
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Setup results other than OK do nothing, and the client then stays not ready, so
                // makePurchase does nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Purchase.PurchasesResult queryActivePurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> purchaseList = queryActivePurchases.getPurchasesList();
                    if (purchaseList != null) {
                        for (Purchase purchase : purchaseList) {
                            if (purchase.getSku() != null && purchase.getSku().equals(getResources().getString(R.string.iapp_id))) {
                                application.setAdsRemoved();
                                // Returning here skips the history query, because an owned
                                // purchase is enough.
                                return;
                            }
                        }
                    }

                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                            // The history check also requires an OK result and a non-null list. An
                            // empty or failed answer leaves ads enabled.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                    purchasesList != null) {
                                for (PurchaseHistoryRecord purchase : purchasesList) {
                                    if (purchase.getSku() != null && purchase.getSku().equals(getResources().getString(R.string.iapp_id))) {
                                        application.setAdsRemoved();
                                        return;
                                    }
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                Log.d("WHILOGS", "purchase: " + purchase.getSku());
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Only purchases in the PURCHASED state grant the entitlement, so pending purchases are
     * ignored here. The entitlement is granted before acknowledging. Play Billing refunds
     * purchases that stay unacknowledged, which is why any purchase not yet acknowledged is
     * acknowledged here. The acknowledgement result is only logged.
     */
    void handlePurchase(Purchase purchase) {

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            application.setAdsRemoved();
            // Grant entitlement to the user.
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.d("WHILOGS", "billingResult: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                    }
                });
            }
        }
    }

    /**
     * Does nothing while the client is not connected. Otherwise it asks for details of the single
     * iapp_id SKU. Only a non-empty answer starts the flow, using its first entry.
     */
    public void makePurchase() {
        if (billingClient.isReady()) {
            List<String> skuList = new ArrayList<>();
            skuList.add(getResources().getString(R.string.iapp_id));
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            Log.d("WHILOGS", "billingResult: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                showPurchase(skuDetailsList.get(0));
                            }
                        }
                    });
        }
    }

    /**
     * The launch is posted to the UI thread so it runs there whatever thread delivered the SKU
     * details. Its outcome reaches onPurchasesUpdated, and only the immediate launch result is
     * logged here.
     */
    private void showPurchase(SkuDetails skuDetails) {
        Log.d("WHILOGS", "SKU: " + skuDetails.toString());
        runOnUiThread(new Runnable() {
            public void run() {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                BillingResult billingResult = billingClient.launchBillingFlow(LaunchActivity.this, billingFlowParams);
                Log.d("WHILOGS", "showPurchase billingResult: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
            }
        });

    }
}
