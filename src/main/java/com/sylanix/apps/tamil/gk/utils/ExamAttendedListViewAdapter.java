/*
 * Lists attended exams from a list of JSON strings, showing each item's examTitle and
 * examSubTitle. A null list shows no rows, and getItem and getItemId return null and 0 for every
 * position.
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

public class ExamAttendedListViewAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<String> listItems;

    public ExamAttendedListViewAdapter(Activity context, ArrayList<String> items) {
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
        ViewHolder holder = new ViewHolder();
        // Rows are recycled: a new row stores its views in a holder tag, and a reused row takes
        // the holder back from that tag.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_exam_attended_list_view, parent, false);
            holder.txtTitle = view.findViewById(R.id.txt_listView_exam_attended_title);
            holder.txtSubTitle = view.findViewById(R.id.txt_listView_exam_attended_sub_title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // An item that is not valid JSON or lacks either key is only logged, so a reused row keeps
        // showing its earlier text.
        try {
            JSONObject jObject = new JSONObject(listItems.get(position));
            holder.txtTitle.setText(jObject.getString("examTitle"));
            holder.txtSubTitle.setText(jObject.getString("examSubTitle"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    static class ViewHolder {
        TextView txtTitle;
        TextView txtSubTitle;
    }
}
