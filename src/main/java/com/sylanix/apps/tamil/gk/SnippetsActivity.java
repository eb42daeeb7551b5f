/*
 * Shows the snippets of one asset file, chosen by the launching intent, as a list whose text size
 * the user can step up or down, and shares a snippet when its row is tapped. onCreate derives the
 * file name from the POSITION extra and starts FetchDataTask, which reads every even line into
 * snippetList in the background. onPostExecute builds the adapter only when the read succeeded.
 * The font-size step is kept in shared preferences under fontSizeIndex and is read by initSnippets
 * each time the adapter is rebuilt.
 */
package com.sylanix.apps.tamil.gk;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sylanix.apps.tamil.gk.utils.CommonUtils;
import com.sylanix.apps.tamil.gk.utils.SnippetsListViewAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SnippetsActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener {
	
	private String fileName;
	private GKApplication application;
	/**
	 * Filled by FetchDataTask; a list index equals the ListView position, which onItemClick uses
	 * to pick the snippet to share.
	 */
	private ArrayList<String> snippetList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_snippets);
		
		this.application = (GKApplication) getApplication();
		
		Intent fromLaucher = getIntent();
		int position = fromLaucher.getIntExtra("POSITION", -1);
		
		this.snippetList = new ArrayList<String>();
		
		// POSITION is zero-based while files are numbered from 1, so POSITION 0 opens
		// snippets/data1.txt; a missing extra gives -1 and therefore data0.txt.
		fileName = "snippets/data" + String.valueOf(position+1) + ".txt";
		
		if(this.application.adsRemoved == false) {
			initializeAds();
		}
		
		TextView titleText = (TextView) findViewById(R.id.txt_snippet_title);
		titleText.setText(fromLaucher.getStringExtra("TITLE"));
		
		// The list is filled only after this task finishes; until then the ListView has no
		// adapter.
		new FetchDataTask().execute();
	}
	
	private class FetchDataTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			InputStream inputStream = null;
			BufferedReader bufferedReader = null;

			try {

				inputStream = getAssets().open(fileName);
				bufferedReader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"));

				String contentLine = null;
				int lineNumer = 0;

				// Snippets are on the even lines
				while ((contentLine = bufferedReader.readLine()) != null) {

					if (lineNumer % 2 == 0) {
						snippetList.add(contentLine);
					}

					lineNumer++;
				}

				// Success is returned only after the whole file is read; any exception falls
				// through to return false, and the list is then not shown.
				return true;

			} catch (Exception e) {
				Log.e("GK in Tamil", "Exception While Reading Content", e);
			} finally {
				try {
					if (bufferedReader != null) {
						bufferedReader.close();
					}

					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception e) {

				}
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result == true) {
				initSnippets();
			}
		}
	}
	
	private void initSnippets() {

		// list view initialization
		ListView snippetsListView = (ListView) findViewById(R.id.listView_snippets);
		
		SharedPreferences preferences = getSharedPreferences("sylanix", MODE_PRIVATE);
		// The index runs from 0 to 4, with 2 as the default middle size.
		int index = preferences.getInt("fontSizeIndex", 2);
		
		TextView titleText = (TextView) findViewById(R.id.txt_snippet_title);
		// Each step adds 2 sp to the title's size converted from pixels to sp, so index 0 gives
		// the title size minus 4 sp and index 4 gives it plus 4 sp.
		float size = CommonUtils.pixelsToSp(this, titleText.getTextSize()) + (index - 2) * 2;
		
		SnippetsListViewAdapter snippetsListViewAdapter = new SnippetsListViewAdapter(
				SnippetsActivity.this, snippetList, size);
		
		snippetsListView.setAdapter(snippetsListViewAdapter);
		snippetsListView.setOnItemClickListener(SnippetsActivity.this);
	}
	
	/**
	 * The increase button moves the stored index up by one, and any other caller moves it down by
	 * one.
	 */
	public void changeFontSize(View view) {
		
		SharedPreferences preferences = getSharedPreferences("sylanix", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		int index;
		
		if (view.getId() == R.id.btn_snippet_font_increase)
			index = preferences.getInt("fontSizeIndex", 2)+1;
		else 
			index = preferences.getInt("fontSizeIndex", 2)-1;
		
		// Steps outside 0 to 4 are dropped without saving; a kept step rebuilds the adapter so the
		// new size shows at once.
		if(index > -1 && index < 5) {
			editor.putInt("fontSizeIndex", index);
			editor.commit();
			
			initSnippets();
		}
	}
	
	private void initializeAds() {

		LinearLayout adBannerLayout = (LinearLayout) findViewById(R.id.ad_banner_snippets);
		AdView adView = new AdView(this);
		// Ad Size
		adView.setAdSize(getAdSize());
		// Ad ID
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.loadAd(new AdRequest.Builder().build());
		adBannerLayout.addView(adView);
	}

	private AdSize getAdSize() {

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Gives the screen width in dp for the adaptive banner; for example, 1440 pixels at
		// density 3.5 gives 411 dp.
		int adWidth = (int) (widthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
				adWidth);
	}

	/**
	 * Only shows a hint dialog; the sharing itself happens in onItemClick.
	 */
	public void shareSnippet(View view) {

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Share...");
		alertDialogBuilder.setMessage("Tap on the snippets to share...");
		
		final AlertDialog alertDialog = alertDialogBuilder.create();
		
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				alertDialog.dismiss();
			}
		});
		
		alertDialogBuilder.show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Intent shareSnippet = new Intent();
		shareSnippet.setAction(Intent.ACTION_SEND);
		shareSnippet.putExtra(Intent.EXTRA_TEXT, 
				getIntent().getStringExtra("TITLE") + ":\n\n" +  this.snippetList.get(position));
		shareSnippet.setType("text/plain");
		startActivity(shareSnippet);
	}
}
