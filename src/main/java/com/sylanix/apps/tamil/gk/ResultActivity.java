/*
 * Shows the outcome of a finished quiz that arrives in the launching intent: a percentage and
 * marks summary, an answer review built on demand, and, for live exams, score submission and
 * overall rank. Server calls all go the same way: a JSONObject body and a URL, method and action
 * tag are put on an intent for ConnectionUtilService. Replies come back as "serverResponse"
 * broadcasts, which the inner receiver sorts by action tag. Steps share state through the
 * "sylanix" SharedPreferences, using per-exam keys built from examId (submitted flag, rank,
 * attendance, top scorers) plus the saved sign-in details. A certificate needs at least 60
 * percent; live exams then need a submitted score and a 15-minute wait, and practice exams need
 * the name and location registration.
 */
package com.sylanix.apps.tamil.gk;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sylanix.apps.tamil.gk.data.TopScorers;
import com.sylanix.apps.tamil.gk.utils.CommonUtils;
import com.sylanix.apps.tamil.gk.utils.ConnectionUtilService;
import com.sylanix.apps.tamil.gk.utils.TopScoresAdapter;
import com.sylanix.apps.tamil.gk.views.ResultSummaryView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen opened after an exam; it reads all of its exam data from intent extras in onCreate.
 */
public class ResultActivity extends AppCompatActivity {

    /**
     * Waiting time after the exam finishes before ranks are requested: 15 * 60 * 1000 = 900000 ms,
     * that is 15 minutes.
     */
    private final long resultTime = 15 * 60 * 1000;
    private GKApplication application;
    /**
     * userId comes from preferences in onCreate; userName and locationDetail are filled only by
     * the sign-in dialog and then sent by firebaseAuthWithGoogle and saved by the receiver.
     */
    private String userId, locationDetail, userName, examId, percentage;
    private int totalScore, markScored;
    private float percentageScored;
    private boolean isLive;
    /**
     * One progress dialog is shared by every server request; the receiver dismisses it when any
     * reply arrives.
     */
    private ProgressDialog resultProgressDialog;
    /**
     * Filled from the cached top-scorer JSON each time the rank dialog opens, and cleared first.
     */
    private List<TopScorers> topScorersList;
    /**
     * A new instance is created and registered in each onResume and unregistered in onPause.
     */
    private ResultBroadcastReceiver resultBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_result);

        application = (GKApplication) getApplication();

        // Ads
        if (!application.adsRemoved) {
            initializeAds();
        }

        // Created here so showOverallRank can clear and refill it later.
        topScorersList = new ArrayList<>();

        final int rightAnsColor = getResources().getColor(R.color.lightGreenColor);
        // The four lists are read by index in parallel during review, so they are expected to have
        // one entry per question.
        final ArrayList<String> questionList = getIntent().getStringArrayListExtra("QUESTION_LIST");
        final String[] actualAnswersList = getIntent().getStringArrayExtra("ACTUAL_ANSWER_LIST");
        final String[] userAnswersList = getIntent().getStringArrayExtra("USER_ANSWER_LIST");
        final ArrayList<String> explanationList = getIntent().getStringArrayListExtra("EXPLANATION_LIST");
        // If an extra is missing, the total defaults to 100 and the score and percentage default
        // to 0.
        totalScore = getIntent().getIntExtra("totalScore", 100);
        markScored = getIntent().getIntExtra("userScore", 0);
        percentageScored = getIntent().getFloatExtra("userScorePercentage", 0);
        isLive = getIntent().getBooleanExtra("isLive", false);
        examId = getIntent().getStringExtra("examId");
        boolean isPostScore = getIntent().getBooleanExtra("isPostScore", false);
        ResultSummaryView resultSummaryView = findViewById(R.id.result_summary_view);
        final LinearLayout resultContentHolder = findViewById(R.id.layout_result_content_holder);
        Button btnViewRank = findViewById(R.id.btn_result_view_rank);

        // The review text size is derived from the button's default text size, so the review
        // matches the layout's base size before the user's preference is applied.
        float defaultFontSizeInPixels = btnViewRank.getTextSize();
        float defaultFontSizeInSp = CommonUtils.pixelsToSp(this, defaultFontSizeInPixels);

        final SharedPreferences sharedPreferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE);
        // The stored index defaults to 2, which leaves the size unchanged.
        final float fontSizeChangeIndex = sharedPreferences.getInt("fontSizeIndex", 2);
        // Each index step above or below 2 adds or removes 2 sp; for example, a 14 sp default with
        // index 4 gives 18 sp, and with index 0 gives 10 sp.
        float finalFontSize = defaultFontSizeInSp + (fontSizeChangeIndex - 2) * 2f;

        // An empty string is used when no user id is stored; the same value later goes out as the
        // auth id in the register request.
        userId = sharedPreferences.getString("USER_ID", "");

        findViewById(R.id.btn_result_review_answers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled after the first tap, because each tap would append
                // another full set of answer views to the holder.
                v.setClickable(false);

                // With no question list, nothing is shown, but the button still stays disabled.
                if (questionList != null) {
                    final LayoutInflater resultValidationInflater = getLayoutInflater();

                    for (int i = 0; i < questionList.size(); i++) {
                        View validatedAnswerView = resultValidationInflater.inflate(R.layout.layout_result_validated_answer, null);
                        TextView txtQuestion = validatedAnswerView.findViewById(R.id.txt_result_validated_question);
                        TextView txtUserAnswer = validatedAnswerView.findViewById(R.id.txt_result_validated_user_answer);
                        TextView txtActualAnswer = validatedAnswerView.findViewById(R.id.txt_result_validated_actual_answer);
                        TextView txtExplanation = validatedAnswerView.findViewById(R.id.txt_result_validated_explanation);

                        resultContentHolder.addView(validatedAnswerView);

                        // Questions are numbered from 1 even though the lists are indexed from 0.
                        txtQuestion.setText(String.valueOf(i + 1) + ". " + questionList.get(i));
                        txtUserAnswer.setText(userAnswersList[i]);
                        // An empty user answer always counts as wrong, even if the actual answer
                        // is also empty; a correct answer turns green and hides the right-answer
                        // row, since it would only repeat the user's answer.
                        if (userAnswersList[i].length() > 0 && userAnswersList[i].equals(actualAnswersList[i])) {
                            txtUserAnswer.setTextColor(rightAnsColor);
                            validatedAnswerView.findViewById(R.id.layout_result_validated_actual_answer).setVisibility(View.GONE);
                        } else {
                            txtActualAnswer.setText(actualAnswersList[i]);
                            txtUserAnswer.setTextColor(Color.RED);
                        }
                        txtExplanation.setText(explanationList.get(i));

                        // Every text view in the item, titles included, gets the same
                        // preference-adjusted size in sp.
                        txtQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, finalFontSize);
                        txtUserAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, finalFontSize);
                        txtActualAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, finalFontSize);
                        txtExplanation.setTextSize(TypedValue.COMPLEX_UNIT_SP, finalFontSize);

                        TextView txtRightAnswerTitle = validatedAnswerView.findViewById(R.id.txt_result_right_answer_title);
                        TextView txtExplanationTitle = validatedAnswerView.findViewById(R.id.txt_result_explanation_title);
                        txtRightAnswerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, finalFontSize);
                        txtExplanationTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, finalFontSize);
                    }
                }
            }
        });

        // The pattern keeps at most one decimal and drops a trailing zero, so 66.666 becomes
        // "66.7" and 60.0 becomes "60"; this string is also what the certificate screens receive.
        DecimalFormat decimalFormat = new DecimalFormat("##.#");
        percentage = decimalFormat.format(percentageScored);
        // The percentage is shown out of 100 and the marks out of totalScore.
        resultSummaryView.setSummary("Percentage", percentage, "100", "Marks", String.valueOf(markScored), String.valueOf(totalScore));
        resultSummaryView.setTitle("Results");
        resultSummaryView.invalidate();

        resultProgressDialog = new ProgressDialog(this);

        // Only live exams have ranks, so the rank button is shown only for them.
        if (isLive) {
            findViewById(R.id.btn_result_view_rank).setVisibility(View.VISIBLE);
            // A recreated screen has already submitted the score.
            if (isPostScore && savedInstanceState == null)
                postScore();
        }

        // When the intent asks to hide the review, the certificate flow starts at once, with no
        // view passed.
        if (getIntent().getBooleanExtra("isHideReview", false)) {
            findViewById(R.id.btn_result_review_answers).setVisibility(View.GONE);
            generateCertificateProcess(null);
        }
    }

    private void initializeAds() {
        // Initialize Ads
        LinearLayout adLayout = findViewById(R.id.ad_banner_result);
        // The banner is built in code so its size can follow the current screen width.
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(getAdSize());
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mAdView.loadAd(adRequest);
        adLayout.addView(mAdView);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the width to density-independent pixels, which the adaptive size call expects;
        // for example, 1080 px at density 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Takes a View so it can act as a click handler; the view is never read, which is why onCreate
     * can pass null. It checks the 60 percent threshold, then for live exams the submitted-score
     * flag and the waiting window, and otherwise the registration flag.
     */
    public void generateCertificateProcess(View view) {
        // The check uses the raw float, so 59.96 fails here even though it is displayed as "60".
        if (percentageScored >= 60f) {
            SharedPreferences sharedPreferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE);
            if (isLive) {
                // The exam id itself is the key; the receiver sets it to true only after a score
                // post returns status 200.
                if (sharedPreferences.getBoolean(examId, false)) {
                    // A missing finish-time extra becomes 0, the epoch, so the 15-minute window
                    // has always passed and rank is requested at once.
                    Date examFinishedTime = new Date(getIntent().getLongExtra("examFinishedTime", 0));
                    Date currentTime = new Date(System.currentTimeMillis());
                    // For example, if the exam finished at 10:00, a tap at 10:14 shows "Result
                    // Pending", while a tap at 10:16 goes on to the rank lookup.
                    if (currentTime.getTime() > examFinishedTime.getTime() + resultTime) {
                        getOverallRank();
                    } else {
                        showAlertDialog("Result Pending !", "Your answers will be evaluated shortly.");
                    }
                } else {
                    showPostScoreAlert();
                }
            } else if (sharedPreferences.getBoolean("signInWithGoogle", false)) {
                generateCertificate();
            } else {
                signInWithGoogle();
            }

        } else {
            showAlertDialog("Certificate", "Certificate can be generated only if u scored 60 and above in percentage.");
        }
    }

    /**
     * Offers an English and a Tamil certificate; each button picks the live or practice
     * certificate screen by isLive, passes the language flag and closes the dialog.
     */
    private void generateCertificate() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.layout_dialog_certificate_details, null);
        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();

        dialogView.findViewById(R.id.btn_result_generate_certificate_english).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLive) {
                    callLiveCertificateActivity(false);
                } else {
                    callCertificateActivity(false);
                }
                alertDialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.btn_result_generate_certificate_tamil).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLive) {
                    callLiveCertificateActivity(true);
                } else {
                    callCertificateActivity(true);
                }
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Asks the live-exam user to submit the score first; choosing "Submit Score" runs the same
     * postScore as the automatic submission in onCreate.
     */
    private void showPostScoreAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Live Exam Certificate");
        builder.setMessage("You need to submit your score, to get Certificate in Live Exams.");
        final AlertDialog alertDialog = builder.create();
        builder.setPositiveButton("Submit Score", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                postScore();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Shows a dialog with rank out of attendance, marks, and the cached top scorers; its button
     * leads on to the certificate language choice.
     */
    private void showOverallRank(String examAttendance, String rank, String score) {
        // The list is cleared first, so opening the dialog again does not duplicate entries.
        topScorersList.clear();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate(R.layout.layout_dialog_rank_details, null);
        TableLayout rankTable = dialogView.findViewById(R.id.tableRankList);
        ListView rankList = dialogView.findViewById(R.id.listShowRanks);

        builder.setView(dialogView);

        final AlertDialog showOverallRankDialog = builder.create();
        ResultSummaryView resultSummaryView = dialogView.findViewById(R.id.result_rank_summary_view);
        // The rank is shown over the number of attendees, and the marks over this exam's total.
        resultSummaryView.setSummary("Rank", rank, examAttendance, "Marks", score, String.valueOf(totalScore));
        resultSummaryView.setTitle("Live Exam - Results");
        resultSummaryView.invalidate();

        // List top scorers
        String topScoreString = getSharedPreferences("sylanix", Context.MODE_PRIVATE).getString(examId + "topScorers", "");
        // Reads the JSON array the receiver cached after GET_RESULTS; an empty cache leaves the
        // list empty.
        getTopScorersList(topScoreString);
        // The table header and list stay hidden unless at least one top scorer was parsed.
        if (topScorersList.size() > 0) {
            rankTable.setVisibility(View.VISIBLE);
            rankList.setVisibility(View.VISIBLE);
            rankList.setAdapter(new TopScoresAdapter(this, topScorersList));
        }

        dialogView.findViewById(R.id.btn_result_generate_certificate_rank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateCertificate();
                showOverallRankDialog.dismiss();
            }
        });

        showOverallRankDialog.show();
    }

    /**
     * Uses the cached rank when present and goes straight to the certificate dialog; otherwise it
     * asks the server, and the receiver then caches the rank and opens the rank dialog.
     */
    private void getOverallRank() {
        SharedPreferences sharedPreferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean(examId + "isRankStored", false)) {
            generateCertificate();
        } else {
            // The dialog is shown before its message is set, so the message updates the dialog
            // that is already visible.
            resultProgressDialog.show();
            resultProgressDialog.setMessage("Getting Overall Score...");

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("firebase_auth_id", sharedPreferences.getString("firebaseAuthId", ""));
                jsonObject.put("exam_id", examId);

                // The service is driven by four extras: full URL, HTTP method, an action tag
                // echoed back in the reply broadcast, and the JSON body as a string.
                Intent callConnectionService = new Intent(this, ConnectionUtilService.class);
                callConnectionService.putExtra("urlString", getString(R.string.gkUrl) + "exams/results");
                callConnectionService.putExtra("method", "POST");
                callConnectionService.putExtra("action", "GET_RESULTS");
                callConnectionService.putExtra("jsonDocument", jsonObject.toString());

                startService(callConnectionService);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handler for the rank button; it shows cached rank data when present and otherwise starts the
     * same fetch as getOverallRank.
     */
    public void displayOverAllRank(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean(examId + "isRankStored", false)) {
            String examAttendance = sharedPreferences.getString(examId + "totalAttendencies", "");
            String rank = sharedPreferences.getString(examId + "rank", "");
            // The score shown is the local mark count, not a value from the server.
            String score = String.valueOf(markScored);
            showOverallRank(examAttendance, rank, score);
        } else {
            getOverallRank();
        }
    }

    /**
     * Practice certificate: besides the percentage and titles, it passes the name and city saved
     * during registration, with empty strings if none were saved.
     */
    private void callCertificateActivity(boolean isTamil) {
        SharedPreferences sharedPreferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE);

        Intent certificateActivityIntent = new Intent(ResultActivity.this, CertificateActivity.class);
        certificateActivityIntent.putExtra("examTitle", getIntent().getStringExtra("examTitle"));
        certificateActivityIntent.putExtra("examSubTitle", getIntent().getStringExtra("examSubTitle"));
        certificateActivityIntent.putExtra("PERCENTAGE", percentage);
        certificateActivityIntent.putExtra("PERSONE_NAME", sharedPreferences.getString("userName", ""));
        certificateActivityIntent.putExtra("CITY_NAME", sharedPreferences.getString("userLocation", ""));
        certificateActivityIntent.putExtra("CERTIFICATE_LANGUAGE", isTamil);
        startActivity(certificateActivityIntent);
    }

    /**
     * Live certificate: the same extras as the practice one, plus the cached rank and attendance
     * count under "RANK" and "RANKOF".
     */
    private void callLiveCertificateActivity(boolean isTamil) {
        SharedPreferences sharedPreferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE);

        Intent certificateActivityIntent = new Intent(ResultActivity.this, LiveCertificateActivity.class);
        certificateActivityIntent.putExtra("examTitle", getIntent().getStringExtra("examTitle"));
        certificateActivityIntent.putExtra("examSubTitle", getIntent().getStringExtra("examSubTitle"));
        certificateActivityIntent.putExtra("PERCENTAGE", percentage);
        certificateActivityIntent.putExtra("RANK", sharedPreferences.getString(examId + "rank", ""));
        certificateActivityIntent.putExtra("RANKOF", sharedPreferences.getString(examId + "totalAttendencies", ""));
        certificateActivityIntent.putExtra("PERSONE_NAME", sharedPreferences.getString("userName", ""));
        certificateActivityIntent.putExtra("CITY_NAME", sharedPreferences.getString("userLocation", ""));
        certificateActivityIntent.putExtra("CERTIFICATE_LANGUAGE", isTamil);
        startActivity(certificateActivityIntent);
    }

    /**
     * Submits the mark count as a string; a 200 reply makes the receiver set this exam's submitted
     * flag, which the live certificate path checks.
     */
    private void postScore() {
        resultProgressDialog.show();
        resultProgressDialog.setMessage("Submitting your Score...");

        JSONObject jsonObject = new JSONObject();
        try {
            // The auth id saved at registration is sent, or an empty string if the user has not
            // registered.
            jsonObject.put("firebase_auth_id", getSharedPreferences("sylanix", Context.MODE_PRIVATE).getString("firebaseAuthId", ""));
            jsonObject.put("exam_id", examId);
            jsonObject.put("score", String.valueOf(markScored));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent callConnectionService = new Intent(this, ConnectionUtilService.class);
        callConnectionService.putExtra("urlString", getString(R.string.gkUrl) + "exams/post.score");
        callConnectionService.putExtra("method", "POST");
        callConnectionService.putExtra("action", "POST_SCORE");
        callConnectionService.putExtra("jsonDocument", jsonObject.toString());

        startService(callConnectionService);
    }

    // Google Sign In
    private void signInWithGoogle() {
        // get details from user like user name, city name
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Collects a display name and a location before registering.
        View dialogView = getLayoutInflater().inflate(R.layout.layout_dialog_location_details, null);
        builder.setView(dialogView);

        final EditText edtxtLocationDetail = dialogView.findViewById(R.id.edtxt_dialog_location_details);
        final EditText edtxtuserNameDetail = dialogView.findViewById(R.id.edtxt_dialog_user_name_details);

        final AlertDialog alertDialog = builder.create();

        dialogView.findViewById(R.id.btn_dialog_location_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields need at least 4 characters, so "abc" is rejected and "abcd"
                // accepted; on rejection the entry dialog stays open for correction.
                if (edtxtLocationDetail.getText().length() >= 4 && edtxtuserNameDetail.getText().length() >= 4) {
                    locationDetail = edtxtLocationDetail.getText().toString();
                    userName = edtxtuserNameDetail.getText().toString();
                    alertDialog.dismiss();

                    // The register request starts here; name, location and the registered flag are
                    // saved only when the receiver sees a successful reply.
                    firebaseAuthWithGoogle();
                    resultProgressDialog.setMessage("Signing in...");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
                    builder.setTitle("Sorry");
                    builder.setMessage("Please enter atleast 4 characters in both username and location");
                    final AlertDialog dialog = builder.create();
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Sends the user id from preferences together with the entered name and location to the
     * register endpoint under the action tag "register".
     */
    private void firebaseAuthWithGoogle() {
        Intent connectionServiceIntent = new Intent(this, ConnectionUtilService.class);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("firebase_auth_id", userId);
            jsonObject.put("full_name", userName);
            jsonObject.put("location", locationDetail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        connectionServiceIntent.putExtra("urlString", getString(R.string.gkUrl) + "candidate/register");
        connectionServiceIntent.putExtra("method", "POST");
        connectionServiceIntent.putExtra("action", "register");
        connectionServiceIntent.putExtra("jsonDocument", jsonObject.toString());
        startService(connectionServiceIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so replies are handled only while the screen
        // is in the foreground.
        unregisterReceiver(resultBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        resultBroadcastReceiver = new ResultBroadcastReceiver();
        // The filter matches only the "serverResponse" action, and the receiver is not exported,
        // so other apps cannot deliver to it.
        ContextCompat.registerReceiver(this, resultBroadcastReceiver, new IntentFilter("serverResponse"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Expects a JSON array of objects with string fields name, location and score; if a record
     * fails to parse, the records added before it stay in the list.
     */
    private void getTopScorersList(String jsonString) {
        // An empty string means nothing is cached, so parsing is skipped.
        if (jsonString.length() > 0) {
            try {
                Log.e("WHILOGS", jsonString);
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject currentRecord = jsonArray.getJSONObject(i);
                    TopScorers topScorers = new TopScorers();
                    topScorers.topScorerName = currentRecord.getString("name");
                    topScorers.topScorerLocation = currentRecord.getString("location");
                    topScorers.topScorerScore = currentRecord.getString("score");
                    topScorersList.add(topScorers);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared one-button message dialog used for every status and error message on this screen.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        final AlertDialog alertDialog = builder.create();

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Handles replies from ConnectionUtilService for the three action tags this screen sends and
     * ignores any other tag.
     */
    private class ResultBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any reply ends the pending request, so the progress dialog is closed before
            // dispatching.
            if (resultProgressDialog != null)
                resultProgressDialog.dismiss();

            String serverResponse = intent.getStringExtra("response");
            String actionName = intent.getStringExtra("action");
            // A reply without a response code reads as 0, which every branch treats as a failure.
            int statusCode = intent.getIntExtra("responseCode", 0);

            if (actionName.equals("POST_SCORE")) {
                String alertMessage;
                if (statusCode == 200) {
                    SharedPreferences.Editor editor = getSharedPreferences("sylanix", Context.MODE_PRIVATE).edit();
                    // Marks this exam's score as submitted; generateCertificateProcess checks this
                    // flag before starting the waiting window.
                    editor.putBoolean(examId, true);
                    editor.apply();
                    alertMessage = "Your Score has been submitted successfully, Kindly get Certificate after 15 minutes.";
                } else {
                    alertMessage = "Oops, somethig went wrong, try to submit later again";
                }
                showAlertDialog("Score Submission", alertMessage);
            } else if (actionName.equals("GET_RESULTS")) {
                if (statusCode == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(serverResponse);
                        // The "result" field holds JSON text, so it is parsed a second time.
                        JSONObject resultObject = new JSONObject(jsonObject.getString("result"));
                        SharedPreferences.Editor editor = getSharedPreferences("sylanix", Context.MODE_PRIVATE).edit();
                        // Rank and attendance are stored as strings under examId-prefixed keys,
                        // and isRankStored lets later taps skip the request.
                        editor.putString(examId + "rank", String.valueOf(resultObject.getInt("rank")));
                        editor.putString(examId + "totalAttendencies", String.valueOf(resultObject.getInt("totalAttendencies")));
                        editor.putBoolean(examId + "isRankStored", true);
                        editor.putString(examId + "topScorers", resultObject.getJSONArray("top_scorers").toString());
                        editor.apply();

                        // The rank dialog is filled from the values just parsed, with the local
                        // mark count as the score.
                        showOverallRank(String.valueOf(resultObject.getInt("totalAttendencies")), String.valueOf(resultObject.getInt("rank")), String.valueOf(markScored));
                    } catch (JSONException e) {
                        showAlertDialog("Oops!", "Something went wrong, please try after sometime.");
                    }
                } else {
                    try {
                        JSONObject errorResponse = new JSONObject(serverResponse);

                        // Server error codes each map to a message; 101 and 102 give the same
                        // sign-in message, and any other code shows nothing.
                        switch (errorResponse.getInt("responseCode")) {
                            case 101:
                                showAlertDialog("Sign in", "Sign in is required to view the ranks");
                                break;
                            case 102:
                                showAlertDialog("Sign in", "Sign in is required to view the ranks");
                                break;
                            case 103:
                                showAlertDialog("Exam not found!", "Sorry, the exam you are requested is not found.");
                                break;
                            case 105:
                                showAlertDialog("Result Pending!", "Ranks not yet declared, Kindly wait for the Results");
                                break;
                        }
                    } catch (JSONException e) {
                        showAlertDialog("Oops!", "Something went wrong, please try after sometime.");
                    }
                }
            } else if (actionName.equals("register")) {
                try {
                    JSONObject jsonObject = new JSONObject(serverResponse);
                    // The body is parsed before the check, so a body that is not JSON ends in the
                    // error dialog even with status 200; otherwise a 200 status or a body code of
                    // 100 counts as registered.
                    if (statusCode == 200 || jsonObject.getInt("responseCode") == 100) {
                        // Store in shared pref and proceed to the certificate
                        SharedPreferences.Editor editor = getSharedPreferences("sylanix", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("signInWithGoogle", true);
                        // The saved auth id is the one later sent with score posts and result
                        // requests.
                        editor.putString("firebaseAuthId", userId);
                        editor.putString("userName", userName);
                        editor.putString("userLocation", locationDetail);
                        editor.apply();

                        // After registering, the flow goes on to the certificate language choice
                        // without another tap on the certificate button.
                        generateCertificate();

                    }
                } catch (Exception e) {
                    showAlertDialog("Try later", "Oops! something went wrong kindly try after some time");
                }
            }
        }
    }
}
