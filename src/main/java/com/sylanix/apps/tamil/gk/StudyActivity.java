/*
 * Shows a deck of question, answer and explanation entries read from an asset text file, one entry
 * at a time, with previous and next buttons, a jump dialog, font-size controls and a share action.
 * onCreate picks the asset path from the launching intent, applies the saved font size and starts
 * FetchDataTask. That task parses the file off the UI thread, then in onPostExecute fills the
 * screen's three parallel lists, computes the per-question progress step and shows the first or
 * requested question. Navigation keeps currentQuestion, the progress bar and the displayed text in
 * step, and onPause saves the position to shared preferences.
 */
package com.sylanix.apps.tamil.gk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public class StudyActivity extends AppCompatActivity {

    /**
     * Parallel lists: index n in each holds the question, the chosen option text and the
     * explanation of the same entry. They stay empty until the background load succeeds.
     */
    private ArrayList<String> questionList;
    private ArrayList<String> answerList;
    private ArrayList<String> explanationList;

    private TextView questionText;
    private TextView answerText;
    private TextView explanationText;
    private TextView questionFlow;

    /**
     * currentQuestion is the zero-based index that the buttons and the jump dialog move.
     * currentQuestionNumber is the index last displayed by setQuestion, and it is what onPause
     * saves.
     */
    private int currentQuestion = 0;
    private int currentQuestionNumber = 0;
    /**
     * Share of the progress bar that one question occupies, 100 divided by the question count; for
     * example, 40 questions give 2.5. It stays 0 until the load finishes.
     */
    private float progressUnit;
    /**
     * The layout's original question text size in sp, which updateTextSize uses as its base.
     */
    private float defaultFontSizeInSp;

    private String fileName;
    private GKApplication application;

    private ProgressFlowView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_study);

        application = (GKApplication) getApplication();
        if (!application.adsRemoved) {
            initializeAds();
        }

        // Without a search or resume flag, the list position is zero-based while files are
        // numbered from 1, so position 0 opens data/data1.txt.
        int position = getIntent().getIntExtra("POSITION", -1);

        // When launched from search or resume, the caller supplies the asset path directly, and
        // onPostExecute later reads QUESTION_NUMBER from the same intent.
        if (getIntent().getBooleanExtra("isCallFromSearch", false) || getIntent().getBooleanExtra("isCallFromResume", false)) {

            fileName = getIntent().getStringExtra("FILENAME");

        } else {

            fileName = "data/data" + String.valueOf(position + 1) + ".txt";
        }

        questionList = new ArrayList<String>();
        answerList = new ArrayList<String>();
        explanationList = new ArrayList<String>();

        questionText = (TextView) findViewById(R.id.txt_study_question);
        answerText = (TextView) findViewById(R.id.txt_study_answer);
        explanationText = (TextView) findViewById(R.id.txt_study_explanation);
        questionFlow = (TextView) findViewById(R.id.txt_study_question_flow);
        progressView = (ProgressFlowView) findViewById(R.id.progress_view);


        // This is read before updateTextSize runs, so the base is the layout's own size and not an
        // already scaled one.
        defaultFontSizeInSp = CommonUtils.pixelsToSp(this,questionText.getTextSize());

        SharedPreferences prefs = this.getSharedPreferences("sylanix", Context.MODE_PRIVATE);
        // Index 2 is the neutral size, as the offset in updateTextSize shows.
        int fontSize = prefs.getInt("fontSizeIndex", 2);
        updateTextSize(fontSize);

        // Loading is asynchronous, so until onPostExecute the lists are empty and no question text
        // is set.
        new FetchDataTask().execute();
    }

    /**
     * Builds a banner AdView in code, sized to the screen width, and appends it to the banner
     * container.
     */
    private void initializeAds() {
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.ad_banner_study);
        AdView adView = new AdView(this);
        adView.setAdSize(getAdSize());
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        linearLayout.addView(adView);
    }

    /**
     * Dividing the pixel width by the density gives the width in dp; for example, 1080 px at
     * density 3.0 gives a 360 dp adaptive banner.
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
    /**
     * Saves the position as three fields joined by "~~~~": a leading "0", the asset path, and the
     * one-based number of the displayed question. For example, index 4 of data/data3.txt is stored
     * as 0~~~~data/data3.txt~~~~5. commit writes synchronously before the pause completes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences prefs = this.getSharedPreferences("sylanix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("resumeStudy","0~~~~"+fileName+"~~~~"+String.valueOf(currentQuestionNumber + 1));
        editor.commit();
    }

    /**
     * Puts entry questionNumber into the question, answer, explanation and counter views,
     * prefixing the question with its one-based number. For example, index 0 of 25 shows "1 . "
     * before the question and "1/25" in the counter. It also records the index for onPause.
     */
    private void setQuestion(int questionNumber) {
        if (questionNumber <= questionList.size()) {
            currentQuestionNumber = questionNumber;
            int noOfQuestions = questionList.size();
            questionText.setText(String.valueOf(questionNumber + 1) + " . " + questionList.get(questionNumber));
            answerText.setText(answerList.get(questionNumber));
            explanationText.setText(explanationList.get(questionNumber));
            questionFlow.setText(String.valueOf(questionNumber + 1) + "/" + String.valueOf(noOfQuestions));
        }
    }

    /**
     * Click handler for the previous and next buttons. It moves currentQuestion by one within 0 to
     * size minus 1, picks a flip animation by direction, shifts the bar by one progressUnit, and
     * then redraws. At either end, or for any other view, nothing changes.
     */
    public void moveStudyQuestion(View view) {

        boolean isTrigger = true;
        int id = view.getId();
        Animation anim = null;
        switch (id) {
            case R.id.btn_study_previous:
                if (currentQuestion != 0) {

                    currentQuestion--;
                    anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.flip_in_right);
                    pushProgressView(progressUnit, false);
                } else {
                    isTrigger = false;
                }
                break;

            case R.id.btn_study_next:
                if ((currentQuestion + 1) < questionList.size()) {
                    currentQuestion++;
                    anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.flip_in_left);
                    pushProgressView(progressUnit, true);
                } else {
                    isTrigger = false;
                }
                break;

            default:
                isTrigger = false;
                break;
        }

        // anim is assigned on every path that leaves isTrigger true, so the animation started here
        // is always loaded.
        if (isTrigger) {
            findViewById(R.id.layout_study_content_holder).startAnimation(anim);
            setQuestion(currentQuestion);
        }
    }

    /**
     * Posts the bar change to the UI thread; it adds progressValue when isAddProgress is true and
     * removes it otherwise.
     */
    private void pushProgressView(final float progressValue, final boolean isAddProgress) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isAddProgress){
                    progressView.addProgress(progressValue);
                }else{
                    progressView.removeProgress(progressValue);
                }
            }
        });
    }

    /**
     * Opens a dialog that takes a one-based question number and jumps straight to it, moving the
     * progress bar by the whole distance at once.
     */
    public void showJumpOption(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View jumpDialog = getLayoutInflater().inflate(R.layout.layout_dialog_jump,null);
        alertDialogBuilder.setView(jumpDialog);

        final EditText jumpNumberInput = (EditText)jumpDialog.findViewById(R.id.edtxt_dialog_jump_number);
        final AlertDialog jumpAlertDialog = alertDialogBuilder.create();

        jumpDialog.findViewById(R.id.btn_dialog_jump_trigger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input leaves the dialog open. Any other input closes it, after either a
                // jump or a "not found" toast.
                if(jumpNumberInput.getText().length() > 0){
                    int questionNumber = Integer.valueOf(jumpNumberInput.getText().toString());

                    if(questionNumber > 0 && questionNumber <= questionList.size()){

                        // The bar moves by the distance in questions times progressUnit; for
                        // example, going from question 3 to question 10 with a unit of 2.5 adds 7
                        // × 2.5 = 17.5. Choosing the current number leaves the bar unchanged.
                        if(questionNumber > (currentQuestion + 1)){

                            float difference = (questionNumber - (currentQuestion + 1));
                            pushProgressView(progressUnit * difference, true);
                        }else if(questionNumber < (currentQuestion + 1)){

                            float difference = ((currentQuestion + 1) - questionNumber);
                            pushProgressView(progressUnit * difference, false);

                        }

                        currentQuestion = questionNumber - 1;
                        setQuestion(currentQuestion);

                    }else{
                        Toast.makeText(StudyActivity.this,"Question number '"+ jumpNumberInput.getText().toString()+"' not found...",Toast.LENGTH_LONG).show();
                    }
                    jumpAlertDialog.dismiss();
                }
            }
        });

        jumpDialog.findViewById(R.id.btn_dialog_jump_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpAlertDialog.dismiss();
            }
        });

        jumpAlertDialog.show();
    }

    /**
     * Steps the saved font index up for the increase button and down for any other view. Only
     * indexes 0 to 4 are kept, and a step outside that range is neither saved nor applied.
     */
    public void changeFontSize(View view) {
        int fontSizeIndex;
        SharedPreferences prefs = this.getSharedPreferences("sylanix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (view.getId() == R.id.btn_study_font_increase) {
            fontSizeIndex = prefs.getInt("fontSizeIndex", 2);
            fontSizeIndex++;
        } else {
            fontSizeIndex = prefs.getInt("fontSizeIndex", 2);
            fontSizeIndex--;
        }

        if (fontSizeIndex > -1 && fontSizeIndex < 5) {
            editor.putInt("fontSizeIndex", fontSizeIndex);
            editor.commit();
            updateTextSize(fontSizeIndex);
        }
    }

    /**
     * Shares the displayed numbered question, the answer for currentQuestion and the displayed
     * explanation under its localized heading, separated by blank lines, as plain text.
     */
    public void showShareOption(View view) {
        // Before the data is loaded, or after a failed load, there is no question to share.
        if (answerList.isEmpty())
            return;

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, questionText.getText().toString() +"\n\n"+ answerList.get(currentQuestion) + "\n\n" +getString(R.string.explanation)+":\n"+explanationText.getText().toString());
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    /**
     * Each index step changes the size by 2 sp around the layout base. With a 16 sp base, index 0
     * gives 12 sp, index 2 gives 16 sp and index 4 gives 20 sp, applied to all four text views.
     */
    private void updateTextSize(int fontSizeIndex) {
        float fontSize = defaultFontSizeInSp+((fontSizeIndex - 2) * 2);
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);
        answerText.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);
        explanationText.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);
        questionFlow.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);
    }
    /**
     * Parses the asset named by fileName in the background and hands the result to the screen in
     * onPostExecute; the params are not read.
     */
    private class FetchDataTask extends AsyncTask<String, Void, Boolean> {

        // Filled off the UI thread and handed to the screen's lists only in onPostExecute.
        private final ArrayList<String> questions = new ArrayList<String>();
        private final ArrayList<String> answers = new ArrayList<String>();
        private final ArrayList<String> explanations = new ArrayList<String>();

        @Override
        protected Boolean doInBackground(String... params) {

            InputStream inputStream = null;
            BufferedReader reader = null;
            String content = null;
            try {
                // Any read or parse error returns false, so the screen's lists stay empty and no
                // question is shown.
                inputStream = getAssets().open(fileName);
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                int i = 0;
                // Holds the current entry's four options until its answer line picks one, and is
                // reused across entries.
                String[] options = new String[4];
                // Each entry spans 8 lines: question, four options, 1-based answer index, explanation, and an unused line.
                while ((line = reader.readLine()) != null) {

                    if (i % 8 == 0) {
                        questions.add(line);

                    } else if (i % 8 == 1) {
                        options[0] = line;

                    } else if (i % 8 == 2) {
                        options[1] = line;

                    } else if (i % 8 == 3) {
                        options[2] = line;

                    } else if (i % 8 == 4) {
                        options[3] = line;
                        // content keeps the latest fourth option, so the error log shows roughly
                        // where parsing stopped.
                        content = line;

                    } else if (i % 8 == 5) {
                        // The answer line is a 1-based index, so "3" stores options[2]; a
                        // non-numeric or out-of-range value throws and fails the whole load.
                        answers.add(options[Integer.valueOf(line) - 1]);

                    } else if (i % 8 == 6) {
                        // "~~~~" inside an explanation marks a line break, shown as a newline
                        // followed by a tab.
                        line = line.replace("~~~~","\n\t");
                        explanations.add(line);
                    }
                    i++;
                }
                return true;
            } catch (Exception ex) {
                Log.e("GK in Tamil", content+ "Exception While Reading Content", ex);
                return false;

            } finally {
                // Errors while closing are ignored because the return value has already been
                // decided.
                try {
                    if (reader != null)
                        reader.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure nothing is copied, so navigation and sharing find empty lists and do
            // nothing.
            if (result) {
                questionList.addAll(questions);
                answerList.addAll(answers);
                explanationList.addAll(explanations);
                // For example, 50 questions give a unit of 2.
                progressUnit = 100f / questionList.size();

                if (getIntent().getBooleanExtra("isCallFromSearch", false) || getIntent().getBooleanExtra("isCallFromResume", false)) {

                    // QUESTION_NUMBER is used directly as the current index (default 0), and the
                    // bar is advanced by that many units at once; for example, index 10 with a
                    // unit of 2 fills 20.
                    currentQuestion = getIntent().getIntExtra("QUESTION_NUMBER", 0);
                    pushProgressView(progressUnit * currentQuestion, true);
                }
                setQuestion(currentQuestion);

            }

        }
    }
}
