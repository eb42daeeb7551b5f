/*
 * Downloads a zip file from a URL into the app's private files directory on a background thread,
 * then unpacks it on the UI thread. onPreExecute tells the listener the download has started,
 * doInBackground streams the bytes to a file named mZipFileName and reports percentages, and
 * onProgressUpdate passes each percentage to the progress dialog. onPostExecute reports completion
 * and then extracts the zip, either into the two dictionary directories or into mTargetDir,
 * depending on isDictFileDownload. A successful extraction calls zipFileDownloaded on the
 * listener. Any failure shows an alert whose retry or cancel choice goes back to the listener.
 */
package com.sylanix.apps.tamil.gk.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.sylanix.apps.tamil.gk.AppConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An async task to download the zip file from the server and store it in the app's private files directory
 */
public class ZipFileDownloader extends AsyncTask<String, String, String>
{
    private Context mContext;
    private ProgressDialog mProgressDialog;

    private IZipFileDownloader mEventListener;
    private String mZipFileName;
    private String mTargetDir;
    /**
     * Expected download size in bytes, used as the divisor for progress. Percentages stay within
     * 0–100 only while the bytes received do not exceed this value.
     */
    private int mLengthOfFile;

    /**
     * Read only in onPostExecute, so it must be set before the task finishes. When true, the
     * dictionary extraction runs instead of the general one.
     */
    public boolean isDictFileDownload = false;

    /**
     * The listener and progress dialog must be non-null, because onPreExecute and onProgressUpdate
     * call them without checks.
     */
    public ZipFileDownloader(Context context, String zipFileName,
                             int filesize, String targetDir,
                             final ProgressDialog progressDialog,
                             IZipFileDownloader eventListener) {

        mContext = context;
        mZipFileName = zipFileName;
        mTargetDir = targetDir;
        mProgressDialog = progressDialog;
        mEventListener = eventListener;
        mLengthOfFile = filesize;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts.
        mEventListener.zipFileDownloadStarted();
    }

    @Override
    protected String doInBackground(String... f_url)
    {
        int count;
        FileOutputStream fos = null;
        InputStream input = null;

        try {
            // Only the first URL argument is used; any extra arguments are ignored.
            URL url = new URL(f_url[0]);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.connect();

            // converts downloaded bytes into a percentage of the expected file size
            double factor = 100d / mLengthOfFile;

            // download the file
            input = new BufferedInputStream(url.openStream());

            long total = 0;
            // With MODE_PRIVATE, an existing file of the same name in getFilesDir() is replaced.
            // The extract methods later read from that same path.
            fos = mContext.openFileOutput(mZipFileName, Context.MODE_PRIVATE);

            byte data[] = new byte[1024];
            while ((count = input.read(data)) != -1) {
                total += count;
                // Example: with an expected size of 2048 bytes, the factor is about 0.0488, so
                // after the first 1024-byte read this publishes "50". The string is parsed back to
                // an int in onProgressUpdate.
                publishProgress( String.valueOf((int)(total * factor)) );
                fos.write(data, 0, count);
            }

            fos.flush();

            return "SUCCESS";

        } catch (Exception e) {
            // This runs on the worker thread, so the listener's zipFileFailed must not assume it
            // is on the UI thread. Execution then falls through to return "FAILURE".
            mEventListener.zipFileFailed(e);
        } finally {
            try {
                fos.close();
                input.close();
            } catch (Exception ignored) {}
        }

        return "FAILURE";
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Runs on the UI thread for each value published from doInBackground.
        mProgressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Completion is reported before extraction and whether or not the download succeeded.
        mEventListener.zipFileDownloadCompleted();
        if(result.equals("SUCCESS")) {

            boolean extracted;
            if(isDictFileDownload) {
                extracted = extractDictionaryZipFile();
            } else {
                extracted = extractZipFile();
            }
            // A failed extraction has already told the listener through zipFileFailed; the
            // failure alert then offers a new download.
            if(extracted) {
                mEventListener.zipFileDownloaded();
            } else {
                displayDownloadIntruptionAlert();
            }

        } else {
            displayDownloadIntruptionAlert();
        }
    }

    /**
     * Reads the saved zip and copies entries whose names contain en2ta-dict-data into
     * English_To_Tamil, and entries containing ta2en-dict-data into Tamil_To_English. Entries
     * under __MACOSX and entries matching neither name are skipped. Runs on the UI thread, because
     * onPostExecute calls it. It returns false only after an IOException has been passed to the
     * listener.
     */
    private boolean extractDictionaryZipFile() {

        FileInputStream fis = null;
        ZipInputStream zis = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {

            String filePath = mContext.getFilesDir().getAbsolutePath() + "/" + mZipFileName;
            fis = new FileInputStream(filePath);
            zis = new ZipInputStream(new BufferedInputStream(fis));

            ZipEntry zipEntry;
            int count;
            byte[] buffer = new byte[2048];

            File englishToTamilDirectory = new File(mContext.getFilesDir() + "/English_To_Tamil");
            // mkdirs returns false when the directory already exists, which is fine because the
            // result is not checked.
            englishToTamilDirectory.mkdirs();

            File tamilToEnglishDirectory = new File(mContext.getFilesDir() + "/Tamil_To_English");
            tamilToEnglishDirectory.mkdirs();

            while ((zipEntry = zis.getNextEntry()) != null) {

                if(zipEntry.getName().contains("en2ta-dict-data")
                        && !zipEntry.getName().contains("__MACOSX")) {

                    // Slashes become underscores, so nested entries land flat in one directory.
                    // For example, "en2ta-dict-data/a.txt" becomes "en2ta-dict-data_a.txt".
                    File zipEntryFile = new File(englishToTamilDirectory.getAbsolutePath() + "/" + zipEntry.getName().replaceAll("/", "_"));

                    FileOutputStream fileOutputStream = new FileOutputStream(zipEntryFile);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length);

                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies just that entry before getNextEntry moves on.
                    while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                        bufferedOutputStream.write(buffer, 0, count);
                    }

                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }

                if(zipEntry.getName().contains("ta2en-dict-data")
                        && !zipEntry.getName().contains("__MACOSX")) {

                    File zipEntryFile = new File(tamilToEnglishDirectory.getAbsolutePath() + "/" + zipEntry.getName().replaceAll("/", "_"));

                    FileOutputStream fileOutputStream = new FileOutputStream(zipEntryFile);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length);

                    while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                        bufferedOutputStream.write(buffer, 0, count);
                    }

                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
            }

        } catch (IOException e) {
            // Only IOException is handled here; other exceptions propagate to onPostExecute's
            // caller.
            mEventListener.zipFileFailed(e);
            return false;
        } finally {
            try {
                if(zis != null) {
                    zis.close();
                }
                if(fis != null) {
                    fis.close();
                }
                if(bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Copies every entry of the saved zip, flattened, into mTargetDir under the app's files
     * directory. Returns false after reporting an IOException to the listener.
     */
    private boolean extractZipFile()
    {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {

            String filePath = mContext.getFilesDir().getAbsolutePath() + "/" + mZipFileName;
            fis = new FileInputStream(filePath);
            zis = new ZipInputStream(new BufferedInputStream(fis));

            ZipEntry zipEntry;
            int count;
            byte[] buffer = new byte[2048];

            // mTargetDir is taken as a path relative to getFilesDir().
            File zipData = new File(mContext.getFilesDir() + "/" + mTargetDir);
            zipData.mkdirs();

            while ((zipEntry = zis.getNextEntry()) != null) {

                Log.d("WHILOGS", "zipData.getAbsolutePath(): " + zipData.getAbsolutePath());
                Log.d("WHILOGS", "entry.getName(): " + zipEntry.getName());

                // entries are flattened into the target directory
                File zipEntryFile = new File(zipData.getAbsolutePath() + "/" + zipEntry.getName().replaceAll("/", "_"));
                Log.d("WHILOGS", "zipEntryFile: " + zipEntryFile);

                FileOutputStream fileOutputStream = new FileOutputStream(zipEntryFile);
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length);

                // Copies only the current entry, for the same end-of-entry reason as in the
                // dictionary extraction.
                while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                    bufferedOutputStream.write(buffer, 0, count);
                }

                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            }

            zis.close();
            fis.close();

        } catch(IOException e) {
            mEventListener.zipFileFailed(e);
            return false;
        } finally {
            try {
                if(zis != null) {
                    zis.close();
                }
                if(fis != null) {
                    fis.close();
                }
                if(bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Builds and shows a failure alert. Tapping the button checks connectivity through
     * AppConstants.isOnline. When online, the listener is asked to reattempt; otherwise the same
     * alert is shown again, so it repeats until the device is online or the dialog is cancelled.
     * An AsyncTask can only be executed once, so a reattempt needs a new ZipFileDownloader
     * instance.
     */
    private void displayDownloadIntruptionAlert()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        alertDialogBuilder.setTitle("பதிவிறக்கம் தோல்வியடைந்தது !");

        alertDialogBuilder.setMessage("தயவு செய்து உங்கள் நெட்ஒர்க்கை சரி பார்க்கவும்.");

        alertDialogBuilder.setPositiveButton("மீண்டும் முயற்சிக்கவும் ",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
                boolean retry = AppConstants.isOnline(mContext);
                if(retry) {
                    mEventListener.zipFileFailReattemptAsked();
                } else {
                    displayDownloadIntruptionAlert();
                }
            }
        });

        alertDialogBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                // Cancelling, for example with the back button, ends the retry loop and tells the
                // listener the user gave up.
                mEventListener.zipFileFailReattemptCanceled();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
