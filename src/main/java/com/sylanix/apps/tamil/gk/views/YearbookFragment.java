/*
 * Shows a list of year events in a ListView and opens YearBookDetailActivity for a tapped row,
 * passing the event's fields as Intent extras. setEvents must run before the view is created,
 * because the adapter reads the events list directly for both the count and the rows. The adapter
 * extends ArrayAdapter<String> but holds no items of its own. Rows recycle inflated views through
 * a ViewHolder stored as the row's tag.
 */
package com.sylanix.apps.tamil.gk.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sylanix.apps.tamil.gk.R;
import com.sylanix.apps.tamil.gk.YearBookDetailActivity;
import com.sylanix.apps.tamil.gk.data.YearData;

import java.util.List;

public class YearbookFragment extends Fragment {

    /**
     * Held by reference, not copied. If it is null when the list view asks for its count, getCount
     * throws.
     */
    private List<YearData> events;

    public void setEvents(List<YearData> events) {
        this.events = events;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_yearbook_category, container, false);

        ListView listView = (ListView) view.findViewById(R.id.lst_view_categ);
        listView.setAdapter( new EventPreviewAdapter() );
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position indexes straight into events, because adapter rows map
                // one-to-one onto that list.
                eventClicked(i);
            }
        });

        return view;
    }

    private void eventClicked(int position) {
        YearData event = events.get(position);
        Intent intent = new Intent(getContext(), YearBookDetailActivity.class );
        // Each field goes in as its own extra under a fixed string key, rather than passing the
        // YearData object.
        intent.putExtra("KEY", event.key);
        intent.putExtra("DATE", event.date);
        intent.putExtra("MONTH", event.month);
        intent.putExtra("TITLE", event.title);
        intent.putExtra("DESC", event.description);
        startActivity( intent );
    }

    private class EventPreviewAdapter extends ArrayAdapter<String> {

        public EventPreviewAdapter() {
            // Only the context and row layout go to the superclass. Its own item list stays empty,
            // which is why getCount and getView are overridden.
            super(YearbookFragment.this.getContext(), R.layout.view_yearbook_list_fragment);
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            YearData data = events.get(position);
            // A null view means there is no recycled row to reuse: inflate one and cache its four
            // TextViews in a ViewHolder. Recycled rows reuse the tag and skip the findViewById
            // lookups.
            if(view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.view_yearbook_list_fragment, parent, false);
                holder.ybDateView = view.findViewById(R.id.txt_yb_date);
                holder.ybMonthView = view.findViewById(R.id.txt_yb_month);
                holder.ybTitleView = view.findViewById(R.id.txt_yb_title);
                holder.ybDescView = view.findViewById(R.id.txt_yb_desc);
                view.setTag( holder );
            }
            else
                holder = (ViewHolder) view.getTag();

            // The date goes through String.valueOf, so setText always receives text.
            holder.ybDateView.setText( String.valueOf( data.date ) );
            holder.ybMonthView.setText( data.month );
            holder.ybTitleView.setText( data.title );
            holder.ybDescView.setText( data.description );
            return view;
        }
    }

    /**
     * Caches one row's four TextViews so that getView does not look them up again.
     */
    private class ViewHolder {
        TextView ybDateView;
        TextView ybMonthView;
        TextView ybTitleView;
        TextView ybDescView;
    }
}
