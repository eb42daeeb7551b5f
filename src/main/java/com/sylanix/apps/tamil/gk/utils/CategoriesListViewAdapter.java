/*
 * Lists categories with a title, a subtitle and an icon loaded from the app's assets. getView
 * builds the asset file name from the row position, and setImage decodes it in two passes. The
 * first pass reads only the image size, and the second decodes a downsampled bitmap whose factor
 * calculateInSampleSize picks so the icon stays near 100 pixels. The title and subtitle arrays are
 * indexed by the same position, so both must be at least as long as the list.
 */
package com.sylanix.apps.tamil.gk.utils;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylanix.apps.tamil.gk.R;

import java.io.IOException;
import java.io.InputStream;

public class CategoriesListViewAdapter extends ArrayAdapter<String>{

    private final String[] listTitle;
    private final String[] listSubTitle;
    private final LayoutInflater inflater;
    private final String imagePath = "category_images/category_image";
    /**
     * Icon numbers used when imagekey is -1, indexed by row position: row 0 loads
     * category_image17.png and row 1 loads category_image1.png.
     */
    private final String[] snippetsImagePath = {"17","1","12","10","3","9","9","8","11","18"};
    private final int imagekey;

    public CategoriesListViewAdapter(Activity context, String[] listTitle, String[] listSubTitle, int imagekey) {
        super(context, R.layout.layout_category_list_view, listTitle);
        this.listTitle = listTitle;
        this.listSubTitle = listSubTitle;
        this.inflater = context.getLayoutInflater();
        this.imagekey = imagekey;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row reuses the holder stored in its tag, so the fresh holder made here is
        // only kept when a new row is inflated.
        ViewHolder holder = new ViewHolder();
        if (view == null) {
            view = inflater.inflate(R.layout.layout_category_list_view, parent, false);
            holder.imageTitle = view.findViewById(R.id.img_listView_title);
            holder.txtTitle = view.findViewById(R.id.txt_listView_title);
            holder.txtSubTitle = view.findViewById(R.id.txt_listView_sub_title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // With any other imagekey the icons are consecutive: imagekey 5 at position 2 loads
        // category_images/category_image7.png.
        if (imagekey == -1){
            setImage(imagePath +snippetsImagePath[position]+".png", holder.imageTitle);
        } else {
            setImage(imagePath +String.valueOf(imagekey+position)+".png", holder.imageTitle);
        }
        holder.txtTitle.setText(listTitle[position]);
        holder.txtSubTitle.setText(listSubTitle[position]);
        return view;
    }

    private void setImage(String file, ImageView imageView){
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // First pass reads only the image bounds; the stream is then reopened for the real decode
            InputStream inputStream = getContext().getAssets().open(file);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            inputStream = getContext().getAssets().open(file);

            // This must be computed between the two passes, after outHeight and outWidth are
            // filled and before inJustDecodeBounds is cleared.
            options.inSampleSize = calculateInSampleSize(options);
            options.inJustDecodeBounds = false;

            imageView.setImageBitmap(BitmapFactory.decodeStream(inputStream, null, options));
            inputStream.close();
        } catch (IOException ex) {
            Log.e("File Not Found...", String.valueOf(ex));
        }
    }

    static class ViewHolder {
        ImageView imageTitle;
        TextView txtTitle;
        TextView txtSubTitle;
    }
    private static int calculateInSampleSize(BitmapFactory.Options options) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: an 800 by 600 image halves to 400 by 300, and the loop grows the factor to 2
        // and then 4. It stops because 400/4 is not above 100, and the decode gives 200 by 150.
        // Images of at most 100 pixels on both sides keep factor 1.
        if (height > 100 || width > 100) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > 100
                    && (halfWidth / inSampleSize) > 100) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
