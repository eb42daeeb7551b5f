/*
 * Drives the exam, result, rank and certificate screens end to end, with network requests answered
 * by StubServer. Activities the app starts are not run automatically: next() takes the next
 * started activity intent, checks its class and builds it. In the same way, serve() runs the
 * queued ConnectionUtilService intents and keeps idling the main looper until a condition holds.
 * Dialogs are read through ShadowDialog.getLatestDialog. Custom-drawn summary views are read
 * through drawn(), which records their drawText calls. The "sylanix" preferences are seeded with
 * USER_ID, firebaseAuthId and the attended exams, and are read back for the sign-in flag and
 * cached attendance.
 */
package com.sylanix.apps.tamil.gk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.sylanix.apps.tamil.gk.data.TopScorers;
import com.sylanix.apps.tamil.gk.utils.ConnectionUtilService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** Jobs 16-20: results, rank, certificates, sharing a certificate, an attended exam. */
@RunWith(RobolectricTestRunner.class)
public class ResultJobsTest {

    /**
     * Set per test in setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        // ConnectionUtilService requests run by serve() are answered by this server.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Job 16: launch → exams → online exam 1 (answers 1,1,2,3 right, the 5th wrong) → results and review. */
    @Test
    public void onlineExamShowsResultsAndReview() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        launch.findViewById(R.id.btn_launch_exams).performClick();
        ExamDetailActivity details = next(ExamDetailActivity.class);
        ListView exams = details.findViewById(R.id.listView_fragment_exam_details);
        // The exam list arrives from the server, so the test waits until the list has an adapter
        // before clicking.
        serve(() -> exams.getAdapter() != null);
        exams.performItemClick(null, 0, 0);
        ExamActivity exam = next(ExamActivity.class);
        // Waits for the first question to load from the server.
        serve(() -> ((TextView) exam.findViewById(R.id.txt_exam_question)).getText().length() > 0);
        // Each click answers the current question, five clicks for five questions. The exam then
        // still shows the last question, whose option texts are read next.
        int[] options = {R.id.btn_exam_option1, R.id.btn_exam_option1, R.id.btn_exam_option2, R.id.btn_exam_option3, R.id.btn_exam_option1};
        for (int option : options) {
            exam.findViewById(option).performClick();
        }
        // Option 1 was the last pick and is wrong; option 2 holds the correct answer for that
        // question.
        String wrongAnswer = text(exam, R.id.btn_exam_option1);
        String rightAnswer = text(exam, R.id.btn_exam_option2);
        // Called directly as its click handler, with a null view.
        exam.submitAnswers(null);
        // Confirming the answer summary dialog moves on to ResultActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_answer_summary_submit).performClick();
        ResultActivity result = next(ResultActivity.class);

        // drawn() lists the labels and then the values: 4 right out of 5 gives 4 / 5 * 100 = 80
        // percent.
        assertEquals("Results Percentage Marks 80 100 4 5 ", drawn(result.findViewById(R.id.result_summary_view)));
        // A non-live exam hides the rank button.
        assertEquals(View.GONE, result.findViewById(R.id.btn_result_view_rank).getVisibility());

        LinearLayout holder = result.findViewById(R.id.layout_result_content_holder);
        int rows = holder.getChildCount();
        result.findViewById(R.id.btn_result_review_answers).performClick();
        // Review adds one row per question after the rows already present, so 5 more here.
        assertEquals(rows + 5, holder.getChildCount());
        View right = holder.getChildAt(rows);
        TextView rightUser = right.findViewById(R.id.txt_result_validated_user_answer);
        // A correct answer is green and hides the actual-answer layout; question text is numbered
        // from "1. ".
        assertEquals(app.getResources().getColor(R.color.lightGreenColor), rightUser.getCurrentTextColor());
        assertEquals(View.GONE, right.findViewById(R.id.layout_result_validated_actual_answer).getVisibility());
        assertTrue(text(right, R.id.txt_result_validated_question).startsWith("1. "));
        // The fifth review row is the wrong answer: shown in red, with the correct answer and an
        // explanation made visible.
        View wrong = holder.getChildAt(rows + 4);
        assertEquals(wrongAnswer, text(wrong, R.id.txt_result_validated_user_answer));
        assertEquals(Color.RED, ((TextView) wrong.findViewById(R.id.txt_result_validated_user_answer)).getCurrentTextColor());
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.layout_result_validated_actual_answer).getVisibility());
        assertEquals(rightAnswer, text(wrong, R.id.txt_result_validated_actual_answer));
        assertTrue(text(wrong, R.id.txt_result_validated_explanation).length() > 0);
    }

    /** Job 18, not live: 3 characters → "Sorry"; registration at the stand-in → language dialog → CertificateActivity. */
    @Test
    public void certificateAfterRegistration() throws Exception {
        // A new random USER_ID for each run.
        prefs().edit().putString("USER_ID", UUID.randomUUID().toString()).apply();
        // Non-live, 2 of 3: 2 / 3 * 100 = 66.67, shown on the certificate as "66.7%".
        ResultActivity result = result(false, "1", 3, 2, 0).get();
        // Without a registration this opens the name-and-city dialog first.
        result.generateCertificateProcess(null);
        Dialog signIn = ShadowDialog.getLatestDialog();
        signIn(signIn, "abc", "Chennai");
        assertEquals("Sorry", title());
        signIn(signIn, "Ravi Kumar", "Chennai");
        // A valid name starts a registration request; the test waits for the language dialog it
        // leads to.
        serve(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_result_generate_certificate_tamil) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_result_generate_certificate_tamil).performClick();
        CertificateActivity tamil = next(CertificateActivity.class);
        assertEquals(app.getString(R.string.certificate_title_tamil), text(tamil, R.id.txt_certificate_title));
        assertEquals("Test Exam-" + app.getString(R.string.certificate_description_line1_tamil), text(tamil, R.id.txt_certificate_description_line1));
        assertEquals(app.getString(R.string.certificate_description_line2_tamil), text(tamil, R.id.txt_certificate_description_line2));
        assertEquals(app.getString(R.string.certificate_description_date_tamil), text(tamil, R.id.txt_certificate_date_title));
        assertEquals("Ravi Kumar", text(tamil, R.id.txt_certificate_participant_name));
        assertEquals("66.7%", text(tamil, R.id.txt_certificate_score));
        // Today's date in "MMM d, yyyy" format, then " - " and the city from sign-in.
        assertEquals(new SimpleDateFormat("MMM d, yyyy").format(new Date()) + " - Chennai", text(tamil, R.id.txt_certificate_date_place));

        // Once registered, a second request goes straight to the language dialog without asking
        // for details again.
        result.generateCertificateProcess(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_result_generate_certificate_english).performClick();
        CertificateActivity english = next(CertificateActivity.class);
        assertEquals("Test Exam-" + app.getString(R.string.certificate_description_line1_english), text(english, R.id.txt_certificate_description_line1));
        assertEquals(app.getString(R.string.certificate_description_line2_english), text(english, R.id.txt_certificate_description_line2));
        assertEquals("Ravi Kumar", text(english, R.id.txt_certificate_participant_name));
    }

    @Test
    public void certificateNeedsSixtyPercent() {
        // 2 of 5 is 40 percent, below the 60 percent needed, so a "Certificate" alert explains
        // that instead of opening one.
        result(false, "1", 5, 2, 0).get().generateCertificateProcess(null);
        assertEquals("Certificate", title());
    }

    /**
     * Jobs 20, 17 and 18 live: signed in for live exams, the attended tab opens the taken live
     * exam 5; its unsubmitted score is submitted; the certificate then fetches the rank, the rank
     * dialog leads to LiveCertificateActivity; the rank button shows the cached rank.
     */
    @Test
    public void attendedLiveExamToRankAndLiveCertificate() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Seeds one attended exam: onlineExamSize is the count, and onlineExamSize1 holds the
        // first entry as JSON.
        prefs().edit().putInt("onlineExamSize", 1).putString("onlineExamSize1", new JSONObject()
                .put("examId", "5").put("examTitle", "Live").put("examSubTitle", "GK").put("isLive", true)
                .put("totalScore", 8).put("userScore", 8).put("userScorePercentage", "100")
                .put("examFinishedTime", String.valueOf(System.currentTimeMillis() - 16 * 60000)).toString()).apply();
        launch.findViewById(R.id.btn_launch_exams).performClick();
        ExamDetailActivity details = next(ExamDetailActivity.class);
        // A unique name so this run's entry can be found in the shared top-scorer list.
        String name = "Live " + UUID.randomUUID();
        details.signInWithGoogle();
        // signInWithGoogle opens the details dialog; the test waits until the request has set the
        // signInWithGoogle flag.
        signIn(ShadowDialog.getLatestDialog(), name, "Madurai");
        serve(() -> prefs().getBoolean("signInWithGoogle", false));
        // The live tab's server-time check that follows a sign-in belongs to the exam screens.
        shadowOf(app).clearStartedServices();

        ((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(2);
        // Page 2 of the pager is the attended tab; idling creates its fragment's view before the
        // row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : details.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ExamAttendedFragment) {
                ((ListView) fragment.getView().findViewById(R.id.listView_fragment_exam_details)).performItemClick(null, 0, 0);
            }
        }
        ResultActivity result = next(ResultActivity.class);
        // For a live exam, answer review is hidden and the rank button is shown.
        assertEquals(View.GONE, result.findViewById(R.id.btn_result_review_answers).getVisibility());
        assertEquals(View.VISIBLE, result.findViewById(R.id.btn_result_view_rank).getVisibility());
        // The score is not yet submitted, so the result screen opens with a "Submit Score" dialog.
        AlertDialog submit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Submit Score", submit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        submit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        serve(() -> "Score Submission".equals(title()));
        assertTrue(message().contains("submitted successfully"));

        // For a live exam, asking for a certificate first fetches the rank and shows it in a rank
        // dialog.
        result.generateCertificateProcess(null);
        serve(() -> ShadowDialog.getLatestDialog().findViewById(R.id.result_rank_summary_view) != null);
        Dialog rank = ShadowDialog.getLatestDialog();
        // The rank request caches the attendance count under the exam id followed by
        // "totalAttendencies".
        String attendance = prefs().getString("5totalAttendencies", "");
        // Drawn in order: title, labels, rank 1, attendance, the user's marks 8, then total marks
        // 8.
        assertEquals("Live Exam - Results Rank Marks 1 " + attendance + " 8 8 ", drawn(rank.findViewById(R.id.result_rank_summary_view)));
        assertEquals(View.VISIBLE, rank.findViewById(R.id.tableRankList).getVisibility());
        ListView top = rank.findViewById(R.id.listShowRanks);
        boolean listed = false;
        // Scans every top scorer for this user's name, city and score.
        for (int i = 0; i < top.getAdapter().getCount(); i++) {
            TopScorers scorer = (TopScorers) top.getAdapter().getItem(i);
            listed |= name.equals(scorer.topScorerName) && "Madurai".equals(scorer.topScorerLocation) && "8".equals(scorer.topScorerScore);
        }
        assertTrue(listed);
        // The rank dialog's certificate button leads to the same language dialog, which then opens
        // LiveCertificateActivity.
        rank.findViewById(R.id.btn_result_generate_certificate_rank).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_result_generate_certificate_english).performClick();
        LiveCertificateActivity certificate = next(LiveCertificateActivity.class);
        assertEquals(app.getString(R.string.live_certificate_description_line2_english) + " " + attendance + " "
                + app.getString(R.string.live_certificate_description_line3_english) + " 1 "
                + app.getString(R.string.live_certificate_description_line4_english), text(certificate, R.id.txt_certificate_description_line2));
        assertEquals(name, text(certificate, R.id.txt_certificate_participant_name));
        assertEquals("100%", text(certificate, R.id.txt_certificate_score));

        // The rank is cached by now, so the button shows the rank dialog without queuing another
        // request.
        result.findViewById(R.id.btn_result_view_rank).performClick();
        assertNull(shadowOf(app).peekNextStartedService());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.result_rank_summary_view));
    }

    @Test
    public void resultPendingWithinFifteenMinutes() {
        // A boolean stored under the exam id "5".
        prefs().edit().putBoolean("5", true).apply();
        // Finished 14 minutes ago, inside the 15-minute window, so the result is pending and no
        // rank request is queued.
        result(true, "5", 8, 8, System.currentTimeMillis() - 14 * 60000).get().generateCertificateProcess(null);
        assertEquals("Result Pending !", title());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** The stand-in refuses a rank: 103 unknown exam, 105 not yet declared, 101 not registered, 102 no score. */
    @Test
    public void rankErrorCodesGiveTheirAlerts() throws Exception {
        // A firebaseAuthId the server has never seen, so exam 5 reports no registration.
        prefs().edit().putString("firebaseAuthId", "nobody-" + UUID.randomUUID()).apply();
        // Unknown exam id 99, then exam 3 whose result is not yet declared, then exam 5 for an
        // unregistered user.
        assertEquals("Exam not found!", rankAlert("99"));
        assertEquals("Result Pending!", rankAlert("3"));
        assertEquals("Sign in", rankAlert("5"));

        prefs().edit().putString("USER_ID", UUID.randomUUID().toString()).apply();
        // Registers this USER_ID through the non-live certificate sign-in: 4 of 5 is 80 percent,
        // enough to reach the dialog.
        ActivityController<ResultActivity> online = result(false, "1", 5, 4, 0);
        online.get().generateCertificateProcess(null);
        signIn(ShadowDialog.getLatestDialog(), "Registered", "Salem");
        serve(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_result_generate_certificate_tamil) != null);
        online.pause();
        // Even after registering, exam 5 still gives the "Sign in" alert, now saying sign-in is
        // required because this user has no score for it.
        assertEquals("Sign in", rankAlert("5"));
        assertTrue(message().contains("Sign in is required"));
    }

    /** Job 19: the certificate is drawn into a PNG in the cache and sent as content:// through the FileProvider. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareCertificateSendsPngThroughFileProvider() throws Exception {
        // The extras CertificateActivity reads; CERTIFICATE_LANGUAGE false.
        Intent intent = new Intent(app, CertificateActivity.class).putExtra("examTitle", "Test Exam")
                .putExtra("PERCENTAGE", "80").putExtra("PERSONE_NAME", "Ravi Kumar")
                .putExtra("CITY_NAME", "Chennai").putExtra("CERTIFICATE_LANGUAGE", false);
        CertificateActivity certificate = Robolectric.buildActivity(CertificateActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Called directly as its click handler, with a null view.
        certificate.shareCertificate(null);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The PNG is shared as a content URI under the app's FileProvider authority, not as a file
        // path.
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.sylanix.apps.tamil.gk.fileprovider", uri.getAuthority());
        // The URI's last path segment is the file name inside the activity's cache directory.
        File png = new File(certificate.getCacheDir(), uri.getLastPathSegment());
        byte[] bytes = Files.readAllBytes(png.toPath());
        // The first four bytes of the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
        View content = certificate.findViewById(R.id.layout_content_holder_live);
        assertTrue(content.getWidth() > 0);
        // NATIVE graphics mode gives the laid-out view a real width, and the saved image must be
        // exactly that wide.
        assertEquals(content.getWidth(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
    }

    /** A live result screen asks for the rank of examId; returns the alert's title. */
    private String rankAlert(String examId) throws Exception {
        // A live result screen with 6 of 8 marks; the rank button sends a rank request.
        ActivityController<ResultActivity> controller = result(true, examId, 8, 6, 0);
        controller.get().findViewById(R.id.btn_result_view_rank).performClick();
        // Waits until an alert with a title shows the server's answer.
        serve(() -> title() != null);
        controller.pause();
        return title();
    }

    /** The result screen with the extras ExamActivity / the attended tab put. */
    private ActivityController<ResultActivity> result(boolean live, String examId, int total, int score, long finished) {
        // The percentage is computed in float: for example 2 and 3 give 66.666..., which the
        // screen formats.
        Intent intent = new Intent(app, ResultActivity.class).putExtra("examId", examId)
                .putExtra("examTitle", "Test Exam").putExtra("examSubTitle", "GK").putExtra("isLive", live)
                .putExtra("totalScore", total).putExtra("userScore", score)
                .putExtra("userScorePercentage", (float) score / total * 100).putExtra("examFinishedTime", finished);
        // setup() brings the result screen to resumed, so its dialogs and buttons are ready.
        return Robolectric.buildActivity(ResultActivity.class, intent).setup();
    }

    private <T extends Activity> T next(Class<T> type) {
        // Takes the oldest activity intent the app started and removes it from the queue; if none
        // was started, the next line throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the requests the app queued, as the host runs services, until done holds (10 s at most). */
    private void serve(BooleanSupplier done) throws InterruptedException {
        // Idles first so work posted to the main looper can queue its service intents.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every queued service intent but runs only those for ConnectionUtilService;
        // intents queued after this loop are not run by this call.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getComponent().getClassName().equals(ConnectionUtilService.class.getName())) {
                // startCommand(0, 1) passes no flags and startId 1, as a first start from the host
                // would.
                Robolectric.buildService(ConnectionUtilService.class, service).create().startCommand(0, 1);
            }
        }
        // Polls up to 200 times, 50 ms apart, which is 10 seconds, idling the main looper each
        // time so callbacks from the requests land.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The texts a view draws, in order. */
    private static String drawn(View view) {
        // Records only the drawText(String, float, float, Paint) calls; each text is followed by a
        // space, so the result ends with a space.
        StringBuilder drawn = new StringBuilder();
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(text).append(' ');
            }
        });
        return drawn.toString();
    }

    private static void signIn(Dialog dialog, String name, String city) {
        ((EditText) dialog.findViewById(R.id.edtxt_dialog_user_name_details)).setText(name);
        ((EditText) dialog.findViewById(R.id.edtxt_dialog_location_details)).setText(city);
        // Fills in the name and city fields, then presses the dialog's confirm button.
        dialog.findViewById(R.id.btn_dialog_location_details).performClick();
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences("sylanix", 0);
    }

    private static String title() {
        // Returns null when the latest dialog has no AppCompat title view, as with custom-layout
        // dialogs; some dialog must already have been shown.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    private static String message() {
        // The body text of the latest alert dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Object parent, int id) {
        // Looks up the view in either an Activity or a View container; the view found must be a
        // TextView.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
