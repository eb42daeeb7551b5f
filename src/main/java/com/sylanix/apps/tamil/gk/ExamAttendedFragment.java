/*
 * Lists the attended-exam entries stored in the "sylanix" shared preferences and opens
 * ResultActivity for a tapped row. The list is rebuilt from preferences in onCreateView and again
 * in every onResume, and the same ArrayList instance stays behind the adapter and the click
 * listener throughout. A tap parses the stored JSON string at that position and copies its fields
 * into the result screen's extras.
 */
package com.sylanix.apps.tamil.gk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sylanix.apps.tamil.gk.utils.ExamAttendedListViewAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab listing the exams the user has attended. Each entry is a JSON string read back from the
 * "sylanix" shared preferences.
 */
public class ExamAttendedFragment extends Fragment{
    private ListView listView;
    private final ArrayList<String> attendedExams = new ArrayList<>();
    private ExamAttendedListViewAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_exam_online_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.listView_fragment_exam_details);
        initViews();
        // The adapter is created after initViews, so the first draw already shows the stored
        // entries.
        adapter = new ExamAttendedListViewAdapter(getActivity(), attendedExams);
        listView.setAdapter(adapter);
        adapter.notifyDataSetInvalidated();
        listView.setOnItemClickListener(new ListViewItemClickListener(attendedExams));
        ((ExamDetailActivity) getActivity()).setAttendedFragmentRefreshListener(new ExamDetailActivity.FragmentRefreshListener() {
            @Override
            public void onRefresh(String response, String action) {

            }
        });
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        initViews();
        // initViews has just refilled the list this adapter holds, so a notify is enough to show
        // entries added since the fragment was last visible.
        adapter.notifyDataSetChanged();
    }

    /**
     * Refills attendedExams in place on every call, so the adapter and the click listener see the
     * new entries, with live entries first and online entries after. A count of 0, the default,
     * gives an empty list. A missing entry is added as "".
     */
    private void initViews(){
        SharedPreferences gkSharedPreferences = getContext().getSharedPreferences("sylanix", Context.MODE_PRIVATE);
        // The keys are read crosswise. The count under "onlineExamSize" drives the first loop over
        // "onlineExamSize1" to "onlineExamSizeN", and the count under "liveExams" drives the
        // second loop over "onlineExam1" to "onlineExamN".
        int onlineExamsAttended = gkSharedPreferences.getInt("liveExams", 0);
        int liveExamsAttended = gkSharedPreferences.getInt("onlineExamSize", 0);

        // Clearing first stops repeated calls from piling up duplicates. For example, with
        // "onlineExamSize" at 2 and "liveExams" at 1, the list holds 3 entries after every call,
        // not 6 after a second resume.
        attendedExams.clear();
        for(int i=1; i<=liveExamsAttended; i++){
            attendedExams.add(gkSharedPreferences.getString("onlineExamSize"+String.valueOf(i), ""));
        }
        for(int i=1; i<=onlineExamsAttended; i++){
            attendedExams.add(gkSharedPreferences.getString("onlineExam"+String.valueOf(i), ""));
        }
    }

    private class ListViewItemClickListener implements AdapterView.OnItemClickListener {
        private final ArrayList<String> examAttendedArray;

        public ListViewItemClickListener(ArrayList<String> examAttendedArray) {
            this.examAttendedArray = examAttendedArray;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            try {
                // A row stored as "" or lacking any required key throws JSONException here or
                // below. The exception is caught and only printed, so nothing starts for that row,
                // and startActivity is reached only once every extra is set.
                JSONObject exam = new JSONObject(examAttendedArray.get(position));
                Intent resultIntent = new Intent(getActivity(), ResultActivity.class);
                // The extra copies the stored boolean, and a missing "isLive" key throws before
                // any extra is added.
                if (exam.getBoolean("isLive")) {
                    resultIntent.putExtra("isLive", true);
                } else {
                    resultIntent.putExtra("isLive", false);
                }
                resultIntent.putExtra("examTitle", exam.getString("examTitle"));
                resultIntent.putExtra("examSubTitle", exam.getString("examSubTitle"));
                resultIntent.putExtra("examFinishedTime", exam.getLong("examFinishedTime"));
                resultIntent.putExtra("totalScore", exam.getInt("totalScore"));
                resultIntent.putExtra("userScore", exam.getInt("userScore"));
                // The percentage is stored as a string and converted with Float.valueOf, so the
                // extra is passed as a float.
                resultIntent.putExtra("userScorePercentage", Float.valueOf(exam.getString("userScorePercentage")));
                resultIntent.putExtra("examId", exam.getString("examId"));
                // Every row opened from this list sends true here.
                resultIntent.putExtra("isHideReview", true);
                startActivity(resultIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
