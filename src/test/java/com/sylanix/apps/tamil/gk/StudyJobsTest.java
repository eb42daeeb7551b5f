/*
 * Tests the study, practice, snippets and resume flows, and holds the static helpers that the
 * other test classes import. A typical path builds LaunchActivity, clicks a launch button and
 * follows the intent into CategoriesActivity. It then taps a row, checks which activity the next
 * intent targets, builds that activity and polls the main looper until its question counter has
 * text. Expected values come from the same asset files the screens read. A question record spans
 * eight lines: the question at offset 0, options at 1 to 4, the 1-based answer number at 5 and the
 * explanation at 6. Font size is kept as an index in the "sylanix" preferences.
 */
package com.sylanix.apps.tamil.gk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Study, practice, snippets and resume, each started from LaunchActivity. */
@RunWith(RobolectricTestRunner.class)
public class StudyJobsTest {

    /**
     * Kept in option order, so OPTIONS[n - 1] is the button for answer number n read from offset 5
     * of a record.
     */
    static final int[] OPTIONS = {R.id.btn_practice_option1, R.id.btn_practice_option2,
            R.id.btn_practice_option3, R.id.btn_practice_option4};

    /**
     * Runs at most 100 rounds, roughly five seconds. Each round drains the main looper, then
     * sleeps so background work can post its results back. The final idle and assertion let a
     * condition that turns true in the last round pass, and make a timeout fail the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static Intent clickOn(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns null when the click started nothing; opening then fails on that null.
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent opening(Intent intent, Class<?> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Intent tapCategory(int launchButton, int row, Class<?> opens) {
        // Study rows map to the data file one number higher, e.g. row 2 gives data3.txt and row 19
        // gives data20.txt. Practice rows map to the same number, e.g. row 3 gives data3.txt.
        Intent intent = clickOn(Robolectric.buildActivity(LaunchActivity.class).setup().get(), launchButton);
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class, intent).setup().get();
        ListView list = categories.findViewById(R.id.listView_categories);
        // getView builds a real row view for the position, and both the position and id arguments
        // are the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return opening(shadowOf(categories).getNextStartedActivity(), opens);
    }

    /** Builds the screen and waits until its question counter is filled. */
    static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The counter is filled only after the questions load, so a non-empty counter means the
        // screen is ready to assert on.
        waitFor(() -> flow(activity).length() > 0);
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String flow(Activity activity) {
        // Any activity that is not a StudyActivity is read with the practice counter's id.
        return text(activity, activity instanceof StudyActivity ? R.id.txt_study_question_flow : R.id.txt_practice_question_flow);
    }

    static List<String> lines(String asset) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open(asset), "UTF-8"))) {
            // readLine strips line terminators, so each entry matches a displayed text exactly.
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Clicks the first view whose text holds label, i.e. a button bound only in the layout. */
    static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // The match is on views whose text contains the label, and the first match is clicked; no
        // match throws when get(0) runs.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static String shared(Activity activity) {
        // Consumes the next started intent, so a second call in a row sees a different or null
        // intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    static int background(Activity activity, int id) {
        // Gives the drawable resource the background was created from, so tests compare it against
        // R.drawable ids.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static int fontIndex() {
        // Defaults to 2, the starting index the font test assumes, so that the first A+ gives 3.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sylanix", 0).getInt("fontSizeIndex", 2);
    }

    static void jump(Activity activity, int number) {
        tap(activity, "Jump");
        // The latest dialog is the one the Jump button just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtxt_dialog_jump_number)).setText(String.valueOf(number));
        dialog.findViewById(R.id.btn_dialog_jump_trigger).performClick();
    }

    @Test
    public void studyShowsQuestionsOfTheTappedCategory() throws Exception {
        StudyActivity study = open(StudyActivity.class, tapCategory(R.id.btn_launch_study, 2, StudyActivity.class));
        List<String> file = lines("data/data3.txt");
        // Counts eight-line records where the last one lacks its eighth line. Example: a 199-line
        // file gives 200 / 8 = 25 questions.
        String total = "/" + (file.size() + 1) / 8;

        assertEquals("1 . " + file.get(0), text(study, R.id.txt_study_question));
        assertEquals(file.get(Integer.parseInt(file.get(5))), text(study, R.id.txt_study_answer));
        // The stored explanation marks breaks with "~~~~", which the screen shows as a newline
        // followed by a tab.
        assertEquals(file.get(6).replace("~~~~", "\n\t"), text(study, R.id.txt_study_explanation));
        assertEquals("1" + total, flow(study));

        study.findViewById(R.id.btn_study_next).performClick();
        assertEquals("2 . " + file.get(8), text(study, R.id.txt_study_question));
        assertEquals("2" + total, flow(study));
        study.findViewById(R.id.btn_study_previous).performClick();
        // A second previous press on question 1 must leave it at 1, not wrap to the last question.
        study.findViewById(R.id.btn_study_previous).performClick();
        assertEquals("1" + total, flow(study));

        tap(study, "Share");
        assertTrue(shared(study).startsWith("1 . " + file.get(0) + "\n\n"));
    }

    @Test
    public void shareBeforeTheQuestionsAreLoadedSharesNothing() throws Exception {
        Intent intent = tapCategory(R.id.btn_launch_study, 2, StudyActivity.class);
        List<Runnable> loads = new ArrayList<>();
        // Collects AsyncTask work instead of running it, so nothing loads until the runnables are
        // run at 263.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        StudyActivity study = Robolectric.buildActivity(StudyActivity.class, intent).setup().get();

        tap(study, "Share");
        // Sharing with no question loaded must start nothing.
        assertNull(shadowOf(study).getNextStartedActivity());
        loads.forEach(Runnable::run);
        waitFor(() -> flow(study).length() > 0);
        assertEquals("1 . " + lines("data/data3.txt").get(0), text(study, R.id.txt_study_question));
    }

    @Test
    public void jumpMovesWithinRangeAndToastsOutside() throws Exception {
        StudyActivity study = open(StudyActivity.class, tapCategory(R.id.btn_launch_study, 19, StudyActivity.class));
        List<String> file = lines("data/data20.txt");
        int total = (file.size() + 1) / 8;
        // First line of the last record. Example: 25 questions give 8 * 24 = 192.
        int last = 8 * (total - 1);

        jump(study, total);
        assertEquals(total + " . " + file.get(last), text(study, R.id.txt_study_question));
        assertEquals(file.get(last + Integer.parseInt(file.get(last + 5))), text(study, R.id.txt_study_answer));
        assertEquals(total + "/" + total, flow(study));

        // Both a number above the total and 0 are rejected with a toast, and the counter stays
        // where the last valid jump left it.
        jump(study, total + 1);
        assertEquals("Question number '" + (total + 1) + "' not found...", ShadowToast.getTextOfLatestToast());
        jump(study, 0);
        assertEquals("Question number '0' not found...", ShadowToast.getTextOfLatestToast());
        assertEquals(total + "/" + total, flow(study));
    }

    @Test
    public void fontSizeStepsStayWithinZeroToFourAndPersist() throws Exception {
        Intent intent = tapCategory(R.id.btn_launch_study, 0, StudyActivity.class);
        StudyActivity study = open(StudyActivity.class, intent);
        TextView question = study.findViewById(R.id.txt_study_question);
        float base = question.getTextSize();

        tap(study, "A+");
        assertEquals(3, fontIndex());
        assertTrue(question.getTextSize() > base);
        // Two more A+ presses would reach 5, but the index stops at 4.
        tap(study, "A+");
        tap(study, "A+");
        assertEquals(4, fontIndex());

        // The same intent reopens the screen, which must restore the saved index and therefore the
        // same text size.
        StudyActivity again = open(StudyActivity.class, intent);
        assertEquals(question.getTextSize(), ((TextView) again.findViewById(R.id.txt_study_question)).getTextSize(), 0.01);
        // Five A- presses from 4 would reach -1, but the index stops at 0.
        for (int i = 0; i < 5; i++) {
            tap(again, "A-");
        }
        assertEquals(0, fontIndex());
    }

    @Test
    public void practiceMarksRightAnswerGreenAndShowsExplanation() throws Exception {
        PracticeActivity practice = open(PracticeActivity.class, tapCategory(R.id.btn_launch_practice, 3, PracticeActivity.class));
        List<String> file = lines("data/data3.txt");
        // substring(4) strips the "1 . " prefix. The practice question is looked up in the file
        // rather than assumed to be the first one.
        int at = file.indexOf(text(practice, R.id.txt_practice_question).substring(4));
        int right = OPTIONS[Integer.parseInt(file.get(at + 5)) - 1];
        View explanation = practice.findViewById(R.id.layout_practice_explanation);

        // A practice session holds 25 questions.
        assertEquals("1/25", flow(practice));
        // A match at a multiple of 8 means the shown text is a question line, not an option or
        // explanation.
        assertEquals(0, at % 8);
        assertEquals(View.GONE, explanation.getVisibility());
        practice.findViewById(right).performClick();
        assertEquals(R.drawable.btn_right_answer, background(practice, right));
        assertEquals(View.VISIBLE, explanation.getVisibility());
    }

    @Test
    public void practiceBoldsAnAnswerWithBracketsAsWrittenInTheExplanation() throws Exception {
        PracticeActivity practice = open(PracticeActivity.class, tapCategory(R.id.btn_launch_practice, 4, PracticeActivity.class));
        List<String> file = lines("data/data4.txt");
        // A question whose answer contains brackets; the loop below jumps through the 25 questions
        // until it is on screen.
        int at = file.indexOf("உலகின் மிக ஆழமான கடல் பகுதி?");
        String answer = file.get(at + Integer.parseInt(file.get(at + 5)));
        assertTrue(answer.contains("("));
        for (int i = 1; i <= 25 && !text(practice, R.id.txt_practice_question).endsWith(file.get(at)); i++) {
            jump(practice, i);
        }

        practice.findViewById(OPTIONS[Integer.parseInt(file.get(at + 5)) - 1]).performClick();
        Spanned explanation = (Spanned) ((TextView) practice.findViewById(R.id.txt_practice_explanation)).getText();
        StyleSpan[] bold = explanation.getSpans(0, explanation.length(), StyleSpan.class);
        // Exactly one bold span must cover the full answer, brackets included, inside the
        // explanation.
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals(answer, explanation.subSequence(explanation.getSpanStart(bold[0]), explanation.getSpanEnd(bold[0])).toString());
    }

    @Test
    public void practiceWrongAnswerTurnsRedBesideTheRightOne() throws Exception {
        PracticeActivity practice = open(PracticeActivity.class, tapCategory(R.id.btn_launch_practice, 5, PracticeActivity.class));
        List<String> file = lines("data/data5.txt");
        int at = file.indexOf(text(practice, R.id.txt_practice_question).substring(4));
        int answer = Integer.parseInt(file.get(at + 5));
        // Picks the option after the right one, wrapping 4 to the first: answer 2 gives
        // OPTIONS[2], the third option, and answer 4 gives OPTIONS[0]. It is never the right
        // option.
        int wrong = OPTIONS[answer % 4];

        practice.findViewById(wrong).performClick();
        assertEquals(R.drawable.btn_wrong_answer, background(practice, wrong));
        // A wrong pick also marks the right option green.
        assertEquals(R.drawable.btn_right_answer, background(practice, OPTIONS[answer - 1]));
    }

    @Test
    public void shuffleRowGives25DistinctQuestionsOfFiles10To12() throws Exception {
        // Row 0 of practice draws its questions from data10 to data12.
        PracticeActivity practice = open(PracticeActivity.class, tapCategory(R.id.btn_launch_practice, 0, PracticeActivity.class));
        List<String> pool = lines("data/data10.txt");
        pool.addAll(lines("data/data11.txt"));
        pool.addAll(lines("data/data12.txt"));
        Set<String> seen = new HashSet<>();
        for (int i = 1; i <= 25; i++) {
            assertEquals(i + "/25", flow(practice));
            // The prefix length grows with the number of digits, e.g. "9 . " is 4 characters and
            // "10 . " is 5.
            String question = text(practice, R.id.txt_practice_question).substring((i + " . ").length());
            // An unfound question gives -1, and -1 % 8 is -1, so this also fails for text missing
            // from the pool.
            assertTrue(pool.indexOf(question) % 8 == 0);
            seen.add(question);
            practice.findViewById(R.id.btn_practice_next).performClick();
        }
        // Pressing next on question 25 leaves the counter at 25/25.
        assertEquals("25/25", flow(practice));
        assertEquals(25, seen.size());
    }

    @Test
    public void snippetsListTheCategoryAndATapSharesOne() throws Exception {
        Intent intent = tapCategory(R.id.btn_launch_snippets, 1, SnippetsActivity.class);
        String title = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.snippets_titles)[1];
        assertEquals(title, intent.getStringExtra("TITLE"));
        SnippetsActivity snippets = Robolectric.buildActivity(SnippetsActivity.class, intent).setup().get();
        ListView list = snippets.findViewById(R.id.listView_snippets);
        // The adapter is set only after the snippets load.
        waitFor(() -> list.getAdapter() != null);
        List<String> file = lines("snippets/data2.txt");

        assertEquals(title, text(snippets, R.id.txt_snippet_title));
        // Snippets take two lines each, the last lacking its trailing line, so a 9-line file holds
        // 5.
        assertEquals((file.size() + 1) / 2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        assertEquals(title + ":\n\n" + file.get(2), shared(snippets));
    }

    @Test
    public void resumeReopensStudyAndPracticeWhereLeft() throws Exception {
        // The controller is kept so the lifecycle can be driven to pause and stop before the
        // resume button is checked.
        ActivityController<StudyActivity> left = Robolectric.buildActivity(StudyActivity.class,
                tapCategory(R.id.btn_launch_study, 4, StudyActivity.class)).setup();
        StudyActivity study = left.get();
        waitFor(() -> flow(study).length() > 0);
        study.findViewById(R.id.btn_study_next).performClick();
        // Two presses leave study on question 3.
        study.findViewById(R.id.btn_study_next).performClick();
        left.pause().stop();

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(View.VISIBLE, launch.findViewById(R.id.btn_launch_resume_study).getVisibility());
        StudyActivity again = open(StudyActivity.class, opening(clickOn(launch, R.id.btn_launch_resume_study), StudyActivity.class));
        assertEquals(flow(study), flow(again));
        assertEquals(text(study, R.id.txt_study_question), text(again, R.id.txt_study_question));

        ActivityController<PracticeActivity> practice = Robolectric.buildActivity(PracticeActivity.class,
                tapCategory(R.id.btn_launch_practice, 7, PracticeActivity.class)).setup();
        waitFor(() -> flow(practice.get()).length() > 0);
        practice.get().findViewById(R.id.btn_practice_next).performClick();
        practice.pause().stop();

        // The resume button now opens practice, the screen left most recently, carrying its file
        // name.
        Intent resume = clickOn(Robolectric.buildActivity(LaunchActivity.class).setup().get(), R.id.btn_launch_resume_study);
        opening(resume, PracticeActivity.class);
        assertEquals("data/data7.txt", resume.getStringExtra("FILENAME"));
        // One next press was made before leaving, so practice resumes at 2/25.
        assertEquals("2/25", flow(open(PracticeActivity.class, resume)));
    }
}
