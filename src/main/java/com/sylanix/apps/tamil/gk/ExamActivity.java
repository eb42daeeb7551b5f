/*
 * Runs one timed multiple-choice exam, from fetching its questions to handing the scored result to
 * ResultActivity. onCreate registers a broadcast receiver and then starts ConnectionUtilService to
 * fetch the exam list. The receiver picks the exam whose _id matches the examId extra, fills
 * parallel per-question lists, shows the first question and starts the countdown. Next, Previous,
 * answer taps and the jump dialog all move the shared currentQuestion index and the progress bar
 * together. Submitting, or the timer running out, builds answer texts, then displayResults scores
 * them, saves a JSON record in preferences, may post the score, and opens the result screen.
 */
package com.sylanix.apps.tamil.gk;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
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
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sylanix.apps.tamil.gk.utils.CommonUtils;
import com.sylanix.apps.tamil.gk.utils.ConnectionUtilService;
import com.sylanix.apps.tamil.gk.views.ProgressFlowView;
import com.sylanix.apps.tamil.gk.views.TimerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each question lives at the same index in every per-question list, and the screen shows one
 * question at a time, chosen by currentQuestion.
 */
public class ExamActivity extends AppCompatActivity {

    /**
     * examId comes from the intent and is parsed as an int when matching exams; userId is read
     * from preferences and defaults to an empty string.
     */
    private String examId, userId;
    /**
     * The question, option, answer, mark and explanation lists are parallel: the receiver appends
     * to all of them together, once per question, so index i always refers to the same question.
     */
    private ArrayList<String> questionList;
    private ArrayList<String> option1List;
    private ArrayList<String> option2List;
    private ArrayList<String> option3List;
    private ArrayList<String> option4List;
    /**
     * Correct answers are option numbers 1 to 4, the same encoding selectAnswer stores in
     * userAnswerList, so scoring is a plain integer comparison.
     */
    private ArrayList<Integer> actualAnswerList;
    private ArrayList<String> explanationList;
    private TextView questionText,questionFlow;
    private Button option1Btn,option2Btn,option3Btn,option4Btn;
    private ProgressFlowView progressView;
    /**
     * currentQuestion is zero-based; examTime is in minutes and is replaced by the "duration"
     * extra; totalScore is read from the exam's total_score field.
     */
    private int currentQuestion = 0, examTime = 2, totalScore;
    /**
     * Share of the progress bar for one question, 100 divided by the question count; for example,
     * 20 questions give 5 per step.
     */
    private float progressUnit;
    /**
     * isTimedOut is set when the countdown ends and makes submitAnswers skip the summary dialog;
     * isSubmit is set by the summary's submit button so a later timer finish does not submit
     * again.
     */
    private boolean isLive,isTimedOut=false,isSubmit=false;
    private ArrayList<Integer> markList;
    /**
     * userAnswerList holds 0 for unanswered or 1 to 4 for the chosen option; userAnswerListString
     * holds the chosen option's text. Both are allocated only after the questions arrive.
     */
    private int[] userAnswerList;
    private String[] userAnswerListString;
    private AlertDialog alertDialogAnswerSummary;
    private ProgressDialog examProgressDialog;
    private CountDownTimer examTimer;
    /**
     * Request code for ResultActivity; onActivityResult matches it to close this screen.
     */
    private final int EXAM_ACTIVITY = 100;
    private GKApplication application;
    /**
     * Base size, in sp, that every font-size step is added to, so all steps are measured from the
     * layout's own question text size.
     */
    private float defaultFontSizeInSp;
    private ExamBroadcastReceiver examBroadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered before the service starts, so a response that arrives quickly
        // is not missed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_exam);
        application=(GKApplication) getApplication();
        if(!application.adsRemoved){
            initializeAds();}

        //Get Exam ID
        examId = getIntent().getStringExtra("examId");

        //Initialize views
        questionList = new ArrayList<>();
        option1List = new ArrayList<>();
        option2List = new ArrayList<>();
        option3List = new ArrayList<>();
        option4List = new ArrayList<>();
        actualAnswerList = new ArrayList<>();
        markList = new ArrayList<>();
        explanationList = new ArrayList<>();
        questionText = findViewById(R.id.txt_exam_question);
        option1Btn = findViewById(R.id.btn_exam_option1);
        option2Btn = findViewById(R.id.btn_exam_option2);
        option3Btn = findViewById(R.id.btn_exam_option3);
        option4Btn = findViewById(R.id.btn_exam_option4);
        questionFlow = findViewById(R.id.txt_exam_question_flow);
        progressView = findViewById(R.id.progress_exam_view);
        examTime = getIntent().getIntExtra("duration", 2);
        isLive = getIntent().getBooleanExtra("isLive", false);
        // Read before updateTextSize runs, so the base is the layout's size and not an already
        // scaled one.
        defaultFontSizeInSp= CommonUtils.pixelsToSp(this,questionText.getTextSize());

        SharedPreferences sharedPreferences=getSharedPreferences("sylanix", MODE_PRIVATE);
        // Index 2 is the default and adds nothing to the base size.
        updateTextSize(sharedPreferences.getInt("fontSizeIndex",2));
        userId=sharedPreferences.getString("USER_ID","");



        //Show Exam progress dialog
        examProgressDialog = new ProgressDialog(this);
        // Stays on screen until the receiver gets any "serverResponse" broadcast.
        examProgressDialog.show();
        examProgressDialog.setMessage("Loading questions please wait...");


        //Questions may arrive while the screen is paused, so the receiver stays until onDestroy
        examBroadcastReceiver = new ExamBroadcastReceiver();
        // Only broadcasts with the "serverResponse" action reach this receiver, and
        // RECEIVER_NOT_EXPORTED keeps it from receiving broadcasts sent by other apps.
        ContextCompat.registerReceiver(this, examBroadcastReceiver, new IntentFilter("serverResponse"), ContextCompat.RECEIVER_NOT_EXPORTED);

        //Start service to get Exam questions from the server
        Intent serviceIntent = new Intent(ExamActivity.this, ConnectionUtilService.class);
        // GET request to the exams/get endpoint with an empty action; the receiver reads the body
        // from the broadcast's "response" extra.
        serviceIntent.putExtra("urlString", getString(R.string.gkUrl) + "exams/get");
        serviceIntent.putExtra("method", "GET");
        serviceIntent.putExtra("action","");
        startService(serviceIntent);
    }

    /**
     * Only called when the application's adsRemoved flag is false; the banner is sized to the
     * screen width and added to the ad_banner_exam layout.
     */
    private void initializeAds() {
        LinearLayout adBannerLayout=findViewById(R.id.ad_banner_exam);
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(getAdSize());
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        adBannerLayout.addView(mAdView);

    }

    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The banner width is in dp, so pixels are divided by density; for example, 1080 px at
        // density 3.0 gives 360 dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    /**
     * Receives result from Result Activity
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from ResultActivity, whatever its result code, finishes this screen, so going
        // back from results skips past the exam.
        if (requestCode == EXAM_ACTIVITY) {
            finish();
        }
    }


    /**
     * This method triggers the countdown timer based on the exam duration
     * The 'examTime' variable is in minutes
     */
    private void startTimer() {
        final TimerView timerView=findViewById(R.id.timer_exam_view);
        // The timer view takes seconds and CountDownTimer takes milliseconds; for example,
        // examTime 15 gives 900 s here and 900000 ms below, ticking once a second.
        timerView.setTotalProgressTimeInSeconds(examTime*60);

        long countDownTime=1000L * 60*examTime;

        examTimer = new CountDownTimer(countDownTime, 1000L) {

            @Override
            public void onTick(long timeInMillis) {
                // Receives the remaining milliseconds, so the displayed time counts down toward
                // zero.
                timerView.setTimeText(timeInMillis);

            }

            @Override
            public void onFinish() {
                // Set before calling submitAnswers so that method goes straight to the results
                // without the summary dialog; if the user already pressed submit in the dialog,
                // isSubmit stops a second result screen.
                isTimedOut=true;
                if(!isSubmit)
                    submitAnswers(null);
            }

        }.start();
    }


    /**
     * This method loads a question into the Exam page
     * @param questionNumber Question number to be set in page
     */
    private void setQuestion(int questionNumber) {
        // An index at or beyond the question count is ignored and leaves the screen unchanged.
        int totalQuestionCount=questionList.size();
        if(questionNumber<questionList.size()){
            // Numbering on screen is one-based: index 0 shows "1 . question" and a flow text such
            // as "1/20".
            questionText.setText(String.valueOf(questionNumber+1)+" . "+questionList.get(questionNumber));
            questionFlow.setText(String.valueOf(questionNumber+1)+"/"+String.valueOf(totalQuestionCount));
            option1Btn.setText(option1List.get(questionNumber));
            option2Btn.setText(option2List.get(questionNumber));
            option3Btn.setText(option3List.get(questionNumber));
            option4Btn.setText(option4List.get(questionNumber));

            //To avoid mutiple selection of answers, initialize all options background to oval shape before selecting new answer
            showSelectedAnswer(0);

            //Show the previous question answer by using the option selected by user
            try {
                // Any exception here is swallowed. On the first load the receiver calls
                // setQuestion before it allocates userAnswerList, so the lookup throws and all
                // options stay plain; a stored 0 also leaves them plain through the default case.
                showSelectedAnswer(userAnswerList[questionNumber]);
            } catch (Exception e) {
            }
        }

    }


    /**
     * Listener method for Next and Previous button click
     * In this method, Question flip animation and Flow progress animation is implemented
     * @param view
     */
    public void moveQuestions(View view) {
        Animation animation = null;
        boolean isAnimationNeeded = false;
        // Only the Previous button moves back; every other view id, including the option buttons
        // passed on by selectAnswer, moves forward.
        if (view.getId() == R.id.btn_exam_previous) {
            if (currentQuestion != 0) {
                currentQuestion--;
                animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.flip_in_right);
                pushProgressView(progressUnit, false);
                isAnimationNeeded = true;
            }
        } else {
            // At the last question a forward move does nothing: no animation, no progress change
            // and no reload.
            if (currentQuestion + 1 < questionList.size()) {
                currentQuestion++;
                animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.flip_in_left);
                // Each step moves the bar by exactly one progressUnit, which keeps the bar in step
                // with currentQuestion; the jump dialog relies on that when it moves by a
                // distance.
                pushProgressView(progressUnit, true);
                isAnimationNeeded = true;
            }
        }
        if (isAnimationNeeded) {
            View contentView = findViewById(R.id.layout_exam_content_holder);
            contentView.startAnimation(animation);
            // The question is swapped right after the flip starts, so the new text is what the
            // animation brings in.
            setQuestion(currentQuestion);
        }

    }


    /**
     * Listener method for Answer selection
     * @param view
     */
    public void selectAnswer(View view) {
        // An unknown view id leaves 0, which records the current question as unanswered.
        int answerOption=0;
        switch (view.getId()){
            case R.id.btn_exam_option1:
                answerOption=1;
                break;
            case R.id.btn_exam_option2:
                answerOption=2;
                break;
            case R.id.btn_exam_option3:
                answerOption=3;
                break;
            case R.id.btn_exam_option4:
                answerOption=4;
                break;
            default:
        }
        // Recorded at the current index before moveQuestions changes currentQuestion.
        userAnswerList[currentQuestion]=answerOption;
        // Clearing with 0 first is needed because showSelectedAnswer highlights one button without
        // resetting the others.
        showSelectedAnswer(0);
        showSelectedAnswer(answerOption);
        // The option button's id is not Previous, so choosing an answer advances to the next
        // question; on the last question the view stays put with the new highlight.
        moveQuestions(view);
    }


    /**
     * This method highlights the option selected by user for the displated question
     * @param option Option choosen by user
     */
    private void showSelectedAnswer(int option) {
        // Values 1 to 4 highlight one button and leave the others as they are; 0 or any other
        // value resets all four to the plain shape.
        switch (option){
            case 1:option1Btn.setBackgroundResource(R.drawable.button_selected_answer);
                break;
            case 2:option2Btn.setBackgroundResource(R.drawable.button_selected_answer);
                break;
            case 3:option3Btn.setBackgroundResource(R.drawable.button_selected_answer);
                break;
            case 4:option4Btn.setBackgroundResource(R.drawable.button_selected_answer);
                break;
            default:
                option1Btn.setBackgroundResource(R.drawable.button_oval_corner);
                option2Btn.setBackgroundResource(R.drawable.button_oval_corner);
                option3Btn.setBackgroundResource(R.drawable.button_oval_corner);
                option4Btn.setBackgroundResource(R.drawable.button_oval_corner);
        }
    }


    /**
     * This method is invoked by submit button click listeners
     * It also called automatically, if Timer get's timed out
     * @param view
     */
    public void submitAnswers(View view) {
        // With zero questions nothing happens: no dialog and no results.
        if(userAnswerList.length>0) {
            String userAnswers="";
            // Kept outside the loop and reassigned by each case; 0 sets it to empty so the
            // unanswered text is used below.
            String selectedAnswerValue="";
            for(int i=0;i<userAnswerList.length;i++){
                switch (userAnswerList[i]){
                    case 0:selectedAnswerValue="";
                        break;
                    case 1:selectedAnswerValue=option1List.get(i);
                        break;
                    case 2:selectedAnswerValue=option2List.get(i);
                        break;
                    case 3:selectedAnswerValue=option3List.get(i);
                        break;
                    case 4:selectedAnswerValue=option4List.get(i);
                        break;
                    default:
                }

                //If user has not answered a particular question
                if(selectedAnswerValue.isEmpty()){
                // An empty value, from an unanswered question or from an option whose text is
                // empty, is shown and stored as the "not answered" string.
                selectedAnswerValue=getString(R.string.yet_not_answered);}

                //Append user answers
                if(!isTimedOut){
                // Each summary entry looks like "3.question text", then a new line with " *chosen
                // answer" and a blank line. It is built only when the summary dialog will be
                // shown.
                userAnswers+=String.valueOf(i+1)+"."+questionList.get(i)+"\n"+" *"+selectedAnswerValue+"\n\n";
                }

                // Filled on both paths, because displayResults stores this array and passes it to
                // ResultActivity.
                userAnswerListString[i]=selectedAnswerValue;
            }


            //Show Answer summary if the view is not called from Timer
            if(!isTimedOut) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View viewAnswer = getLayoutInflater().inflate(R.layout.layout_dialog_answer_summary, null);
                builder.setView(viewAnswer);
                TextView heading = viewAnswer.findViewById(R.id.txt_dialog_answer_summary_title);
                TextView answer = viewAnswer.findViewById(R.id.txt_dialog_answer_summary_answers);
                heading.setText(R.string.your_answers);
                answer.setText(userAnswers);

                SharedPreferences sharedPreferences=getSharedPreferences("sylanix", MODE_PRIVATE);
                int fontSizeIndex=sharedPreferences.getInt("fontSizeIndex",2);
                // Same formula as updateTextSize, so the dialog matches the question text; for
                // example, index 4 adds 4 sp.
                float fontSize=defaultFontSizeInSp+((fontSizeIndex-2) * 2);
                heading.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);
                answer.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);

                alertDialogAnswerSummary = builder.create();

                // Back only closes the summary; the exam and its timer keep running.
                viewAnswer.findViewById(R.id.btn_dialog_answer_summary_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialogAnswerSummary.dismiss();
                    }
                });
                viewAnswer.findViewById(R.id.btn_dialog_answer_summary_submit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialogAnswerSummary.dismiss();
                        // Set before displayResults so a timer finish during the result screen
                        // does not submit a second time.
                        isSubmit=true;
                        displayResults();
                    }
                });
                alertDialogAnswerSummary.show();
            }else {
                // If exam is timed out then simply go to result page without showing answer summary
                displayResults();
                // The results screen is started first, and then any summary dialog still open, for
                // example when time ran out while it was showing, is closed.
                if(alertDialogAnswerSummary!=null){
                    alertDialogAnswerSummary.dismiss();
                }
            }


        }
    }

    /**
     * This method displays the result
     */
    private void displayResults() {
        // Each question whose stored option equals the correct option adds its mark. For example,
        // marks [2, 2, 1] with the first and third answered correctly give 3.
        int userScore=0;
        //Compute user score by comparing it with original answers
        for(int i=0;i<questionList.size();i++){
            // Indexes up to the question count, which matches the size of userAnswerList because
            // both come from the same load.
            if(userAnswerList[i]==actualAnswerList.get(i)) {
                userScore += markList.get(i);
            }
        }
        // The percentage is a float; for example, 3 of 5 gives 60.0. The "##.#" pattern keeps at
        // most one decimal, so 66.666 becomes "66.7" and 60.0 becomes "60".
        float userScorePercentage=((float)userScore/totalScore)*100;
        DecimalFormat decimalFormat=new DecimalFormat("##.#");
        String formattedPercentage= decimalFormat.format(userScorePercentage);
        // Record of the finished exam: questions, correct and chosen answer texts, marks, scores
        // and the titles from the intent.
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("QuestionList",new JSONArray(questionList));
            jsonObject.put("actualAnswerList",new JSONArray(Arrays.asList(getActualAnswersInString())));
            jsonObject.put("userAnswerList",new JSONArray(Arrays.asList(userAnswerListString)));
            jsonObject.put("markList",new JSONArray(markList));
            jsonObject.put("examId",examId);
            jsonObject.put("totalScore",totalScore);
            jsonObject.put("userScore",userScore);
            jsonObject.put("userScorePercentage",formattedPercentage);
            jsonObject.put("examTitle", getIntent().getStringExtra("examTitle"));
            jsonObject.put("examSubTitle", getIntent().getStringExtra("examSubTitle"));
            // Finish time as a string of epoch milliseconds, taken separately from the one passed
            // to ResultActivity.
            jsonObject.put("examFinishedTime", String.valueOf(System.currentTimeMillis()));

            //Store the finished exam in preferences
            String onlineExamKey = "onlineExam";
            String onlineExamSize = "onlineExamSize";
            SharedPreferences sharedPreferences=getSharedPreferences("sylanix", MODE_PRIVATE);
            SharedPreferences.Editor editor=sharedPreferences.edit();

            // Live exams use the counter key "onlineExamSize" and record keys "onlineExamSize"
            // plus N. Other exams use the counter key "liveExams" and record keys "onlineExam"
            // plus N.
            if(isLive){
                //If live exam is finished
                jsonObject.put("isLive",true);
                // The counter starts at 0, so the first live exam is stored as N = 1; the record
                // and the new count go into the same editor.
                int examCount=sharedPreferences.getInt(onlineExamSize,0)+1;
                editor.putString(onlineExamSize+String.valueOf(examCount),jsonObject.toString());
                editor.putInt(onlineExamSize,examCount);

//Submit score to server
                if(getIntent().getBooleanExtra("isPostScore",false)){
                    // Only sent when the intent's isPostScore extra is true; the body wraps the
                    // user id, exam id and score in a "score" object.
                    JSONObject scoreObject=new JSONObject();
                    JSONObject rootObject=new JSONObject();
                    scoreObject.put("firebase_auth_id",userId);
                    scoreObject.put("exam_id",getIntent().getStringExtra("examId"));
                    scoreObject.put("score",String.valueOf(userScore));
                    rootObject.put("score",scoreObject);

                    // Uses the same service as the question fetch, with POST, the POST_SCORE
                    // action and the JSON body as a string.
                    Intent postScoreService=new Intent(this,ConnectionUtilService.class);
                    postScoreService.putExtra("urlString",getString(R.string.gkUrl) + "exams/post.score");
                    postScoreService.putExtra("method","POST");
                    postScoreService.putExtra("action","POST_SCORE");
                    postScoreService.putExtra("jsonDocument",rootObject.toString());
                    startService(postScoreService);
                }
            }else{
                //If non-live exam is finished
                jsonObject.put("isLive",false);
                int examCount=sharedPreferences.getInt("liveExams",0)+1;
                editor.putString(onlineExamKey+String.valueOf(examCount),jsonObject.toString());
                editor.putInt("liveExams",examCount);
            }
            // Nothing reaches preferences until this apply, so a JSONException in any put above
            // leaves both the record and the counter unwritten.
            editor.apply();


            Intent intent = new Intent(this, ResultActivity.class);

            // The percentage passed here is the raw float, unlike the formatted string in the
            // stored record.
            intent.putExtra("QUESTION_LIST", questionList);
            intent.putExtra("ACTUAL_ANSWER_LIST", getActualAnswersInString());
            intent.putExtra("USER_ANSWER_LIST", userAnswerListString);
            intent.putExtra("EXPLANATION_LIST", explanationList);
            intent.putExtra("examId", examId);
            intent.putExtra("examTitle", getIntent().getStringExtra("examTitle"));
            intent.putExtra("examSubTitle", getIntent().getStringExtra("examSubTitle"));
            intent.putExtra("isLive", isLive);
            intent.putExtra("totalScore", totalScore);
            intent.putExtra("userScore", userScore);
            intent.putExtra("userScorePercentage", userScorePercentage);
            intent.putExtra("examFinishedTime", System.currentTimeMillis());

            // Started for a result so that onActivityResult can close this exam when the results
            // screen returns.
            startActivityForResult(intent, EXAM_ACTIVITY);

        } catch (JSONException e) {
            // If building the JSON fails, the failure is only logged: no result screen opens and
            // the exam stays on screen.
            e.printStackTrace();
        }
    }

    /**
     * Turns each correct option number into that option's text; a number outside 1 to 4 gives an
     * empty string.
     */
    private String[] getActualAnswersInString() {
        String[] answers=new String[actualAnswerList.size()];
        for (int i=0;i<actualAnswerList.size();i++){
            String answer="";
            switch (actualAnswerList.get(i)){
                case 1:answer=option1List.get(i);
                    break;
                case 2:answer=option2List.get(i);
                    break;
                case 3:answer=option3List.get(i);
                    break;
                case 4:answer=option4List.get(i);
                    break;
                default:
            }
            answers[i]=answer;
        }
        return answers;
    }


    /**
     * This method increases or decreases the progress for the Progress Flow View
     * @param progress value by which the Progress Flow View has to be moved
     * @param isAddProgress Increase progress value, if it's true otherwise decrease progress
     */
    private void pushProgressView(final float progress, final boolean isAddProgress) {
        // Runs the change at once when already on the UI thread and posts it otherwise, so callers
        // on any thread can move the bar.
        runOnUiThread(new Runnable() {
            public void run() {
                if (isAddProgress)
                    progressView.addProgress(progress);
                else
                    progressView.removeProgress(progress);
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Cancelling stops onFinish from submitting after the screen is gone; the receiver
        // registered in onCreate is unregistered here.
        super.onDestroy();
        //Stop timer when activity is finished
        if(examTimer!=null)
        examTimer.cancel();
        unregisterReceiver(examBroadcastReceiver);
    }


    /**
     * Listener method for Jump button
     * @param view
     */
    public void showJumpOption(View view) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        View viewJump=getLayoutInflater().inflate(R.layout.layout_dialog_jump,null);
        builder.setView(viewJump);
        final EditText jumpNumberInput=viewJump.findViewById(R.id.edtxt_dialog_jump_number);
        final AlertDialog jumpAlertDialog = builder.create();
        viewJump.findViewById(R.id.btn_dialog_jump_trigger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With empty input the tap does nothing and the dialog stays open.
                if(jumpNumberInput.getText().length()>0) {
                    int jumpTo = Integer.valueOf(jumpNumberInput.getText().toString());
                    if (jumpTo > 0 && jumpTo <= questionList.size()) {
                        // The bar moves by the distance between questions; for example, from index
                        // 2 (question 3) to question 7 is 4 units forward.
                        if (jumpTo > currentQuestion + 1) {
                            float progressBy = jumpTo - (currentQuestion + 1);
                            pushProgressView(progressUnit * progressBy, true);
                        } else if (jumpTo < currentQuestion + 1) {
                            float progressBy = (currentQuestion + 1) - jumpTo;
                            pushProgressView(progressUnit * progressBy, false);

                        }
                        // Jumping to the current question moves no progress but still reloads it.
                        currentQuestion = jumpTo - 1;
                        setQuestion(currentQuestion);
                    } else {
                        // A number outside 1 to the question count shows a toast; the dialog is
                        // still dismissed below.
                        Toast.makeText(ExamActivity.this, "Question number '" + jumpNumberInput.getText().toString() + "' not found...", Toast.LENGTH_LONG).show();
                    }
                    jumpAlertDialog.dismiss();
                }
            }
        });
        viewJump.findViewById(R.id.btn_dialog_jump_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpAlertDialog.dismiss();
            }
        });
        jumpAlertDialog.show();
    }


    /**
     * Listener method for font size increase and decrease button
     * @param view
     */
    public void changeFontSize(View view) {
        // The stored index ranges from 0 to 4 and defaults to 2; a step outside that range is
        // neither saved nor applied.
        int fontIndex=-1;
        SharedPreferences sharedPreferences=getSharedPreferences("sylanix", MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();

        if(view.getId()==R.id.btn_exam_font_increase) {
            //If user clicked on increase font button
            fontIndex=sharedPreferences.getInt("fontSizeIndex",2)+1;
        }else{
            //If user clicked on decrease font button
            fontIndex=sharedPreferences.getInt("fontSizeIndex",2)-1;
        }

        // For example, pressing increase at index 4 gives 5, which is rejected, so the size stays
        // unchanged.
        if(fontIndex>-1 && fontIndex<5){
            editor.putInt("fontSizeIndex",fontIndex);
            editor.apply();

            updateTextSize(fontIndex);
        }
    }

    /**
     * This method changes the view based on the font size index stored in sharedPreferences
     * @param fontSizeIndex Font size index that has to be applied for texts in views
     */
    private void updateTextSize(int fontSizeIndex) {
        // Each index step is 2 sp around the default at index 2; with a 16 sp base, index 0 gives
        // 12 sp and index 4 gives 20 sp.
        float fontSize=defaultFontSizeInSp+((fontSizeIndex-2) * 2);
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);
        option1Btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);
        option2Btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);
        option3Btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);
        option4Btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);

    }

    /**
     * Handles the server's reply to the question fetch and loads the matching exam into the lists.
     */
    private class ExamBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            //Removing Progress dialog
            if (examProgressDialog != null) {
                // Dismissed on every broadcast, even one without a response, so the screen never
                // stays blocked.
                examProgressDialog.dismiss();
            }

            //Get response from Connection Util Service
            String response = intent.getStringExtra("response");

            //If response is present then start rendering the questions
            if (response != null) {
                try {
                    JSONObject rootObject = new JSONObject(response);
                    JSONArray examList = rootObject.getJSONArray("exams");
                    for (int i = 0; i < examList.length(); i++) {
                        // examId is parsed on each pass; if no exam matches, the lists stay empty
                        // and neither the timer nor the answer arrays start.
                        if (examList.getJSONObject(i).getInt("_id") == Integer.parseInt(examId)) {
                            // Questions sit in the matched exam's questions object, in the "set"
                            // array.
                            JSONArray array = examList.getJSONObject(i).getJSONObject("questions").getJSONArray("set");
                            for (int j = 0; j < array.length(); j++) {
                                questionList.add(array.getJSONObject(j).getString("question"));
                                option1List.add(array.getJSONObject(j).getString("optionA"));
                                option2List.add(array.getJSONObject(j).getString("optionB"));
                                option3List.add(array.getJSONObject(j).getString("optionC"));
                                option4List.add(array.getJSONObject(j).getString("optionD"));
                                // The answer is read as an int and later compared with the user's
                                // option number 1 to 4.
                                actualAnswerList.add(array.getJSONObject(j).getInt("answer"));
                                markList.add(array.getJSONObject(j).getInt("mark"));
                                explanationList.add(array.getJSONObject(j).getString("explanation"));
                            }

                            // currentQuestion is still 0 here, so the first question is shown.
                            setQuestion(currentQuestion);

                            // For example, 25 questions give a step of 4; the first push fills one
                            // step so the bar already counts question 1.
                            progressUnit = 100f / questionList.size();
                            pushProgressView(progressUnit, true);


                            //Start Timer
                            startTimer();

                            //Initialize array which will store user answers
                            userAnswerList = new int[questionList.size()];
                            // Sized to the loaded question count, so every later index from
                            // setQuestion, selectAnswer and submitAnswers fits.
                            userAnswerListString = new String[questionList.size()];

                            // Exam-level total used as the denominator of the percentage in
                            // displayResults.
                            totalScore = examList.getJSONObject(i).getInt("total_score");

                        }
                    }
                } catch (JSONException e) {
                    // On a parse error the dialog is already gone and the error is only logged, so
                    // no question is shown.
                    e.printStackTrace();
                }
            }

        }
    }
}
