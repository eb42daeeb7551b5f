/*
 * Binds a list of TopScorers records to rows that show a name, location and score. getCount,
 * getItem and getItemId read the list directly, with the position doubling as the item id. getView
 * inflates the rank row layout, or reuses the holder stored in a recycled row's tag. The list must
 * not be null, since getCount calls size on it.
 */
package com.sylanix.apps.tamil.gk.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sylanix.apps.tamil.gk.R;
import com.sylanix.apps.tamil.gk.data.TopScorers;

import java.util.List;

public class TopScoresAdapter extends BaseAdapter {
    private List<TopScorers> topScorersList;
    private LayoutInflater inflater;

    public TopScoresAdapter(Activity context, List<TopScorers> topScorersList) {
        this.topScorersList = topScorersList;
        this.inflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return this.topScorersList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.topScorersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so an id changes whenever items are inserted or removed before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        // The record is fetched before the branch, so new and recycled rows are both filled from
        // the same entry.
        TopScorers scorers = topScorersList.get(position);
        if (view == null) {
            view = inflater.inflate(R.layout.layout_show_rank_users, parent, false);
            holder.topScorerName = view.findViewById(R.id.topScorerName);
            holder.topScorerLocation = view.findViewById(R.id.topScorerLocation);
            holder.topScorerScore = view.findViewById(R.id.topScorerScore);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // All three fields are set on every call, so a recycled row never keeps the previous
        // scorer's values.
        holder.topScorerLocation.setText(scorers.topScorerLocation);
        holder.topScorerName.setText(scorers.topScorerName);
        holder.topScorerScore.setText(scorers.topScorerScore);
        return view;
    }

    static class ViewHolder {
        TextView topScorerLocation;
        TextView topScorerName;
        TextView topScorerScore;
    }
}
