/*
 * Lists online (non-live) exams supplied by ExamDetailActivity and opens ExamActivity for the
 * tapped one. Each refresh rereads the activity's static online list, logs every entry, drops
 * exams recorded as attended in shared preferences, and rebinds the ListView. The click listener
 * keeps the filtered list it was built with, so row positions map to the right exam. onResume
 * repeats the binding with the last list received.
 */
package com.sylanix.apps.tamil.gk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sylanix.apps.tamil.gk.utils.ExamOnlineListViewAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamOnlineFragment extends Fragment {

    private ListView listView;
    private View fragmentLayout;
    private ArrayList<String> examOnlineArray;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        fragmentLayout = inflater.inflate(R.layout.layout_exam_online_fragment, container, false);

        listView = fragmentLayout.findViewById(R.id.listView_fragment_exam_details);
        ((ExamDetailActivity) getActivity()).setOnlineFragmentRefreshListener(new ExamDetailActivity.FragmentRefreshListener() {
            @Override
            public void onRefresh(String responseString, String action) {
                // Copies the activity's static list reference; it is filtered in place below, so
                // the activity's list shrinks as well.
                examOnlineArray = ExamDetailActivity.examOnlineArray;
                if (examOnlineArray != null) {
                    for(int i=0;i<examOnlineArray.size();i++) {
                        // Each raw exam JSON string is written to the error log under the
                        // "WHILOGS" tag.
                        Log.e("WHILOGS", examOnlineArray.get(i));
                    }
                    setOnlineExams(examOnlineArray);
                }
            }
        });

        return fragmentLayout;
    }

    private void setOnlineExams(ArrayList<String> examOnlineArray){
        // Filtering runs before the null check, so a null list must never be passed in; both
        // callers guard against null.
        ArrayList<String> examList = checkForAttendedExams(examOnlineArray);
        if (examList != null){
            if (examList.size() > 0) {
                ExamOnlineListViewAdapter examOnlineListViewAdapter = new ExamOnlineListViewAdapter(getActivity(), examList);
                listView.setAdapter(examOnlineListViewAdapter);
                examOnlineListViewAdapter.notifyDataSetInvalidated();
                // The listener is given the same filtered list the adapter shows, so position
                // indexes the exam that was tapped.
                listView.setOnItemClickListener(new ListViewItemClickListener(examList));
            } else {
                // Rows of an earlier list must not stay beside the no-exams text.
                listView.setAdapter(null);
                fragmentLayout.findViewById(R.id.txt_fragment_online_no_exams).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(examOnlineArray!=null){
            setOnlineExams(examOnlineArray);
        }
    }

    private class ListViewItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * Snapshot of the list shown when this listener was created; a later rebind installs a new
         * listener with the new list.
         */
        private final ArrayList<String> examOnlineArray;

        public ListViewItemClickListener(ArrayList<String> examOnlineArray) {
            this.examOnlineArray = examOnlineArray;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                JSONObject object = new JSONObject(examOnlineArray.get(position));
                Intent examIntent = new Intent(getActivity(), ExamActivity.class);
                examIntent.putExtra("duration", object.getInt("duration"));
                // Starts a non-live exam; unlike the live fragment, no isPostScore extra is sent.
                examIntent.putExtra("isLive", false);
                examIntent.putExtra("examId", object.getString("_id"));
                examIntent.putExtra("examTitle", object.getString("title"));
                examIntent.putExtra("examSubTitle", object.getString("subtitle"));
                startActivity(examIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attended exams are stored as "onlineExam1" through "onlineExamN", with N read from
     * "liveExams"; every matching entry is removed from the passed list, which is then returned.
     */
    private ArrayList<String> checkForAttendedExams(ArrayList<String> onlineExamList) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("sylanix", Context.MODE_PRIVATE);
        int onlineExamsAttended = sharedPreferences.getInt("liveExams", 0);
        for (int i = 1; i <= onlineExamsAttended; i++) {
            String jsonStr = sharedPreferences.getString("onlineExam" + String.valueOf(i), "");
            String examId = getExamId(jsonStr);
            for (int j = 0; j < onlineExamList.size(); j++) {
                // A stored entry that yields an empty id is skipped, so it cannot match list items
                // that also lack ids.
                if (examId.length() > 0 && examId.equals(getExamId(onlineExamList.get(j)))) {
                    onlineExamList.remove(j);
                }
            }
        }
        return onlineExamList;
    }

    /**
     * Returns "examId", falls back to "_id" when examId is missing (getString throws), and returns
     * "" when the string is not valid JSON.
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
                    e2.printStackTrace();
                }
            }
        }
        return "";
    }
}
