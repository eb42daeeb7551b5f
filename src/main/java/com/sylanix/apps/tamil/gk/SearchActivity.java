/*
 * Searches the app's bundled asset text files for the typed text and shows matching questions and
 * snippets as tappable rows. A search button tap or the keyboard's search action calls onClick,
 * which checks the text length, resets the three result lists and shows the progress dialog.
 * onPrepareDialog then starts SearchDataTask, which scans twenty question files and ten snippet
 * files in the background. onPostExecute dismisses the dialog and either inflates result rows or
 * shows a not-found alert. The lists stay in fields after the search, so row click listeners read
 * them later: a question row opens StudyActivity at the matched question, and a snippet row shares
 * its text.
 */
package com.sylanix.apps.tamil.gk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity implements View.OnClickListener {
	
	private static final int PROGRESS_DIALOG = 0;
	private static final String SUCCESS = "SUCCESS";
	private static final String FAIL = "FAIL";
	
	private GKApplication application;
	private LayoutInflater layoutInflator;
	private LinearLayout searchResultContainer;
 	private ProgressDialog progressDialog;
	private String searchString;
	/**
	 * Index 0 holds the section header; each later entry is a matched question line and its
	 * searched line joined by a newline.
	 */
	private List<String> questionListSearchResults;
	/**
	 * One entry per matched question, made of the file name and the one-based question number
	 * joined by "~~~~". It has no header, so entry k belongs to question result k+1.
	 */
	private List<String> positionListSearchResults;
	/**
	 * Index 0 holds the section header; each later entry is a matched snippet line.
	 */
	private List<String> snippetListSearchResults;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search);
		
		this.application = (GKApplication) getApplication();
		
		// No banner view is added when the application flags ads as removed.
		if(application.adsRemoved == false) {
			initializeAds();
		}
		
		findViewById(R.id.btn_search).setOnClickListener(this);
		this.searchResultContainer = (LinearLayout) findViewById(R.id.layout_search_result_container);
		this.layoutInflator = LayoutInflater.from(this);
		
		final EditText searchText = (EditText) findViewById(R.id.txt_search_text);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		           
		        	// onClick ignores its view argument and reads the text field itself, so
		        	// passing the EditText starts the same search as the button.
		        	onClick(searchText);
		            return true;
		        }
		        
		        return false;
		    }
		});
	}

	private void initializeAds() {

		LinearLayout adBannerLayout = (LinearLayout) findViewById(R.id.ad_banner_search);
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

		// Converts the screen width from pixels to dp, which the adaptive banner size expects; for
		// example, 1080 pixels at density 2.75 gives 392 dp after truncation.
		int adWidth = (int) (widthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
				adWidth);
	}
	
	/**
	 * Builds the spinner dialog the first time PROGRESS_DIALOG is shown; the activity keeps that
	 * managed dialog, so later searches reuse the same instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case PROGRESS_DIALOG:

			this.progressDialog = new ProgressDialog(SearchActivity.this);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setMessage("Loading data, please wait...");
			return this.progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Runs before every showing of the managed dialog, including reuse, so each search starts a
	 * new SearchDataTask here rather than in onClick.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
			case PROGRESS_DIALOG:
				this.progressDialog.setProgress(0);
				new SearchDataTask().execute();
		}
	}

	@Override
	public void onClick(View v) {

		this.searchString = ((EditText)findViewById(R.id.txt_search_text)).getText().toString();
		
		// Requires a string length of at least two before searching; shorter text gets an alert,
		// and the result lists keep their previous contents.
		if(this.searchString.length() >= 2) {
			
			// Fresh lists are made for each search because the task only appends; reused lists
			// would mix in the previous search's matches.
			this.questionListSearchResults = new ArrayList<String>();
			this.positionListSearchResults = new ArrayList<String>();
			this.snippetListSearchResults = new ArrayList<String>();
			
			showDialog(PROGRESS_DIALOG);
		}
		else {
			// Search text is too short
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage("Please Search With Words Having Atleast 2 Tamil characters...");
			alertDialogBuilder.setTitle("Search!");
			alertDialogBuilder.setPositiveButton("Ok", null);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
	
	private class SearchDataTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Question files are read as data/data1.txt to data/data20.txt, and snippet files as
		 * snippets/data1.txt to snippets/data10.txt.
		 */
		private final String filePathQuestionType = "data/";
		private final String filePathSnippetType = "snippets/";
		private final int fileCountQuestionType = 20;
		private final int fileCountSnippetType = 10;
		
		@Override
		protected String doInBackground(String... params) {
		
			searchQuestions();
			
			// Index 0 always holds the header added in searchQuestions, so a size above 1 means at
			// least one question or snippet matched.
			if (questionListSearchResults.size() > 1 || snippetListSearchResults.size() > 1){
				return SUCCESS;
			} else {
				return FAIL;
			}
		}
		
		/**
		 * Each header is added before its scan so that index 0 of both lists is the section title,
		 * which the size checks and searchResultHandler rely on.
		 */
		private void searchQuestions() {
			
			SearchActivity.this.questionListSearchResults.
				add(getString(R.string.questions));
			
			searchQuestionFiles(filePathQuestionType, fileCountQuestionType);
			
			SearchActivity.this.snippetListSearchResults.
				add(getString(R.string.snippets));
			
			searchSnippetFiles(filePathSnippetType, fileCountSnippetType);
		}
		
		private void searchQuestionFiles(String filePath, int fileCount) {
			
			InputStream inputStream = null;
		    BufferedReader bufferedReader = null;
		    
		    try {
		    	
		        // An exception in any file, such as a missing asset, leaves the loop, so later
		        // files are not searched, but matches already found stay in the lists.
		        for(int fileNumber=1; fileNumber<=fileCount; fileNumber++) {
		        	
		        	String qnAnsFileName = filePath + "data" + String.valueOf(fileNumber) +  ".txt";
		       
		        	// Each file's reader, and with it its stream, is closed once the file is read;
		        	// finally also closes the pair left open when reading stops early.
		        	inputStream = getAssets().open(qnAnsFileName);
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
					
					String contentLine = null;
					int lineNumer = 0;
					String question = "";
					int questionNumber = 0;
					
					// Each question takes 8 lines: the first is the question, the seventh is searched
					while ((contentLine = bufferedReader.readLine()) != null) {
						
						if(lineNumer % 8 == 0) {
							
							questionNumber++;
							question = contentLine;
							
						}
						else if(lineNumer % 8 == 6) {
							
							// This is a plain, case-sensitive substring match, with no trimming of
							// the search text.
							if(contentLine.contains(searchString)) {
								
								questionListSearchResults.add(question + "\n" + contentLine);
								// The question number is stored one-based; searchResultOnClick
								// splits on the separator and subtracts one before passing it on.
								positionListSearchResults.add(qnAnsFileName + "~~~~"
										+ String.valueOf(questionNumber));
							}
						}
						
						lineNumer++;
					}
					bufferedReader.close();
		        }
		    }
		    catch (Exception e) {
	            Log.e("GK LOG", "Exception While Reading Content...", e);
	        }
	        finally {
	            try {
					if (bufferedReader != null) {
						bufferedReader.close();
					}
					
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception e) {
					// Suppress this Exception
				}
	        }
		}
		
		/**
		 * Runs the same scan as searchQuestionFiles, but with two-line records and no position
		 * list, since a snippet row is shared rather than opened.
		 */
		private void searchSnippetFiles(String filePath, int fileCount) {
			
			InputStream inputStream = null;
		    BufferedReader bufferedReader = null;
		    
		    try {
		    	
		        for(int fileNumber=1; fileNumber<=fileCount; fileNumber++) {
		        	
		        	String qnAnsFileName = filePath + "data" + String.valueOf(fileNumber) +  ".txt";
		       
		        	inputStream = getAssets().open(qnAnsFileName);
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
					
					String contentLine = null;
					int lineNumer = 0;
					
					// Snippets are on the even lines
					while ((contentLine = bufferedReader.readLine()) != null) {
						
						if(lineNumer % 2 == 0) {
							
							if(contentLine.contains(searchString)) {
								
								snippetListSearchResults.add(contentLine);
							}
						}
						
						lineNumer++;
					}
					bufferedReader.close();
		        }
		    }
		    catch (Exception e) {
	            Log.e("GK LOG", "Exception While Reading Content...", e);
	        }
	        finally {
	            try {
					if (bufferedReader != null) {
						bufferedReader.close();
					}
					
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception e) {
					// Suppress this Exception
				}
	        }
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			// Clears rows from any earlier search before new ones are added.
			searchResultContainer.removeAllViews();
			
			try {
				// Any exception from dismissing the dialog is ignored, so the results are still
				// shown.
				dismissDialog(PROGRESS_DIALOG);
			} catch(Exception e) { }
			
			if(result.equals(SUCCESS)) {
				
				// Hides the soft keyboard only when some view holds focus, so it does not cover
				// the results.
				View view = SearchActivity.this.getCurrentFocus();
				
				if (view != null) {
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(
						Activity.INPUT_METHOD_SERVICE);
					
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			
				// Each section is drawn only if it has a match beyond its header, so a search that
				// finds only snippets shows no question header.
				if(questionListSearchResults.size() > 1)
					searchResultHandler(questionListSearchResults, 0);
					
				if(snippetListSearchResults.size() > 1)
					searchResultHandler(snippetListSearchResults, 1);
				
			}
			else { // Handle Result Not Found
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SearchActivity.this);
				alertDialogBuilder.setMessage("Please Search With Another Tamil Word...");
				alertDialogBuilder.setTitle("Results Not Found!");
				alertDialogBuilder.setPositiveButton("Ok", null);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		}
	}
	
	/**
	 * resultType is 0 for question results and 1 for snippets; it decides what a tap on a row does.
	 */
	private void searchResultHandler(List<String> list, int resultType) {
		
		if (list.size() > 1) {
			
			// Row i shows list entry i and its listener receives i, so the tap handler indexes the
			// same lists; the header row at i == 0 gets the search icon and bold italic text.
			for(int i=0; i<list.size(); i++) {
				View qsAnsListItem = layoutInflator.inflate(
						R.layout.layout_search_results, null);
				
				TextView qsAnsTxt = (TextView) qsAnsListItem.findViewById(
						R.id.txt_search_results_tilte);
				
				if(i==0) {
					ImageView qsImg = (ImageView) qsAnsListItem.findViewById(
							R.id.img_search_results_title);
					qsImg.setImageResource(R.drawable.search);
					qsAnsTxt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
				}
		    	
				// Removes any "~~~~" separator from the displayed text.
				qsAnsTxt.setText(list.get(i).replace(
						"~~~~", ""));
				
				searchResultContainer.addView(qsAnsListItem);
				
				qsAnsListItem.setOnClickListener(
						searchResultOnClick(i, resultType));
			}
		}
	}
	
	/**
	 * Returns a listener bound to one row's position and type; a tap on a header row, at position
	 * 0, does nothing.
	 */
	private View.OnClickListener searchResultOnClick(final int position, final int resultType) {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(position != 0) {
					
					if (resultType == 0) {
						// Question results start at index 1 but positions start at 0, hence
						// position-1. For example, a match in the third question of data/data4.txt
						// stores "data/data4.txt~~~~3", and StudyActivity receives FILENAME
						// data/data4.txt and QUESTION_NUMBER 2.
						String[] qnDesc = SearchActivity.this.positionListSearchResults.get(
								position-1).split("~~~~");
						
						Intent studyActivity = new Intent(SearchActivity.this, StudyActivity.class);
						studyActivity.putExtra("isCallFromSearch", true);
						studyActivity.putExtra("FILENAME", qnDesc[0]);
						studyActivity.putExtra("QUESTION_NUMBER", Integer.valueOf(qnDesc[1])-1);
						startActivity(studyActivity);
					}
					else {
						Intent shareSnippet = new Intent();
						shareSnippet.setAction(Intent.ACTION_SEND);
						// Snippet rows index the snippet list directly, since its header also
						// occupies index 0.
						shareSnippet.putExtra(Intent.EXTRA_TEXT, 
								snippetListSearchResults.get(position));
						shareSnippet.setType("text/plain");
						startActivity(shareSnippet);
					}
				}
			}
		};
	}
}
