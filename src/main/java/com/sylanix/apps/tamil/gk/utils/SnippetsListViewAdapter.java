/*
 * Shows a list of strings as rows of the snippets layout, using a text size in sp that is passed
 * at construction. The same list is also handed to ArrayAdapter, which supplies the count and
 * items. getView inflates a row only when none is recycled, and it keeps the title view in the
 * row's tag for reuse.
 */
package com.sylanix.apps.tamil.gk.utils;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sylanix.apps.tamil.gk.R;

import java.util.ArrayList;

public class SnippetsListViewAdapter extends ArrayAdapter<String> {
    private final ArrayList<String> listTitle;
    private final LayoutInflater inflater;
    private final float textSize;

    public SnippetsListViewAdapter(Activity context, ArrayList<String> list, float textSize) {
        super(context, R.layout.layout_snippets_list_view, list);
        this.listTitle = list;
        this.inflater = context.getLayoutInflater();
        this.textSize = textSize;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (view == null) {
            view = inflater.inflate(R.layout.layout_snippets_list_view, parent, false);
            holder.txtTitle = view.findViewById(R.id.txt_snippets_listView_title);
            // The size is applied only when a row is inflated. Recycled rows already carry it
            // because the size is fixed for the adapter's lifetime.
            holder.txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The title is set on every call, so a recycled row shows the title for its new position
        // instead of the old one.
        holder.txtTitle.setText(listTitle.get(position));
        return view;

    }

    static class ViewHolder {
        TextView txtTitle;
    }
}
