/*
 * Lists upcoming live exams from a list of JSON strings. getView parses each item and fills five
 * text views, prefixing counts and times with fixed labels. A null list shows no rows, and getItem
 * and getItemId return null and 0 for every position.
 */
package com.sylanix.apps.tamil.gk.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sylanix.apps.tamil.gk.AppConstants;
import com.sylanix.apps.tamil.gk.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each item is a JSON string with title, subtitle, totalQuestions, duration in minutes and an ISO
 * due_date.
 */
public class ExamLiveListViewAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<String> listItems;
    /**
     * Label prefixes joined to the JSON values, so a totalQuestions of 25 shows as Questions: 25.
     */
    private final String totalQuestions = "Questions: ";
    private final String duration = "Duration: ";
    private final String examDueTime = "Exam Starting Time: ";

    public ExamLiveListViewAdapter(Activity context, ArrayList<String> items) {
        listItems = items;
        inflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        if (listItems != null) {
            return listItems.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The holder made here is replaced by the stored one whenever a recycled view is passed
        // in.
        ViewHolder holder = new ViewHolder();
        if (view == null) {
            view = inflater.inflate(R.layout.layout_exam_live_list_view, parent, false);
            holder.txtTitle = view.findViewById(R.id.txt_listView_exam_live_title);
            holder.txtSubTitle = view.findViewById(R.id.txt_listView_exam_live_sub_title);
            holder.txtTotalQuestions = view.findViewById(R.id.txt_listView_exam_live_total_questions);
            holder.txtExamDuration = view.findViewById(R.id.txt_listView_exam_live_duration);
            holder.txtExamDueTime = view.findViewById(R.id.txt_listView_exam_live_due_time);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        try {
            // A missing key or malformed item throws JSONException and stops filling at that
            // field, so the later views of a recycled row keep their earlier text.
            JSONObject jObject = new JSONObject(listItems.get(position));
            holder.txtTitle.setText(jObject.getString("title"));
            holder.txtSubTitle.setText(jObject.getString("subtitle"));
            holder.txtTotalQuestions.setText(String.format("%s%s", totalQuestions, jObject.getString("totalQuestions")));
            // Duration gets the word minutes appended, so a value of 30 shows as Duration: 30
            // minutes.
            holder.txtExamDuration.setText(String.format("%s%s minutes", duration, jObject.getString("duration")));
            // due_date is passed through AppConstants.convertISOtoLocal before it is shown.
            holder.txtExamDueTime.setText(String.format("%s%s", examDueTime, AppConstants.convertISOtoLocal(jObject.getString("due_date"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Holds the five text views found once per inflated row, so binding skips repeated lookups.
     */
    static class ViewHolder {
        TextView txtTitle;
        TextView txtSubTitle;
        TextView txtTotalQuestions;
        TextView txtExamDuration;
        TextView txtExamDueTime;
    }
}
