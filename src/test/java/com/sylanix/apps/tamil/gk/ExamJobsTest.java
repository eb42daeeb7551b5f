/*
 * Robolectric tests that drive the exam screens from LaunchActivity: the exam list in
 * ExamDetailActivity with its online, live and attended tabs, and a full online exam through
 * ExamActivity to ResultActivity. They also cover live-exam sign-in, start-time checks and score
 * posting, the reminder alarm, and ConnectionUtilService's reply to a failed request. Requests are
 * run by hand: serve() takes the next started ConnectionUtilService, runs it against
 * stubs.StubServer and returns its reply broadcast. next() pauses a screen and builds the one it
 * started. Expected titles and counts come from exams.json.
 */
package com.sylanix.apps.tamil.gk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.sylanix.apps.tamil.gk.utils.ConnectionUtilService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Jobs 12-15: exam list, online exam, live exam and reminder, from LaunchActivity with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ExamJobsTest {

    /**
     * Its shadow records started services, broadcasts and alarms, which the helpers below read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Parsed before each test from exams.json; title() and attempt() index into it.
     */
    private JSONArray exams;

    @Before
    public void setUp() throws Exception {
        stubs.StubServer.start();
        // A missing resource gives a null stream, so setUp fails here before any test body runs.
        exams = new JSONObject(new String(getClass().getResourceAsStream("/stubdata/exams.json").readAllBytes(), "UTF-8")).getJSONArray("exams");
    }

    @Test
    public void examListShowsOnlineAndLiveExams() throws Exception {
        ExamDetailActivity detail = openExams().get();

        ListView online = list(detail, ExamOnlineFragment.class, R.id.listView_fragment_exam_details);
        assertEquals(2, online.getCount());
        assertEquals(title(0), row(online, 0, R.id.txt_listView_exam_title));
        assertEquals("Questions: 5", row(online, 0, R.id.txt_listView_exam_total_questions));
        assertEquals("Duration: 10 minutes", row(online, 1, R.id.txt_listView_exam_time));

        ListView live = list(detail, ExamLiveFragment.class, R.id.listView_fragment_exam_live_details);
        assertEquals(3, live.getCount());
        assertEquals(title(3), row(live, 1, R.id.txt_listView_exam_live_title));
        assertEquals("Questions: 5", row(live, 1, R.id.txt_listView_exam_live_total_questions));
        assertEquals("Duration: 20 minutes", row(live, 1, R.id.txt_listView_exam_live_duration));
        // The start time goes through convertISOtoLocal, so the list and the test agree on format
        // and India time.
        assertEquals("Exam Starting Time: " + AppConstants.convertISOtoLocal(dueDate(1)),
                row(live, 1, R.id.txt_listView_exam_live_due_time));

        assertEquals(0, attended(detail).getCount());
    }

    @Test
    public void onlineExamRunsToResultsAndIsListedAsAttendedOnReturn() throws Exception {
        ActivityController<ExamDetailActivity> detail = openExams();
        assertEquals(0, attended(detail.get()).getCount());
        ((ViewPager) detail.get().findViewById(R.id.pager)).setCurrentItem(1);
        // Idling lets the page change settle before the online list is read.
        idle();
        list(detail.get(), ExamOnlineFragment.class, R.id.listView_fragment_exam_details).performItemClick(null, 0, 0);
        ActivityController<ExamActivity> controller = next(detail, ExamActivity.class);
        // The exam screen requests its questions on start, and answering that request fills the
        // question views.
        serve();
        ExamActivity exam = controller.get();
        JSONArray set = exams.getJSONObject(0).getJSONObject("questions").getJSONArray("set");
        // The question text is prefixed with its 1-based number and " . ".
        assertEquals("1 . " + set.getJSONObject(0).getString("question"), text(exam, R.id.txt_exam_question));
        assertEquals("1/5", text(exam, R.id.txt_exam_question_flow));

        // Choosing an answer moves on, so the counter reads 2/5 right after the click.
        exam.findViewById(R.id.btn_exam_option1).performClick();
        assertEquals("2/5", text(exam, R.id.txt_exam_question_flow));
        exam.findViewById(R.id.btn_exam_previous).performClick();
        assertEquals("1/5", text(exam, R.id.txt_exam_question_flow));
        // Going back shows the stored choice: option 1 has the selected background and option 2
        // the default one.
        assertEquals(R.drawable.button_selected_answer, background(exam, R.id.btn_exam_option1));
        assertEquals(R.drawable.button_oval_corner, background(exam, R.id.btn_exam_option2));

        click(exam, "Jump");
        Dialog jump = ShadowDialog.getLatestDialog();
        ((EditText) jump.findViewById(R.id.edtxt_dialog_jump_number)).setText("4");
        // Jump takes a 1-based number, so entering 4 shows question 4 of 5.
        jump.findViewById(R.id.btn_dialog_jump_trigger).performClick();
        assertEquals("4/5", text(exam, R.id.txt_exam_question_flow));

        TextView question = exam.findViewById(R.id.txt_exam_question);
        float size = question.getTextSize();
        exam.findViewById(R.id.btn_exam_font_increase).performClick();
        assertTrue(question.getTextSize() > size);

        // With question 1 on option 1 and question 4 on option 2, the summary shows optionA for
        // question 1 and the not-answered text for the rest.
        exam.findViewById(R.id.btn_exam_option2).performClick();
        click(exam, "Submit");
        Dialog summary = ShadowDialog.getLatestDialog();
        String answers = text(summary, R.id.txt_dialog_answer_summary_answers);
        assertTrue(answers.contains(set.getJSONObject(0).getString("optionA")));
        assertTrue(answers.contains(exam.getString(R.string.yet_not_answered)));
        summary.findViewById(R.id.btn_dialog_answer_summary_submit).performClick();

        Intent result = next(controller, ResultActivity.class).getIntent();
        // One point out of 5 here, while the timed exam below totals 10.
        assertEquals(1, result.getIntExtra("userScore", -1));
        assertEquals(5, result.getIntExtra("totalScore", -1));

        // Restarting the list screen must pick up the finished attempt, and tapping it starts a
        // screen with the exam's title as examTitle.
        detail.restart().resume();
        idle();
        ListView attended = attended(detail.get());
        assertEquals(1, attended.getCount());
        assertEquals(title(0), row(attended, 0, R.id.txt_listView_exam_attended_title));
        attended.performItemClick(null, 0, 0);
        assertEquals(title(0), shadowOf(detail.get()).getNextStartedActivity().getStringExtra("examTitle"));
    }

    @Test
    public void timeoutGoesStraightToResultsScoredByMarks() throws Exception {
        ActivityController<ExamDetailActivity> detail = openExams();
        list(detail.get(), ExamOnlineFragment.class, R.id.listView_fragment_exam_details).performItemClick(null, 1, 0);
        ActivityController<ExamActivity> controller = next(detail, ExamActivity.class);
        // The user leaves while the questions load and comes back.
        controller.pause();
        // The question request is answered while the screen is paused.
        serve();
        controller.resume();
        ExamActivity exam = controller.get();
        assertEquals("1/5", text(exam, R.id.txt_exam_question_flow));
        exam.findViewById(R.id.btn_exam_option3).performClick();
        exam.findViewById(R.id.btn_exam_option1).performClick();

        // Moving the main looper clock past ten minutes fires the exam's countdown end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(1));

        // The latest dialog has no answer-summary view, so no summary was shown on timeout.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_answer_summary_answers));
        Intent result = next(controller, ResultActivity.class).getIntent();
        assertEquals(2, result.getIntExtra("userScore", -1));
        assertEquals(10, result.getIntExtra("totalScore", -1));
        assertEquals(20f, result.getFloatExtra("userScorePercentage", -1), 0.01f);
    }

    @Test
    public void liveExamRegistersThenRunsAndPostsTheScore() throws Exception {
        ActivityController<ExamDetailActivity> detail = openExams();
        list(detail.get(), ExamLiveFragment.class, R.id.listView_fragment_exam_live_details).performItemClick(null, 0, 0);
        Dialog signIn = ShadowDialog.getLatestDialog();
        signIn.findViewById(R.id.btn_dialog_location_details).performClick();
        assertEquals("Sorry", text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));

        ((EditText) signIn.findViewById(R.id.edtxt_dialog_user_name_details)).setText("Kavin");
        ((EditText) signIn.findViewById(R.id.edtxt_dialog_location_details)).setText("Madurai");
        signIn.findViewById(R.id.btn_dialog_location_details).performClick();
        assertEquals(200, serve().getIntExtra("responseCode", 0));
        assertEquals("GET_TIME", serve().getStringExtra("action"));

        // A server time inside the start window leads to the disclaimer, and accepting it starts
        // ExamActivity with isLive set.
        AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(detail.get().getString(R.string.disclaimer_message), text(disclaimer, android.R.id.message));
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ActivityController<ExamActivity> controller = next(detail, ExamActivity.class);
        assertTrue(controller.getIntent().getBooleanExtra("isLive", false));
        serve();
        ExamActivity exam = controller.get();
        exam.findViewById(R.id.btn_exam_option2).performClick();
        click(exam, "Submit");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_answer_summary_submit).performClick();
        Intent result = next(controller, ResultActivity.class).getIntent();
        assertTrue(result.getBooleanExtra("isLive", false));

        // After results open, the next served request is POST_SCORE and must return 200.
        Intent posted = serve();
        assertEquals("POST_SCORE", posted.getStringExtra("action"));
        assertEquals(200, posted.getIntExtra("responseCode", 0));
    }

    @Test
    public void liveExamOpensOnlyWithinTenMinutesOfItsStart() throws Exception {
        app.getSharedPreferences("sylanix", 0).edit().putBoolean("signInWithGoogle", true).commit();
        ExamDetailActivity detail = openExams().get();
        ListView live = list(detail, ExamLiveFragment.class, R.id.listView_fragment_exam_live_details);

        live.performItemClick(null, 1, 0);
        serve();
        assertEquals("The exam will start by " + AppConstants.convertISOtoLocal(dueDate(1)), alertMessage());

        live.performItemClick(null, 2, 0);
        serve();
        assertTrue(alertMessage().startsWith("Since the Live Exam has started already"));

        live.performItemClick(null, 0, 0);
        long due = time(dueDate(0));
        // serverTime sends a made-up GET_TIME reply, so the edge is hit to the millisecond: due
        // plus 659000 ms passes, while due plus 660000 ms is refused.
        serverTime(due + Duration.ofMinutes(10).plusSeconds(59).toMillis());
        assertEquals(detail.getString(R.string.disclaimer_message), alertMessage());
        serverTime(due + Duration.ofMinutes(11).toMillis());
        assertTrue(alertMessage().startsWith("Since the Live Exam has started already"));
    }

    @Test
    public void takenExamsAreHiddenAndListedAsAttended() throws Exception {
        app.getSharedPreferences("sylanix", 0).edit()
                .putInt("liveExams", 1).putString("onlineExam1", attempt(1))
                .putInt("onlineExamSize", 1).putString("onlineExamSize1", attempt(2)).commit();
        ExamDetailActivity detail = openExams().get();

        ListView online = list(detail, ExamOnlineFragment.class, R.id.listView_fragment_exam_details);
        assertEquals(1, online.getCount());
        assertEquals(title(0), row(online, 0, R.id.txt_listView_exam_title));
        ListView live = list(detail, ExamLiveFragment.class, R.id.listView_fragment_exam_live_details);
        assertEquals(2, live.getCount());
        assertEquals(title(3), row(live, 0, R.id.txt_listView_exam_live_title));

        ListView attended = attended(detail);
        assertEquals(2, attended.getCount());
        assertEquals(title(1), row(attended, 1, R.id.txt_listView_exam_attended_title));
    }

    @Test
    public void failedRequestAfterASuccessfulOneOnTheSameServiceReportsNoStatus() throws Exception {
        Intent request = new Intent(app, ConnectionUtilService.class).putExtra("method", "GET")
                .putExtra("urlString", app.getString(R.string.gkUrl) + "exams/get").putExtra("action", "FETCH_EXAMS");
        // The waits below rely on this shadow list growing as the service broadcasts.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        ServiceController<ConnectionUtilService> service = Robolectric.buildService(ConnectionUtilService.class, request).create();
        service.startCommand(0, 1);
        StudyJobsTest.waitFor(() -> sent.size() == 1);
        assertEquals(200, sent.get(0).getIntExtra("responseCode", 0));

        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            service.startCommand(0, 2);
            StudyJobsTest.waitFor(() -> sent.size() == 2);
        } finally {
            // Restoring in finally keeps later requests working even if the wait fails.
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(0, sent.get(1).getIntExtra("responseCode", -1));
        assertEquals("", sent.get(1).getStringExtra("response"));
    }

    @Test
    public void liveExamDueLaterKeepsItsOwnReminderAfterTheListShiftsAndItNotifies() throws Exception {
        openExams();
        app.getSharedPreferences("sylanix", 0).edit().putInt("onlineExamSize", 1).putString("onlineExamSize1", attempt(2)).commit();
        openExams();
        // The taken exam is now gone from the list, so the exam due later is first; its due date
        // is the one of the reply that set the alarm.
        long due = time(dueDate(0));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // For example, a due time of 10:00 UTC gives a trigger at 09:30.
        assertEquals(due - Duration.ofMinutes(30).toMillis(), alarms.get(0).getTriggerAtMs());

        Intent reminder = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals("Live Exam - " + title(3), reminder.getStringExtra("TITLE"));
        // The alarm's saved intent goes straight to ExamNotificationService, as it would when the
        // alarm fires.
        Robolectric.buildService(ExamNotificationService.class, reminder).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Waits up to 100 times 100 ms, about 10 seconds, for the notification.
        for (int i = 0; i < 100 && shadowOf(manager).size() == 0; i++) {
            Thread.sleep(100);
        }
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Live Exam - " + title(3), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ExamDetailActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** From the launch screen's exams button to the exam list, with the list fetched from the stand-in. */
    private ActivityController<ExamDetailActivity> openExams() throws Exception {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        launch.get().findViewById(R.id.btn_launch_exams).performClick();
        ActivityController<ExamDetailActivity> detail = next(launch, ExamDetailActivity.class);
        serve();
        return detail;
    }

    /** Pauses the screen and builds the one it started, as the host would. */
    private static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The old screen is paused and stopped before the new one is built, so its leave-screen
        // code runs first, as on a device.
        from.pause().stop();
        ActivityController<T> to = Robolectric.buildActivity(type, intent).setup();
        idle();
        return to;
    }

    /** Runs the next started ConnectionUtilService as the host would and delivers its reply; returns the reply. */
    private Intent serve() throws Exception {
        Intent request = shadowOf(app).getNextStartedService();
        // Other started services are taken off the queue and skipped until a ConnectionUtilService
        // request turns up.
        while (!request.getComponent().getClassName().equals(ConnectionUtilService.class.getName())) {
            request = shadowOf(app).getNextStartedService();
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The reply is detected by the broadcast list growing past this size, with a wait of about
        // 10 seconds at most, and then the last broadcast is returned.
        int before = sent.size();
        Robolectric.buildService(ConnectionUtilService.class, request).create().startCommand(0, 1);
        for (int i = 0; i < 100 && sent.size() == before; i++) {
            Thread.sleep(100);
        }
        // Idling delivers the reply to main-thread receivers before the caller reads views.
        idle();
        return sent.get(sent.size() - 1);
    }

    /**
     * Sends a GET_TIME reply whose dateTime is the given epoch milliseconds, so the start-window
     * checks can use exact times.
     */
    private void serverTime(long time) {
        app.sendBroadcast(new Intent("serverResponse").putExtra("action", "GET_TIME")
                .putExtra("responseCode", 200).putExtra("response", "{\"dateTime\":" + time + "}"));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks the list up by fragment class, not pager position, and fails the test if no such
     * fragment is attached.
     */
    private static ListView list(ExamDetailActivity detail, Class<? extends Fragment> type, int id) {
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView().findViewById(id);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /**
     * Switches the pager to page 2 and reads the attended fragment's list, which uses the same
     * view id as the online list.
     */
    private static ListView attended(ExamDetailActivity detail) {
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        return list(detail, ExamAttendedFragment.class, R.id.listView_fragment_exam_details);
    }

    private static String row(ListView list, int position, int id) {
        // Builds the row from the adapter instead of reading laid-out children, so rows off screen
        // can be checked too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String alertMessage() {
        return text(ShadowDialog.getLatestDialog(), android.R.id.message);
    }

    private static int background(Activity activity, int id) {
        // Compares by the drawable resource id the background was created from.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Clicks the view showing the given text (buttons the code finds by onClick, not by id). */
    private static void click(Activity activity, String label) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match; FIND_VIEWS_WITH_TEXT matches the label case-insensitively
        // anywhere in a view's text.
        views.get(0).performClick();
    }

    private String title(int index) throws Exception {
        return exams.getJSONObject(index).getString("title");
    }

    /** The due date the stand-in gave the index-th live exam. */
    private static String dueDate(int index) throws Exception {
        // Reads ExamDetailActivity's static examLiveArray, so it reflects the live list as last
        // shown, after stored attempts are hidden.
        return new JSONObject(ExamDetailActivity.examLiveArray.get(index)).getString("due_date");
    }

    private static long time(String isoDate) throws Exception {
        // Same pattern as convertISOtoLocal's parser, read as UTC, giving epoch milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(isoDate).getTime();
    }

    /** A finished attempt as ExamActivity stores it. */
    private String attempt(int index) throws Exception {
        // Only examId, examTitle and examSubTitle are written, and the exam list uses these fields
        // to hide taken exams.
        JSONObject exam = exams.getJSONObject(index);
        return new JSONObject().put("examId", exam.getString("_id")).put("examTitle", exam.getString("title"))
                .put("examSubTitle", exam.getString("subtitle")).toString();
    }
}
