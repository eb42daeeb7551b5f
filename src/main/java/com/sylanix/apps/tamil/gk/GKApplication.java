/*
 * Application object holding app-wide settings in SharedPreferences: the ads-removed flag, the
 * rate-us prompt counters tied to the app version, the chosen font face, and per-activity used
 * flags in a separate "sylanix.tamil.gk" file. onCreate loads the ads flag, records whether the
 * device is older than Jelly Bean, and reads the version code used to reset the rating state after
 * an upgrade. loadJSON reads a JSON document either from assets or from the app's files directory.
 */
package com.sylanix.apps.tamil.gk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;

import androidx.multidex.MultiDex;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class GKApplication extends Application {

    /**
     * True below Jelly Bean; getFontFaceName then returns a real font for index 0 instead of null.
     */
    private boolean isOlderAndroidVersion;
    /**
     * Stays 0 if the package lookup fails, and then the upgrade check in canRatingNowShown never
     * fires.
     */
    private int versionNo = 0;
    /**
     * In-memory copy of ADS_REMOVED; loadAdsRemoved refreshes it and setAdsRemoved sets it and
     * persists it.
     */
    public boolean adsRemoved = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run before any other app code so that classes in secondary dex files can be loaded.
        MultiDex.install(this);
    }

    public void loadAdsRemoved() {
        adsRemoved = getSharedPreferences("sylanix", MODE_PRIVATE).getBoolean(AppConstants.ADS_REMOVED, false);
    }

    public void setAdsRemoved() {
        adsRemoved = true;
        SharedPreferences sPref = getSharedPreferences("sylanix", MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(AppConstants.ADS_REMOVED, true);
        editor.apply();
    }

    @Override
    public void onCreate() {

        super.onCreate();
        loadAdsRemoved();
        isOlderAndroidVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionNo = pInfo.versionCode;
        } catch (Exception e) {
        }
    }

    /**
     * Decides whether to show the rate-us prompt and advances the open counter as a side effect.
     * After an upgrade the counter is set to 1 and false returned; the next call stores 2 and
     * returns false; the one after sees 2 > 1, resets to 0 and returns true, after which the cycle
     * needs three more calls. Once rated or denied it only counts up and always returns false.
     */
    public boolean canRatingNowShown() {

        SharedPreferences sPref = getSharedPreferences("sylanix", MODE_PRIVATE);

        int currentVersionCode = sPref.getInt("GAME_CURRENT_VERSION_NO", 0);
        // version check
        if (currentVersionCode < versionNo)// if last app version is different from
        // now app version
        {
            // Clears the rated and denied flags and stores the new version, so an earlier answer
            // does not carry over to the upgrade.
            resetRateusParams();
            setTotalTimesPlayed(1);
            return false;
        }

        boolean bUserRated = sPref.getBoolean("RATEUS_HAS_USER_RATED", false);
        boolean bUserDenied = sPref.getBoolean("RATEUS_HAS_USER_DENIED", false);
        int totalTimesToStartRateUs = sPref.getInt("RATEUS_TOTAL_TIMES_OPENED", 0); // App
        // used
        // counter
        // count
        // value

        // check if user already RATED this game
        if (bUserRated) {
            setTotalTimesPlayed(sPref.getInt("RATEUS_TOTAL_TIMES_OPENED", 0) + 1);
            return false;
        }

        // check if user DENIED to RATE this game
        if (bUserDenied) {
            setTotalTimesPlayed(sPref.getInt("RATEUS_TOTAL_TIMES_OPENED", 0) + 1);
            return false;
        }

        if (totalTimesToStartRateUs > 1) // okay, let's show rate us for user.
        {
            resetTotalTimesPlayed();
            return true;
        } else {
            setTotalTimesPlayed(sPref.getInt("RATEUS_TOTAL_TIMES_OPENED", 0) + 1);
            return false;
        }

    }

    /**
     * Raw stored index; 0 is the default choice.
     */
    public int getFontFaceIndex() {
        SharedPreferences sPref = getSharedPreferences("sylanix", MODE_PRIVATE);
        return sPref.getInt("fontFace", 0);
    }

    public String getFontFaceName() {
        SharedPreferences sPref = getSharedPreferences("sylanix", MODE_PRIVATE);
        int fontFaceIndex = sPref.getInt("fontFace", 0);
        Resources res = getResources();
        String[] fontFaces = res.getStringArray(R.array.font_type);

        // Index 0 maps to fontFaces[1] on pre-Jelly Bean devices and to null elsewhere; any other
        // index must be within R.array.font_type.
        if (fontFaceIndex == 0) {
            if (isOlderAndroidVersion) {
                return fontFaces[1];
            } else {
                return null;
            }
        }
        return fontFaces[fontFaceIndex];
    }

    public void setFontFace(int fontFace) {
        SharedPreferences sPref = getSharedPreferences("sylanix", MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt("fontFace", fontFace);
        // Apply changes to app cache
        editor.apply();
    }

    public void resetTotalTimesPlayed() {

        // update sharedpreference with new value
        SharedPreferences sPref = getSharedPreferences("sylanix", MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt("RATEUS_TOTAL_TIMES_OPENED", 0);
        // Apply changes to app cache
        editor.apply();
    }

    public int getTotalTimesPlayed() {
        SharedPreferences sPref = getSharedPreferences("sylanix", MODE_PRIVATE);
        return sPref.getInt("RATEUS_TOTAL_TIMES_OPENED", 0);
    }

    public void setUserRated() {
        // User RATED this game, do not show rate dialog for subsequent loads
        SharedPreferences sPref = getSharedPreferences("sylanix", MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean("RATEUS_HAS_USER_RATED", true);
        // Apply changes to app cache
        editor.apply();
    }

    public void setUserDenied() {
        // User denied to rate this game, do not show rate dialog for subsequent loads
        SharedPreferences sPref = getSharedPreferences("sylanix", MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean("RATEUS_HAS_USER_DENIED", true);
        // Apply changes to app cache
        editor.apply();
    }

    public void setTotalTimesPlayed(int currentCount) {

        // update sharedpreference with new value
        SharedPreferences sPref = getSharedPreferences("sylanix", MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt("RATEUS_TOTAL_TIMES_OPENED", currentCount);
        // Apply changes to app cache
        editor.apply();
    }

    private void resetRateusParams() {
        // Reset all rate global parameters

        SharedPreferences sPref = getSharedPreferences("sylanix", MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();

        editor.putInt("GAME_CURRENT_VERSION_NO", versionNo);
        editor.putBoolean("RATEUS_HAS_USER_RATED", false);
        editor.putBoolean("RATEUS_HAS_USER_DENIED", false);
        editor.putBoolean("RATEUS_HAS_USER_ASKED_FIRST_TIME", false);
        editor.putInt("RATEUS_TOTAL_TIMES_OPENED", 0);

        // Apply changes to app cache
        editor.apply();
    }

    /**
     * Uses the separate "sylanix.tamil.gk" preferences file, not "sylanix"; an activity never
     * marked reads as false.
     */
    public boolean getActivityUsedStatus(String activityName) {
        // Get activity status
        SharedPreferences sPref = getSharedPreferences("sylanix.tamil.gk", MODE_PRIVATE);
        return sPref.getBoolean(activityName, false);
    }

    public void setActivityUsedStatus(String activityName) {
        // Set current activity status
        SharedPreferences sPref = getSharedPreferences("sylanix.tamil.gk", MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(activityName, true);
        // Apply changes to app cache
        editor.apply();
    }

    /**
     * Returns null when the file cannot be opened or read or is not a JSON object. Lines are
     * joined with no separator, so line breaks inside JSON strings are lost.
     */
    public JSONObject loadJSON(Context context, boolean isRaw, String jsonName) {

        JSONObject jsonObject = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader buffreader = null;

        try {

            if (isRaw) {
                inputStream = context.getAssets().open(jsonName);
            } else {
                // The name is appended directly to the files-dir path, so jsonName must start with
                // a path separator.
                inputStream = new FileInputStream(context.getFilesDir().getAbsolutePath() + jsonName);
            }
            inputStreamReader = new InputStreamReader(inputStream);
            buffreader = new BufferedReader(inputStreamReader);

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = buffreader.readLine()) != null) {
                sb.append(line);
            }

            jsonObject = new JSONObject(sb.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Readers are closed outermost first; each is null-checked because opening may have
            // failed before it was created.
            try {
                if (buffreader != null) {
                    buffreader.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }
}
