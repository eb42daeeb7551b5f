/*
 * Hosts three exam tabs in a ViewPager and sits between ConnectionUtilService and the tab
 * fragments. Requests leave as service intents that carry a URL, an HTTP method, an action name
 * and an optional JSON body. Answers come back as "serverResponse" broadcasts, handled by
 * ExamDetailBroadcastReceiver only while the activity is resumed. The receiver routes each answer
 * by its action: FETCH_EXAMS is split into the static examOnlineArray and examLiveArray before the
 * online and live fragments are told, GET_TIME goes to the live fragment and GET_RESULTS to the
 * attended one. A successful REGISTER, started through signInWithGoogle, saves the user's profile
 * in the "sylanix" preferences. Fragments hook in by calling the matching set...RefreshListener
 * method.
 */
package com.sylanix.apps.tamil.gk;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.sylanix.apps.tamil.gk.utils.ConnectionUtilService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamDetailActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener{
    /**
     * Each list holds one JSON string per exam, split on "is_live". Both are replaced by new lists
     * on every FETCH_EXAMS that parses, and both stay null until the first one does.
     */
    public static ArrayList<String> examOnlineArray;
    public static ArrayList<String> examLiveArray;

    /**
     * Shown in onCreate while exams load, and dismissed by the receiver on the first broadcast of
     * any action.
     */
    private ProgressDialog examDetailProgressDialog;
    private ExamDetailBroadcastReceiver examDetailBroadcastReceiver;
    /**
     * There is one slot per tab, and each stays null until its fragment registers. Setting a slot
     * replaces the previous listener, and the receiver checks for null before every call.
     */
    private FragmentRefreshListener onlineFragmentRefreshListener;
    private FragmentRefreshListener liveFragmentRefreshListener;
    private FragmentRefreshListener attendedFragmentRefreshListener;

    private ExamPagerAdapter examFragmentAdapter;
    private ViewPager viewPager;

    private Fragment onlineExamFragment;
    private Fragment liveExamFragment;
    private Fragment attendedExamFragment;

    /**
     * userId comes from the "USER_ID" preference, or "" if that is unset. userName and
     * locationDetail are filled from the sign-in dialog and read by firebaseAuthWithGoogle.
     */
    private String userId;
    private String locationDetail;
    private String userName;

    private GKApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_exam_details);

        application = (GKApplication) getApplication();
        // Ads are loaded only when the application object reports that they have not been removed.
        if (!application.adsRemoved) {
            initializeAds();
        }
        SharedPreferences gkSharedPreferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE);
        userId = gkSharedPreferences.getString("USER_ID", "");

        examFragmentAdapter = new ExamPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);

        viewPager.setAdapter(examFragmentAdapter);

        // ExamPagerAdapter.getItem hands back these exact instances, so they must exist before the
        // pager first asks for a page.
        onlineExamFragment = new ExamOnlineFragment();
        liveExamFragment = new ExamLiveFragment();
        attendedExamFragment = new ExamAttendedFragment();


        // Sends the first request, whose answer arrives as a FETCH_EXAMS broadcast.
        Intent connectionService = new Intent(this, ConnectionUtilService.class);
        connectionService.putExtra("urlString", getString(R.string.gkUrl)+"exams/get");
        connectionService.putExtra("method", "GET");
        connectionService.putExtra("action", "FETCH_EXAMS");
        startService(connectionService);

        examDetailProgressDialog = new ProgressDialog(this);
        examDetailProgressDialog.setMessage("Loading Exams please wait...");
        examDetailProgressDialog.show();

    }
    private class ExamPagerAdapter extends FragmentPagerAdapter{

        public ExamPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            Bundle args = new Bundle();
            // Tabs are numbered from 1 in the arguments, so position 0 is sent as POSITION 1.
            args.putInt("POSITION", position+1);
            // getCount keeps positions within 0 to 2. Any other position would leave fragment null
            // and fail at setArguments.
            switch (position){
                case 0:
                    fragment = onlineExamFragment;
                    break;
                case 1:
                    fragment = liveExamFragment;
                    break;
                case 2:
                    fragment = attendedExamFragment;
                    break;
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The exam_tab_names array needs at least three entries, one for each page.
            return getResources().getStringArray(R.array.exam_tab_names)[position];
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    private void initializeAds() {
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_banner_exam_details);
        AdView adView = new AdView(ExamDetailActivity.this);
        adView.setAdSize(getAdSize());
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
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

        // Converts the screen width from pixels to density-independent pixels for the adaptive
        // banner. For example, 1080 px at density 2.625 gives 411.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Every Google API connection failure is reported with the same generic alert.
        showAlertDialog("Connection Error", "Check your data connection and try later.");
    }

    /**
     * Asks for a name and a location in a dialog and, once both are non-empty, sends the REGISTER
     * request. The server's answer is handled in the receiver, not here.
     */
    public void signInWithGoogle(){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ExamDetailActivity.this);
        final View dialogView = getLayoutInflater().inflate(R.layout.layout_dialog_location_details, null);
        dialogBuilder.setView(dialogView);

        final EditText edtxtLocationDetail = (EditText) dialogView.findViewById(R.id.edtxt_dialog_location_details);
        final EditText edtxtuserNameDetail = (EditText) dialogView.findViewById(R.id.edtxt_dialog_user_name_details);


        final AlertDialog alertDialog = dialogBuilder.create();

        View enterBtn = dialogView.findViewById(R.id.btn_dialog_location_details);

        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(edtxtLocationDetail.getText().length()>0 && edtxtuserNameDetail.getText().length()>0) {
                    // Both fields must be set before firebaseAuthWithGoogle is called, because it
                    // reads them to build the request body.
                    locationDetail = edtxtLocationDetail.getText().toString();
                    userName = edtxtuserNameDetail.getText().toString();
                    alertDialog.dismiss();
                    firebaseAuthWithGoogle();
                    examDetailProgressDialog.setMessage("Signing in...");
                } else {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ExamDetailActivity.this);
                    alertBuilder.setTitle("Sorry");
                    alertBuilder.setMessage("Please enter username and location");
                    final AlertDialog alertDialog = alertBuilder.create();

                    alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertBuilder.show();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Builds a body of the form
     * {"candidate":{"firebase_auth_id":...,"full_name":...,"location":...}} and posts it to
     * candidate/register under the action REGISTER.
     */
    private void firebaseAuthWithGoogle() {
        Intent connectionService = new Intent(this, ConnectionUtilService.class);
        JSONObject candidate = new JSONObject();
        JSONObject candidateRegister = new JSONObject();
        try {
            candidate.put("firebase_auth_id", userId);
            candidate.put("full_name", userName);
            candidate.put("location", locationDetail);
            candidateRegister.put("candidate", candidate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        connectionService.putExtra("urlString", getString(R.string.gkUrl)+"candidate/register");
        connectionService.putExtra("method", "POST");
        connectionService.putExtra("action", "REGISTER");
        connectionService.putExtra("jsonDocument", candidateRegister.toString());
        startService(connectionService);
    }

    public class ExamDetailBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast closes the loading dialog, whatever its action or result.
            if(examDetailProgressDialog!=null){
                examDetailProgressDialog.dismiss();
            }

            String responsePayload = intent.getStringExtra("response");
            String action = intent.getStringExtra("action");
            // A missing code defaults to 0 and is handled as a failure.
            int responseCode = intent.getIntExtra("responseCode", 0);

            Log.d("Action", action);

            if(responseCode == 200) {
                if (action.equals("GET_TIME")) {
                    if (getLiveFragmentRefreshListener() != null) {
                        getLiveFragmentRefreshListener().onRefresh(responsePayload, action);
                    }
                } else if (action.equals("FETCH_EXAMS")) {
                    try {
                        JSONObject examJson = new JSONObject(responsePayload);
                        // "exams" is read as a string and parsed again, so it is accepted either
                        // as a JSON array or as the text of one.
                        JSONArray exams = new JSONArray(examJson.getString("exams"));
                        examOnlineArray = new ArrayList<>();
                        examLiveArray = new ArrayList<>();
                        // For example, two exams where only the first has "is_live" true end with
                        // one string in each list.
                        for (int i = 0; i < exams.length(); i++) {
                            if (exams.getJSONObject(i).getBoolean("is_live")) {
                                examLiveArray.add(exams.getJSONObject(i).toString());
                            } else {
                                examOnlineArray.add(exams.getJSONObject(i).toString());
                            }
                        }
                        // The online and live listeners receive the raw payload, not the split
                        // lists.
                        if (getOnlineFragmentRefreshListener() != null) {
                            getOnlineFragmentRefreshListener().onRefresh(responsePayload, action);
                        }
                        if (getLiveFragmentRefreshListener() != null) {
                            getLiveFragmentRefreshListener().onRefresh(responsePayload, action);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showAlertDialog("Try later", "Oops! something went wrong kindly try after some time");
                    }
                } else if (action.equals("GET_RESULTS")) {
                    if (getAttendedFragmentRefreshListener() != null) {
                        getAttendedFragmentRefreshListener().onRefresh(responsePayload, action);
                    }
                }
            } else {
                // Any non-200 code, including one for REGISTER, shows this alert before the
                // REGISTER check below runs.
                showAlertDialog("Try later", "Oops! something went wrong kindly try after some time");
            }

            // This check sits outside the 200 branch, so REGISTER succeeds either on HTTP 200 or
            // when the body's own "responseCode" is 100. A 409 whose body has responseCode 100
            // still saves the profile, after the alert above. In both cases the body must parse as
            // JSON.
            if (action.equals("REGISTER")) {
                try {
                    JSONObject responseJson = new JSONObject(responsePayload);
                    if (responseCode == 200 || responseJson.getInt("responseCode") == 100) {
                        if (getLiveFragmentRefreshListener() != null) {
                            getLiveFragmentRefreshListener().onRefresh(responsePayload, action);
                        }
                        // apply writes asynchronously. The stored firebaseAuthId is the "USER_ID"
                        // value read in onCreate.
                        SharedPreferences.Editor editor = getSharedPreferences("sylanix", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("signInWithGoogle", true);
                        editor.putString("firebaseAuthId", userId);
                        editor.putString("userName", userName);
                        editor.putString("userLocation", locationDetail);
                        editor.apply();
                    }
                } catch (JSONException e) {
                    showAlertDialog("Try later", "Oops! something went wrong kindly try after some time");
                }
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Registration is paired with onResume, so broadcasts sent while the activity is paused
        // are not received.
        unregisterReceiver(examDetailBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh receiver is made on each resume, and RECEIVER_NOT_EXPORTED limits it to
        // broadcasts from this app.
        examDetailBroadcastReceiver = new ExamDetailBroadcastReceiver();
        ContextCompat.registerReceiver(this, examDetailBroadcastReceiver, new IntentFilter("serverResponse"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * responsePayload is the raw response body, and action carries the action name.
     */
    public interface FragmentRefreshListener{
        /**
         * Called from the receiver's onReceive on the main thread, with one of the action names
         * GET_TIME, FETCH_EXAMS, GET_RESULTS or REGISTER.
         */
        void onRefresh(String responsePayload, String action);
    }

    /**
     * Shared by the connection-failure callback and by every failed or unparseable response path
     * in the receiver.
     */
    private void showAlertDialog(String title, String message){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ExamDetailActivity.this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        final AlertDialog alertDialog = dialogBuilder.create();

        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        dialogBuilder.show();
    }

    public FragmentRefreshListener getOnlineFragmentRefreshListener() {
        return onlineFragmentRefreshListener;
    }

    public void setOnlineFragmentRefreshListener(FragmentRefreshListener onlineFragmentRefreshListener) {
        this.onlineFragmentRefreshListener = onlineFragmentRefreshListener;
    }

    public FragmentRefreshListener getLiveFragmentRefreshListener() {
        return liveFragmentRefreshListener;
    }

    public void setLiveFragmentRefreshListener(FragmentRefreshListener liveFragmentRefreshListener) {
        this.liveFragmentRefreshListener = liveFragmentRefreshListener;
    }

    public FragmentRefreshListener getAttendedFragmentRefreshListener() {
        return attendedFragmentRefreshListener;
    }

    public void setAttendedFragmentRefreshListener(FragmentRefreshListener attendedFragmentRefreshListener) {
        this.attendedFragmentRefreshListener = attendedFragmentRefreshListener;
    }
}
