/*
 * Runs a 25-question multiple-choice practice session over question records read from text files
 * in the assets. onCreate chooses either one category file or a shuffle across several files, then
 * FetchDataTask parses the records into parallel lists off the UI thread and, in onPostExecute,
 * draws 25 distinct questions and shows the first or the resumed one. The public View handlers
 * then move, jump, answer, share and resize text, all driven by the shared currentQuestion cursor
 * and by randomQuestionNumberList, which maps a session position to a record index. onPause stores
 * the shown position so a later launch can resume it.
 */
package com.sylanix.apps.tamil.gk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sylanix.apps.tamil.gk.utils.CommonUtils;
import com.sylanix.apps.tamil.gk.views.ProgressFlowView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

public class PracticeActivity extends AppCompatActivity {

    private TextView    questionText, explanationText, questionFlow;
    private Button      option1Btn, option2Btn, option3Btn, option4Btn;
    private LinearLayout explanationLayout;
    private ProgressFlowView progressView;

    /**
     * fileName is the asset path to read; in shuffle mode the reading loop overwrites it per file,
     * so it ends as the last file read. rightAnswer holds the correct option text found by
     * validateAnswer.
     */
    private String      fileName, rightAnswer;
    private GKApplication application;
    /**
     * progressUnit is the share of 100 covered by one step between questions; defaultFontSizeInSp
     * is the layout's original question size, the base for every font adjustment.
     */
    private float       progressUnit, defaultFontSizeInSp;

    /**
     * Zero-based cursor of the question on screen; the navigation handlers keep it in
     * 0..totalQuestions-1.
     */
    private int         currentQuestion = 0;
    private final int   totalQuestions = 25;

    private boolean     isShuffleAllCategories = false;

    /**
     * Parallel lists: index i of every list except randomQuestionList describes the same record.
     * randomQuestionList holds the texts of the drawn questions in session order.
     */
    private ArrayList<String> questionList, option1List, option2List, option3List, option4List,
            answerList, explanationList, randomQuestionList;
    /**
     * Maps session position to record index in the parallel lists. It stays null until a load
     * succeeds, which is why the handlers return early while it is null.
     */
    private ArrayList<Integer> randomQuestionNumberList;

    /**
     * Last position passed to setQuestion; onPause saves this, not currentQuestion.
     */
    private int         currentQuestionNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_practice);
        application = (GKApplication) getApplication();

        // Ads are only added when the application object says they were not removed.
        if (!application.adsRemoved)
            initializeAds();

        // Category 0 means shuffle across files. Any other value selects a single file, for
        // example 5 gives "data/data5.txt", unless the launch is a resume that passes the stored
        // file name.
        int selectedCategory = getIntent().getIntExtra("POSITION", -1);

        if (selectedCategory == 0) {
            isShuffleAllCategories = true;
        } else {
            if (getIntent().getBooleanExtra("isCallFromResume", false)) {
                fileName = getIntent().getStringExtra("FILENAME");
            } else
                fileName = "data/data" + String.valueOf(selectedCategory) + ".txt";
        }

        // The lists must exist before FetchDataTask starts, because doInBackground appends to them
        // directly.
        questionList = new ArrayList<String>();
        option1List = new ArrayList<String>();
        option2List = new ArrayList<String>();
        option3List = new ArrayList<String>();
        option4List = new ArrayList<String>();
        answerList = new ArrayList<String>();
        explanationList = new ArrayList<String>();

        questionText = (TextView) findViewById(R.id.txt_practice_question);
        option1Btn = (Button) findViewById(R.id.btn_practice_option1);
        option2Btn = (Button) findViewById(R.id.btn_practice_option2);
        option3Btn = (Button) findViewById(R.id.btn_practice_option3);
        option4Btn = (Button) findViewById(R.id.btn_practice_option4);
        explanationText = (TextView) findViewById(R.id.txt_practice_explanation);
        questionFlow = (TextView) findViewById(R.id.txt_practice_question_flow);
        progressView = (ProgressFlowView) findViewById(R.id.progress_view);
        explanationLayout = (LinearLayout) findViewById(R.id.layout_practice_explanation);

        // Read before updateTextSize changes anything, so the saved index is applied to the layout
        // size and not to an already adjusted one.
        defaultFontSizeInSp = CommonUtils.pixelsToSp(this, questionText.getTextSize());

        SharedPreferences sharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE);
        // Index 2 is the default because it adds no offset in updateTextSize.
        updateTextSize(sharedPreferences.getInt("fontSizeIndex", 2));

        // Parsing runs off the UI thread; until onPostExecute the screen has no question and the
        // handlers return early.
        new FetchDataTask().execute();
    }

    private void initializeAds() {
        LinearLayout bannerAdsHolder = (LinearLayout) findViewById(R.id.ad_banner_practice);
        AdView adView = new AdView(this);
        adView.setAdSize(getAdSize());
        // The banner is built in code and added to the holder view, so it only exists when
        // initializeAds runs.
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        bannerAdsHolder.addView(adView);
    }

    private AdSize getAdSize() {
        // Use the screen width in dp as the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        // Pixels divided by density gives the width in dp, for example 1080 px at density 2.75
        // gives 392.
        int adWidth = (int) (outMetrics.widthPixels / density);

        // Get Adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Reads the question data files from the assets in background and
     * then picks the random questions for this practice.
     */
    private class FetchDataTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            InputStream is = null;
            BufferedReader br = null;
            // fileIndex only selects files in shuffle mode. For a single category it starts at 12,
            // so the loop body runs exactly once, and the break below also ends it.
            int fileIndex;
            try {
                if (isShuffleAllCategories)
                    fileIndex = 10;
                else
                    fileIndex = 12;

                // In shuffle mode files 10, 11 and 12 are appended to the same lists, so record
                // indices continue across files.
                for (; fileIndex <= 12; fileIndex++) {
                    try {
                        if (isShuffleAllCategories) {
                            fileName = "data/data" + String.valueOf(fileIndex) + ".txt";
                        }

                        is = getAssets().open(fileName);
                        br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        // lineNumber restarts at zero for each file, so every file must begin on a
                        // record boundary.
                        int lineNumber = 0;

                        String line;
                        while ((line = br.readLine()) != null) {
                            if ((lineNumber % 8) == 0) { // Question
                                questionList.add(line);
                            } else if ((lineNumber % 8) == 1) { // Option1
                                option1List.add(line);
                            } else if ((lineNumber % 8) == 2) { // Option2
                                option2List.add(line);
                            } else if ((lineNumber % 8) == 3) { // Option3
                                option3List.add(line);
                            } else if ((lineNumber % 8) == 4) { // Option4
                                option4List.add(line);
                            } else if ((lineNumber % 8) == 5) { // Answer
                                answerList.add(line);
                            } else if ((lineNumber % 8) == 6) { // Explanation
                                // The "~~~~" marker inside an explanation is swapped for the
                                // paragraph string resource before the text is stored.
                                line = line.replace("~~~~", PracticeActivity.this.getString(R.string.paragraph));
                                explanationList.add(line);
                            }

                            lineNumber++;
                        }

                    } catch (Exception e) {
                        Log.e("GK in Tamil", "Exception While Reading Content", e);
                        // Any failure while opening or reading aborts the whole load.
                        // onPostExecute then does nothing and randomQuestionNumberList stays null.
                        return false;
                    } finally {
                        try {
                            // Closes each file's reader and stream before the next file is opened,
                            // even after an exception.
                            if (br != null)
                                br.close();
                            if (is != null)
                                is.close();
                        } catch (Exception e) {
                        }
                    }

                    if (!isShuffleAllCategories)
                        break;
                }
            } finally {
                try {
                    if (br != null)
                        br.close();
                    if (is != null)
                        is.close();
                } catch (Exception e) {
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            // Runs on the UI thread, so the views can be updated directly here.
            if (data) {
                Random random = new Random();
                boolean isAlreadySelected;
                int localQuestionNumber;
                randomQuestionList = new ArrayList<String>();
                randomQuestionNumberList = new ArrayList<Integer>();

                for (int i = 0; i < totalQuestions; i++) {
                    isAlreadySelected = false;
                    localQuestionNumber = random.nextInt(questionList.size());
                    // Redraws until it finds a question whose text is not already drawn.
                    // Duplicates are judged by question text, so two records with identical text
                    // count as one.
                    while (!isAlreadySelected) {
                        if (randomQuestionList.contains(questionList.get(localQuestionNumber))) {
                            localQuestionNumber = random.nextInt(questionList.size());
                        } else {
                            randomQuestionList.add(questionList.get(localQuestionNumber));
                            // The record index is stored next to the text so setQuestion can look
                            // up options, answer and explanation by the same index.
                            randomQuestionNumberList.add(localQuestionNumber);
                            isAlreadySelected = true;
                        }
                    }
                }

                // With 25 questions each step is 100 / 24, about 4.17, so moving from the first
                // question to the last adds exactly 100.
                progressUnit = 100f / (randomQuestionList.size() - 1);

                if (PracticeActivity.this.getIntent().getBooleanExtra("isCallFromResume", false)) {
                    // The stored QUESTION_NUMBER is one-based, matching what onPause writes, so it
                    // is turned back into a zero-based cursor. Only the position is restored; the
                    // questions themselves are drawn afresh.
                    currentQuestion = getIntent().getIntExtra("QUESTION_NUMBER", 0) - 1;
                    // Fills the progress bar for the questions before the resumed one, for example
                    // position 10 adds 9 units.
                    pushProgressView(progressUnit * currentQuestion, true);
                }

                setQuestion(currentQuestion);
            }
        }
    }

    private void setQuestion(int questionNumber) {
        if (questionNumber <= totalQuestions) {
            currentQuestionNumber = questionNumber;
            // Labels are one-based for display while every list access is zero-based.
            questionText.setText((questionNumber + 1) + " . " + randomQuestionList.get(questionNumber));
            // The explanation view is filled now but stays hidden until validateAnswer shows it.
            explanationText.setText(explanationList.get(randomQuestionNumberList.get(questionNumber)));
            option1Btn.setText(option1List.get(randomQuestionNumberList.get(questionNumber)));
            option2Btn.setText(option2List.get(randomQuestionNumberList.get(questionNumber)));
            option3Btn.setText(option3List.get(randomQuestionNumberList.get(questionNumber)));
            option4Btn.setText(option4List.get(randomQuestionNumberList.get(questionNumber)));
            questionFlow.setText((questionNumber + 1) + "/" + String.valueOf(totalQuestions));

            // Re-enables the options that validateAnswer disabled after the previous answer.
            option1Btn.setClickable(true);
            option2Btn.setClickable(true);
            option3Btn.setClickable(true);
            option4Btn.setClickable(true);
        }
    }

    private void updateTextSize(int fontSizeIndex) {
        // Each index step is 2 sp around the default: index 0 gives default minus 4, index 4 gives
        // default plus 4.
        float fontSize = defaultFontSizeInSp + ((fontSizeIndex - 2) * 2);

        questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        explanationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        questionFlow.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        option1Btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        option2Btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        option3Btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        option4Btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    public void movePracticeQuestion(View view) {
        // Taps before the questions are picked in onPostExecute, or after a failed load, have no
        // question to act on.
        if (randomQuestionNumberList == null)
            return;
        boolean isAllowMoveQuestion = false;
        switch (view.getId()) {
            case R.id.btn_practice_previous:
                // Moves back one question and removes one progress unit; nothing happens on the
                // first question.
                if (currentQuestion != 0) {
                    isAllowMoveQuestion = true;
                    currentQuestion--;
                    pushProgressView(progressUnit, false);
                    findViewById(R.id.layout_practice_content_holder).startAnimation(
                            AnimationUtils.loadAnimation(getApplicationContext(), R.anim.flip_in_right));
                }
                break;
            case R.id.btn_practice_next:
                // Moves forward while the next position is still below 25, so the last reachable
                // cursor is 24.
                if ((currentQuestion + 1) < totalQuestions) {
                    isAllowMoveQuestion = true;
                    currentQuestion++;
                    pushProgressView(progressUnit, true);
                    findViewById(R.id.layout_practice_content_holder).startAnimation(
                            AnimationUtils.loadAnimation(getApplicationContext(), R.anim.flip_in_left));
                }
                break;
        }

        // Resets the answer colouring and hides the explanation only when the cursor actually
        // moved.
        if (isAllowMoveQuestion) {
            option1Btn.setBackgroundResource(R.drawable.button_oval_corner);
            option2Btn.setBackgroundResource(R.drawable.button_oval_corner);
            option3Btn.setBackgroundResource(R.drawable.button_oval_corner);
            option4Btn.setBackgroundResource(R.drawable.button_oval_corner);
            explanationLayout.setVisibility(View.GONE);
            setQuestion(currentQuestion);
        }
    }

    public void validateAnswer(View view) {
        if (randomQuestionNumberList == null)
            return;
        // Stays 0 for any view other than the four options, so such a view can never match the
        // correct answer.
        int currentAnswer = 0;
        switch (view.getId()) {
            case R.id.btn_practice_option1:
                currentAnswer = 1;
                break;
            case R.id.btn_practice_option2:
                currentAnswer = 2;
                break;
            case R.id.btn_practice_option3:
                currentAnswer = 3;
                break;
            case R.id.btn_practice_option4:
                currentAnswer = 4;
                break;
            default:
                break;
        }

        // Get right answer and highlight it
        int correctAnswer = Integer.valueOf(answerList.get(randomQuestionNumberList.get(currentQuestion)));
        Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);

        // The correct option is highlighted whether or not it was chosen, and its text is kept for
        // bolding in the explanation.
        switch (correctAnswer) {
            case 1:
                rightAnswer = option1List.get(randomQuestionNumberList.get(currentQuestion));
                option1Btn.setBackgroundResource(R.drawable.btn_right_answer);
                option1Btn.startAnimation(myAnim);
                break;
            case 2:
                rightAnswer = option2List.get(randomQuestionNumberList.get(currentQuestion));
                option2Btn.setBackgroundResource(R.drawable.btn_right_answer);
                option2Btn.startAnimation(myAnim);
                break;
            case 3:
                rightAnswer = option3List.get(randomQuestionNumberList.get(currentQuestion));
                option3Btn.setBackgroundResource(R.drawable.btn_right_answer);
                option3Btn.startAnimation(myAnim);
                break;
            case 4:
                rightAnswer = option4List.get(randomQuestionNumberList.get(currentQuestion));
                option4Btn.setBackgroundResource(R.drawable.btn_right_answer);
                option4Btn.startAnimation(myAnim);
                break;
            default:
                break;
        }

        // Highlights the wrong answer
        if (currentAnswer != correctAnswer) {
            view.setBackgroundResource(R.drawable.btn_wrong_answer);
        }

        // Disable buttons after finding out right and wrong answers so that user can't perform
        // more clicks on buttons
        option1Btn.setClickable(false);
        option2Btn.setClickable(false);
        option3Btn.setClickable(false);
        option4Btn.setClickable(false);

        // Show Explanation
        String explanation = explanationText.getText().toString();
        // Every occurrence of the right answer text in the explanation is wrapped in bold tags
        // before the text is rendered as HTML; the text is matched literally, not as a pattern.
        explanation = explanation.replace(rightAnswer, "<b>" + rightAnswer + "</b>");
        explanationText.setText(Html.fromHtml(explanation));
        explanationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Maps an answer number 1 to 4 to the option text of the current record; any other number
     * yields null.
     */
    private String getRightAnswer(int correctAnswer) {
        switch (correctAnswer) {
            case 1:
                return option1List.get(randomQuestionNumberList.get(currentQuestion));
            case 2:
                return option2List.get(randomQuestionNumberList.get(currentQuestion));
            case 3:
                return option3List.get(randomQuestionNumberList.get(currentQuestion));
            case 4:
                return option4List.get(randomQuestionNumberList.get(currentQuestion));
            default:
                break;
        }

        return null;
    }

    /**
     * Shows a dialog where a one-based question number can be typed to jump straight to that
     * question.
     */
    public void showJumpOption(View view) {
        if (randomQuestionNumberList == null)
            return;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.layout_dialog_jump, null);
        dialogBuilder.setView(dialogView);

        final EditText jumpNumberInput = (EditText) dialogView.findViewById(R.id.edtxt_dialog_jump_number);

        // Create and show the AlertDialog
        final AlertDialog jumpAlertDialog = dialogBuilder.create();
        dialogView.findViewById(R.id.btn_dialog_jump_trigger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jumpNumberInput.getText().length() > 0) {
                    int jumpToQuestion = Integer.valueOf(jumpNumberInput.getText().toString());
                    // Valid input is 1 to the number of drawn questions; anything else only shows
                    // a toast. The dialog is dismissed in both cases.
                    if (jumpToQuestion > 0 && jumpToQuestion <= randomQuestionList.size()) {
                        option1Btn.setBackgroundResource(R.drawable.button_oval_corner);
                        option2Btn.setBackgroundResource(R.drawable.button_oval_corner);
                        option3Btn.setBackgroundResource(R.drawable.button_oval_corner);
                        option4Btn.setBackgroundResource(R.drawable.button_oval_corner);
                        explanationLayout.setVisibility(View.GONE);

                        // Progress moves by the distance jumped, for example from question 3 to 7
                        // it adds 4 units, and from 7 to 3 it removes 4.
                        if (jumpToQuestion > currentQuestion + 1) {
                            pushProgressView(progressUnit * (jumpToQuestion - (currentQuestion + 1)), true);
                        } else if (jumpToQuestion < currentQuestion + 1) {
                            pushProgressView(progressUnit * ((currentQuestion + 1) - jumpToQuestion), false);
                        }

                        currentQuestion = jumpToQuestion - 1;
                        setQuestion(currentQuestion);
                    } else {
                        Toast.makeText(PracticeActivity.this, "Question number '" +
                                jumpNumberInput.getText().toString() + "' not found...", Toast.LENGTH_LONG).show();
                    }

                    jumpAlertDialog.dismiss();
                }
            }
        });
        dialogView.findViewById(R.id.btn_dialog_jump_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpAlertDialog.dismiss();
            }
        });
        jumpAlertDialog.show();
    }

    /**
     * Steps the saved font index up or down by one and applies it only while it stays within 0 to
     * 4; beyond that the tap changes nothing.
     */
    public void changeFontSize(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int fontSizeIndex;

        if (view.getId() == R.id.btn_practice_font_increase) {
            fontSizeIndex = sharedPreferences.getInt("fontSizeIndex", 2) + 1;
        } else {
            fontSizeIndex = sharedPreferences.getInt("fontSizeIndex", 2) - 1;
        }

        if (fontSizeIndex > -1 && fontSizeIndex < 5) {
            editor.putInt("fontSizeIndex", fontSizeIndex);
            // Written with commit, so the new index is on disk before the sizes change.
            editor.commit();
            updateTextSize(fontSizeIndex);
        }
    }

    public void showShareOption(View view) {
        if (randomQuestionNumberList == null)
            return;
        // Shares the numbered question, the correct option text and the explanation as plain text
        // through the system send chooser.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, questionText.getText().toString() + "\n\n" +
                getRightAnswer(Integer.valueOf(answerList.get(randomQuestionNumberList.get(currentQuestion)))) + "\n\n" +
                getString(R.string.explanation) + ":\n" + explanationText.getText().toString());
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Posts the change to the UI thread; on the UI thread runOnUiThread runs it immediately, which
     * covers every caller here.
     */
    private void pushProgressView(final float progress, final boolean isAddProgress) {
        PracticeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isAddProgress) {
                    progressView.addProgress(progress);
                } else {
                    progressView.removeProgress(progress);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // ModuleTypeCode(1~~~~File Name(directory)~~~~QuestionNumber
        editor.putString("resumeStudy", "1~~~~" + fileName + "~~~~" + String.valueOf(currentQuestionNumber + 1));
        editor.commit();
    }
}
