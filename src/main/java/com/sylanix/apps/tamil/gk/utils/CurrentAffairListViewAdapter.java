/*
 * Shows stored current-affairs rows from a cursor, each with title, text, local time and a
 * remotely loaded image. A row is marked as seen the first time it is bound. The constructor sets
 * up the shared ImageLoader singleton and display options that fall back to the launcher icon for
 * failed or empty image URLs.
 */
package com.sylanix.apps.tamil.gk.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sylanix.apps.tamil.gk.AppConstants;
import com.sylanix.apps.tamil.gk.R;

public class CurrentAffairListViewAdapter extends CursorAdapter {

    private final LayoutInflater inflater;
    private CurrentAffairsDatabaseUtil databaseUtil;
    private DisplayImageOptions displayImageOptions;

    public CurrentAffairListViewAdapter(Activity context, Cursor cursor){
        super(context,cursor);
        inflater = context.getLayoutInflater();
        databaseUtil = new CurrentAffairsDatabaseUtil(context);
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context).build();
        ImageLoader.getInstance().init(configuration);
        displayImageOptions = new DisplayImageOptions.Builder().showImageOnFail(R.mipmap.ic_launcher).showImageForEmptyUri(R.mipmap.ic_launcher).cacheOnDisk(true).build();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.layout_current_affairs_list_view, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView txtTitle = view.findViewById(R.id.txt_listView_news_title);
        TextView txtSubTitle = view.findViewById(R.id.txt_listView_news_sub_title);
        TextView txtTime = view.findViewById(R.id.txt_listView_news_time);
        ImageView newsImage = view.findViewById(R.id.img_listView_news);

        // Column indexes follow the table's create order: 1 is the title, 2 the text, 4 the image
        // URL and 6 the ISO time, matching a select * cursor.
        txtTitle.setText(cursor.getString(1));
        txtSubTitle.setText(cursor.getString(2));
        txtTime.setText(AppConstants.convertISOtoLocal(cursor.getString(6)));
        ImageLoader.getInstance().displayImage(cursor.getString(4),newsImage,displayImageOptions);
        // Transition names exist only from Android 5.0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            newsImage.setTransitionName("NEWS_IMAGE");
        }
        // Column 3 is the seen flag. An unseen row is written back with every value unchanged
        // except seen set to true, and the database is opened and closed around that single
        // update.
        if (cursor.getInt(3) == 0){
            databaseUtil.open();
            databaseUtil.update(cursor.getLong(0),cursor.getString(1),cursor.getString(2),true,cursor.getString(4),cursor.getString(5),cursor.getString(6));
            databaseUtil.close();
        }
    }
}
