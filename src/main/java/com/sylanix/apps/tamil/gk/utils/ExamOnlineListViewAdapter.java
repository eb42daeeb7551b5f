/*
 * Renders a list of exam entries, each held as a JSON string, into rows of the exam list layout.
 * getCount reports the list size, or zero when the list is null. getView parses the string at the
 * position and fills four text views, reusing the holder stored in a recycled row's tag. getItem
 * and getItemId return fixed values, so callers get no item object or distinct id from this
 * adapter.
 */
package com.sylanix.apps.tamil.gk.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sylanix.apps.tamil.gk.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamOnlineListViewAdapter extends BaseAdapter {
    /**
     * Label placed before the server's question count, so a value of 25 shows as "Questions: 25".
     */
    private final String totalQuestions = "Questions: ";
    private final String duration = "Duration: ";
    private final ArrayList<String> listItems;
    private final LayoutInflater inflater;

    public ExamOnlineListViewAdapter(Activity context, ArrayList<String> list) {
        this.listItems = list;
        inflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        if (listItems != null)
            return listItems.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // A fresh holder is built on every call, but for a recycled row it is replaced by the one
        // saved in the view's tag.
        ViewHolder holder = new ViewHolder();
        if (view == null) {
            view = inflater.inflate(R.layout.layout_exam_list_view, parent, false);
            holder.txtTitle = view.findViewById(R.id.txt_listView_exam_title);
            holder.txtSubTitle = view.findViewById(R.id.txt_listView_exam_sub_title);
            holder.txtTotalQuestions = view.findViewById(R.id.txt_listView_exam_total_questions);
            holder.txtExamTime = view.findViewById(R.id.txt_listView_exam_time);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        try {
            // A malformed string or a missing key throws JSONException, which is caught below. The
            // row then keeps whatever text its views already held, which for a recycled row is
            // another entry's text.
            JSONObject object = new JSONObject(listItems.get(position));
            holder.txtTitle.setText(object.getString("title"));
            holder.txtSubTitle.setText(object.getString("subtitle"));
            holder.txtTotalQuestions.setText(String.format("%s%s", totalQuestions, object.getString("totalQuestions")));
            // A duration of "30" shows as "Duration: 30 minutes".
            holder.txtExamTime.setText(String.format("%s%s minutes", duration, object.getString("duration")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    static class ViewHolder {
        TextView txtTitle;
        TextView txtSubTitle;
        TextView txtTotalQuestions;
        TextView txtExamTime;
    }
}
