/*
 * Fills a certificate layout from intent extras (name, city, percentage, exam title and rank
 * values) in Tamil or English text and stamps it with today's date. The share action draws the
 * content holder into a bitmap, writes it as a PNG in the app cache directory and sends it with an
 * ACTION_SEND intent. Sharing depends on onCreate having stored contentLayout and on that layout
 * having been measured, since its width and height size the bitmap.
 */
package com.sylanix.apps.tamil.gk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LiveCertificateActivity extends AppCompatActivity {

    /**
     * Content holder that becomes the shared image; assigned at the end of onCreate.
     */
    private RelativeLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_live_certificate);

        String name = getIntent().getStringExtra("PERSONE_NAME");
        String city = getIntent().getStringExtra("CITY_NAME");
        String score = getIntent().getStringExtra("PERCENTAGE");
        // Pattern "MMM d, yyyy" gives an abbreviated month, day and year in the default locale;
        // the result is later shown as "<date> - <city>".
        String currentDateAndTime = new SimpleDateFormat("MMM d, yyyy").format(new Date());

        boolean isTamil = getIntent().getBooleanExtra("CERTIFICATE_LANGUAGE", true);

        if (isTamil) {
            ((TextView) findViewById(R.id.txt_certificate_title)).setText(R.string.certificate_title_tamil);
            ((TextView) findViewById(R.id.txt_certificate_description_line1)).setText(getIntent().getStringExtra("examTitle")+"-"+getString(R.string.live_certificate_description_line1_tamil));
            ((TextView) findViewById(R.id.txt_certificate_description_line2)).setText(getString(R.string.live_certificate_description_line2_tamil) + " " + getIntent().getStringExtra("RANKOF") + " " + getString(R.string.live_certificate_description_line3_tamil) + " " + getIntent().getStringExtra("RANK") + " " + getString(R.string.live_certificate_description_line4_tamil));
            ((TextView) findViewById(R.id.txt_certificate_description_line3)).setText(getString(R.string.certificate_description_line3_tamil));
            ((TextView) findViewById(R.id.txt_certificate_sylanix_director)).setText(getString(R.string.certificate_description_sylanix_tamil));
            ((TextView) findViewById(R.id.txt_certificate_date_title)).setText(getString(R.string.certificate_description_date_tamil));
        } else {
            ((TextView) findViewById(R.id.txt_certificate_description_line1)).setText(getIntent().getStringExtra("examTitle")+"-"+getString(R.string.live_certificate_description_line1_english));
            ((TextView) findViewById(R.id.txt_certificate_description_line2)).setText(getString(R.string.live_certificate_description_line2_english) + " " + getIntent().getStringExtra("RANKOF") + " " + getString(R.string.live_certificate_description_line3_english) + " " + getIntent().getStringExtra("RANK") + " " + getString(R.string.live_certificate_description_line4_english));
        }

        ((TextView) findViewById(R.id.txt_certificate_participant_name)).setText(name);

        ((TextView) findViewById(R.id.txt_certificate_score)).setText(score + "%");
        ((TextView) findViewById(R.id.txt_certificate_date_place)).setText(currentDateAndTime + " - " + city);

        contentLayout = findViewById(R.id.layout_content_holder_live);


    }

    /**
     * If the holder has not been laid out yet, its width or height is 0, createBitmap throws, the
     * helpers return null and no share intent is started.
     */
    public void shareCertificate(View view) {
        Bitmap contentBitmap = getBitmapFromView(contentLayout, contentLayout.getWidth(), contentLayout.getHeight());
        Uri imageUri = getImageUri(contentBitmap);
        if (null != imageUri) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(share);
        }

    }

    /**
     * Draws the view onto an ARGB_8888 bitmap of the given size; any exception is printed and null
     * is returned.
     */
    private Bitmap getBitmapFromView(View view, int width, int height) {
        Bitmap returnedBitmap = null;
        try {
            returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            view.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnedBitmap;
    }

    private Uri getImageUri(Bitmap bitmap) {
        Uri uri = null;
        try {
            long time = System.currentTimeMillis();
            // Naming by current milliseconds gives each share its own cache file.
            File imageFile = new File(getCacheDir(), String.valueOf(time) + ".png");
            FileOutputStream stream = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
            imageFile.setReadable(true, false);
            uri = Uri.fromFile(imageFile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                uri = FileProvider.getUriForFile(this, "com.sylanix.apps.tamil.gk.fileprovider", imageFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

}
