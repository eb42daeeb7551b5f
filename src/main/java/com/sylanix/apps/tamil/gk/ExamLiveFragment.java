/*
 * Lists upcoming live exams, schedules reminder alarms for them, and lets a signed-in user join
 * one only within ten minutes of its start according to the server's clock. The host
 * ExamDetailActivity pushes data through a refresh listener: each refresh rereads its static
 * live-exam list, filters out exams already attended, rebinds the ListView and reschedules alarms.
 * Tapping a row stores its position, then either asks the activity to sign in with Google or
 * requests the server time. The GET_TIME refresh then checks that time against the exam's due date
 * and either launches ExamActivity or explains why it cannot.
 */
package com.sylanix.apps.tamil.gk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.sylanix.apps.tamil.gk.utils.ConnectionUtilService;
import com.sylanix.apps.tamil.gk.utils.ExamLiveListViewAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamLiveFragment extends Fragment {

    /**
     * Root of the inflated layout, kept so setLiveExams can reveal the no-exams text long after
     * onCreateView returns.
     */
    private View liveFragmentLayout;
    private ListView listView;
    /**
     * Same list object as ExamDetailActivity.examLiveArray, filtered in place by
     * checkForAttendedExams; null until the first refresh arrives.
     */
    private ArrayList<String> examLiveArray;
    /**
     * Row position of the last tap; because the adapter is built on the filtered examLiveArray
     * itself, this also indexes that list in validateExamTime.
     */
    private int selectedExam;
    private ProgressDialog liveExamProgressDialog;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the lead time of the first reminder; oneDay below is
     * 86,400,000 ms.
     */
    private final long halfHour = 30 * 60 * 1000;
    private final long oneDay = 24 * 60 * 60 * 1000;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        liveFragmentLayout = inflater.inflate(R.layout.layout_exam_live_fragment, container, false);
        listView = liveFragmentLayout.findViewById(R.id.listView_fragment_exam_live_details);

        // One dialog per created view, shown on a row tap and dismissed when the GET_TIME answer
        // arrives.
        liveExamProgressDialog = new ProgressDialog(getContext());

        ((ExamDetailActivity) getActivity()).setLiveFragmentRefreshListener(new ExamDetailActivity.FragmentRefreshListener() {
            @Override
            public void onRefresh(String responseString, String action) {
                examLiveArray = ExamDetailActivity.examLiveArray;
                setLiveExams(examLiveArray);

                if (action != null) {
                    // REGISTER follows the Google sign-in asked for on a row tap, so the time
                    // lookup the tap could not do is done now.
                    if (action.equals("REGISTER")) {
                        getServerTime();
                    } else if (action.equals("GET_TIME")) {
                        if (liveExamProgressDialog != null) {
                            liveExamProgressDialog.dismiss();
                        }
                        // Do the necessary validation and then decide if exam starts
                        validateExamTime(responseString);
                    }
                }
            }
        });

        return liveFragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        setLiveExams(examLiveArray);
    }

    private void validateExamTime(String responseString) {
        // selectedExam can point past the end if a refresh shrank the list after the tap; then
        // nothing is shown.
        if (selectedExam < examLiveArray.size()) {
            try {
                JSONObject responseObject = new JSONObject(responseString);
                // The server answer carries "dateTime" in epoch milliseconds, so the check uses
                // the server's clock rather than the device's.
                Date currentDate = new Date(responseObject.getLong("dateTime"));

                JSONObject object = new JSONObject(examLiveArray.get(selectedExam));
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
                // The literal 'Z' in the pattern is not parsed as a zone, so GMT must be set here
                // or due_date would be read in local time.
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = dateFormat.parse(object.getString("due_date"));

                // Whole minutes since the due time, truncated toward zero; e.g. server time 12 min
                // 40 s after due_date gives 12, which is over 10 and refuses entry, while 9 min 59
                // s gives 9 and allows it.
                long comparisonTimeInMins = ((currentDate.getTime() - date.getTime()) / 60000);

                if (currentDate.getTime() >= date.getTime()) {
                    if (comparisonTimeInMins <= 10) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.disclaimer));
                        builder.setMessage(getString(R.string.disclaimer_message));

                        final AlertDialog alertDialog = builder.create();
                        // One intent is shared by both buttons, and each fills in its own extras
                        // before starting ExamActivity.
                        final Intent examIntent = new Intent(getActivity(), ExamActivity.class);
                        // OK starts the live exam with isPostScore true.
                        builder.setPositiveButton(getString(R.string.ok_tamil), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                alertDialog.dismiss();
                                try {
                                    examIntent.putExtra("duration", object.getInt("duration"));
                                    examIntent.putExtra("isLive", true);
                                    examIntent.putExtra("isPostScore", true);
                                    examIntent.putExtra("examId", object.getString("_id"));
                                    examIntent.putExtra("examTitle", object.getString("title"));
                                    examIntent.putExtra("examSubTitle", object.getString("subtitle"));
                                    startActivity(examIntent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The not-OK button still starts the exam, but with isPostScore false.
                        builder.setNeutralButton(getString(R.string.not_ok_tamil), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                alertDialog.dismiss();
                                try {
                                    examIntent.putExtra("duration", object.getInt("duration"));
                                    examIntent.putExtra("isLive", true);
                                    examIntent.putExtra("isPostScore", false);
                                    examIntent.putExtra("examId", object.getString("_id"));
                                    examIntent.putExtra("examTitle", object.getString("title"));
                                    examIntent.putExtra("examSubTitle", object.getString("subtitle"));
                                    startActivity(examIntent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.show();
                    } else {
                        showAlertDialog("Live Exam Started !", "Since the Live Exam has started already,you cannot participate in this exam");
                    }
                } else {
                    // Reached when the server time is before due_date; the due time is shown
                    // converted from ISO to local form.
                    showAlertDialog("Live Exams", "The exam will start by " + AppConstants.convertISOtoLocal(object.getString("due_date")));
                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null list, as on a resume before the first refresh, leaves the view untouched.
     */
    private void setLiveExams(ArrayList<String> examLiveArray) {

        if (examLiveArray != null) {
            if (examLiveArray.size() > 0) {
                // Removes attended exams from the caller's list and returns that same list, so the
                // field and the activity's static list shrink too.
                ArrayList<String> unattendedExams = checkForAttendedExams(examLiveArray);
                ExamLiveListViewAdapter adapter = new ExamLiveListViewAdapter(getActivity(), unattendedExams);
                listView.setAdapter(adapter);
                adapter.notifyDataSetInvalidated();
                // The click listener is set again on each rebind, replacing the previous one.
                listView.setOnItemClickListener(new ListViewItemClickListener());

                // Reminders are scheduled again on every refresh and resume; each exam keeps its own
                // PendingIntents, so setting them again replaces only that exam's alarms.
                addExamReminder(unattendedExams);
            } else {
                // Only the empty case shows this text; nothing here hides it again when exams
                // later appear.
                liveFragmentLayout.findViewById(R.id.txt_fragment_live_no_exams).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * For each exam, sets up to two wake-up alarms that start ExamNotificationService: 30 minutes
     * and one day before due_date, each only if that moment is still in the future.
     */
    private void addExamReminder(ArrayList<String> liveExams) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Display time for the notification, fixed to GMT+05:30; e.g. a due time of 10:00:00 GMT
        // formats with 03:30 PM.
        SimpleDateFormat reminderTimeFormat = new SimpleDateFormat("dd/MM/yyyy, hh:mm a");
        reminderTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));

        try {
            // The catch is outside the loop, so an entry with bad JSON or a bad date stops
            // scheduling for every exam after it.
            for (int i = 0; i < liveExams.size(); i++) {
                JSONObject object = new JSONObject(liveExams.get(i));
                Date date = dateFormat.parse(object.getString("due_date"));

                Intent notificationService = new Intent(getContext(), ExamNotificationService.class);
                notificationService.putExtra("TITLE", "Live Exam - " + object.getString("title"));
                notificationService.putExtra("TIME", reminderTimeFormat.format(date));

                AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

                // Only reminder times still ahead get alarms. The one-day-before alarm has its own
                // PendingIntent (told apart by its action), so it leaves the half-hour one in place.
                if (date.getTime() - halfHour > System.currentTimeMillis()) {
                    // Request code is the hash of the exam's _id, so rescheduling the same exam
                    // finds and updates its existing PendingIntent instead of adding another.
                    PendingIntent alarmIntent = PendingIntent.getService(getContext(), object.getString("_id").hashCode(), notificationService, PendingIntent.FLAG_UPDATE_CURRENT);
                    // set() gives a one-shot RTC_WAKEUP alarm at the wall-clock time due_date
                    // minus 30 minutes.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime() - halfHour, alarmIntent);
                }
                if (date.getTime() - oneDay > System.currentTimeMillis()) {
                    PendingIntent alarmIntent = PendingIntent.getService(getContext(), object.getString("_id").hashCode(), new Intent(notificationService).setAction("oneDay"), PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime() - oneDay, alarmIntent);
                }
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signed-in users trigger a server-time request whose answer comes back as the GET_TIME
     * refresh; others are sent to Google sign-in first.
     */
    private class ListViewItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            selectedExam = position;
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("sylanix", Context.MODE_PRIVATE);
            // Users not signed in with Google are sent to sign in first; the REGISTER
            // refresh action then fetches the server time.
            boolean isSignedIn = sharedPreferences.getBoolean("signInWithGoogle", false);
            if (isSignedIn) {
                getServerTime();
                // The dialog is shown before its message is set; it stays up until the GET_TIME
                // refresh dismisses it.
                liveExamProgressDialog.show();
                liveExamProgressDialog.setMessage("Connecting to server please wait...");
            } else {
                ((ExamDetailActivity) getActivity()).signInWithGoogle();
            }
        }
    }

    /**
     * Asks ConnectionUtilService for GET gkUrl + "exams/time" and tags it GET_TIME, the action the
     * refresh listener answers with validateExamTime.
     */
    private void getServerTime() {
        Intent connService = new Intent(getActivity(), ConnectionUtilService.class);
        connService.putExtra("urlString", getString(R.string.gkUrl) + "exams/time");
        connService.putExtra("method", "GET");
        connService.putExtra("action", "GET_TIME");
        getContext().startService(connService);
    }

    /**
     * Single-button dialog used for the too-late and not-yet cases; OK only dismisses.
     */
    private void showAlertDialog(String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
     * Reads attended exams stored as "onlineExamSize1" through "onlineExamSizeN", with N under
     * "onlineExamSize", and removes every list entry whose id matches; the list passed in is
     * changed and returned.
     */
    private ArrayList<String> checkForAttendedExams(ArrayList<String> liveExamsList) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("sylanix", Context.MODE_PRIVATE);
        int liveExamsAttended = sharedPreferences.getInt("onlineExamSize", 0);
        for (int i = 1; i <= liveExamsAttended; i++) {
            String jsonStr = sharedPreferences.getString("onlineExamSize" + String.valueOf(i), "");
            String examId = getExamId(jsonStr);
            for (int j = 0; j < liveExamsList.size(); j++) {
                // An empty id, from a missing or unreadable stored entry, never matches anything.
                if (examId.length() > 0 && examId.equals(getExamId(liveExamsList.get(j)))) {
                    liveExamsList.remove(j);
                }
            }
        }
        return liveExamsList;
    }

    /**
     * Returns "examId" when present; if that key is missing, getString throws and "_id" is tried;
     * if the string is not JSON at all, object stays null and "" is returned.
     */
    private String getExamId(String jsonStr) {
        JSONObject object = null;
        try {
            object = new JSONObject(jsonStr);
            if (object.getString("examId") != null) {
                return object.getString("examId");
            }
        } catch (JSONException e) {
            if (object != null) {
                try {
                    return object.getString("_id");
                } catch (JSONException e2) {
                    // neither id is present, fall back to an empty id
                }
            }
        }
        return "";
    }
}
