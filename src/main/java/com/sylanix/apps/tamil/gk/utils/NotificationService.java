/*
 * Polls a server for current-affairs news every four minutes while the service runs, stores the
 * returned items in the local database and alerts the app. onStartCommand schedules a repeating
 * runnable on a Handler. Each tick starts a new thread that runs getCurrentAffairs. That method
 * sends the newest stored news id as JSON through httpConnection and inserts each returned item.
 * It then either broadcasts the count to a foreground LaunchActivity or posts a notification.
 * onStartCommand and onDestroy remove pending callbacks, so a repeated start replaces the polling
 * loop instead of adding a second one.
 */
package com.sylanix.apps.tamil.gk.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sylanix.apps.tamil.gk.CurrentAffairsActivity;
import com.sylanix.apps.tamil.gk.LaunchActivity;
import com.sylanix.apps.tamil.gk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
    /**
     * The polling interval in milliseconds: 1000 * 60 * 4 = 240000, four minutes.
     */
    private final int pollIntervalMillis = 1000 * 60 * 4;
    private final String lastNotificationId = "last_notification_id";
    /**
     * JSON key under which the newest stored news id is sent, so the server can reply with newer
     * items.
     */
    private final String lastNewsId = "last_news_id";
    private Handler handler;
    /**
     * pollRunnable is the self-reposting tick, and fetchRunnable is the body of the most recent
     * worker thread.
     */
    private Runnable pollRunnable;
    private Runnable fetchRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onCreate();
        if (handler != null) {
            handler.removeCallbacks(fetchRunnable);
            handler.removeCallbacks(pollRunnable);
        }
        // The no-argument Handler binds to the looper of the thread calling onStartCommand, so
        // ticks run on that thread.
        handler = new Handler();
        //noinspection Convert2Lambda
        handler.postDelayed(pollRunnable = new Runnable() {
            public void run() {
                // The network and database work runs on a new thread each tick, off the handler's
                // thread. Because the tick does not wait for that thread, a slow request can
                // overlap the next fetch.
                new Thread(fetchRunnable = new Runnable() {
                    public void run() {
                        getCurrentAffairs();
                    }
                }).start();
                // Reposting itself makes the tick repeat every pollIntervalMillis. The initial
                // delay of 0 runs the first tick at once.
                handler.postDelayed(this, pollIntervalMillis); //4 Minutes
            }
        }, 0);
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and restarts polling.
        return START_STICKY;
    }

    public void getCurrentAffairs() {
        JSONObject json = new JSONObject();
        CurrentAffairsDatabaseUtil currentAffairsDatabaseUtil = new CurrentAffairsDatabaseUtil(this);

        try {
            currentAffairsDatabaseUtil.open();
            // Column 5 of the row from getLastNotificationId supplies the id that is sent. An
            // empty table sends -1 instead.
            Cursor cursor = currentAffairsDatabaseUtil.getLastNotificationId();
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                json.put(lastNewsId, cursor.getString(5));
            } else {
                json.put(lastNewsId, -1);
            }
            cursor.close();
            currentAffairsDatabaseUtil.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = getResources().getString(R.string.gkUrl) + "tnpsc/news";
        // httpConnection returns an empty string on failure. The JSONObject constructor below then
        // throws, and nothing is inserted.
        String result = httpConnection(url, json.toString());

        try {
            JSONObject resultJson = new JSONObject(result);
            currentAffairsDatabaseUtil.open();
            // Each element of "exams" must carry title, description, url, _id and date_on. Every
            // element is stored with the flag false.
            JSONArray resultJsonArray = resultJson.getJSONArray("exams");
            JSONObject jsonObject = null;
            for (int i = 0; i < resultJsonArray.length(); i++) {
                jsonObject = resultJsonArray.getJSONObject(i);
                currentAffairsDatabaseUtil.insert(jsonObject.get("title").toString(),
                        jsonObject.get("description").toString(),
                        jsonObject.get("url").toString(),
                        jsonObject.get("_id").toString(),
                        false,
                        jsonObject.get("date_on").toString());
            }
            currentAffairsDatabaseUtil.close();
            // When LaunchActivity reports it is in the foreground, the app gets a broadcast with
            // action "notificationService" and extra "NEWS" set to the array length, which may be
            // 0.
            if (LaunchActivity.isActivityForeground()) {
                Intent intent = new Intent("notificationService");
                intent.putExtra("NEWS", resultJsonArray.length());
                sendBroadcast(intent);
            } else {
                // Only the last item of the array is shown; with an empty array nothing is posted.
                if (jsonObject != null)
                    sendNotification(jsonObject.getString("title"),
                            jsonObject.getString("description"),
                            jsonObject.get("url").toString(), 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            currentAffairsDatabaseUtil.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling loop so no further ticks are scheduled after the service ends.
        if (handler != null) {
            handler.removeCallbacks(fetchRunnable);
            handler.removeCallbacks(pollRunnable);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so a bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * POSTs data as a JSON body and returns the response text. A non-200 reply returns the error
     * body, and any exception returns an empty string.
     */
    protected String httpConnection(String urlString, String data) {
        String result = "";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            if (data != null)
                urlConnection.setDoOutput(true);

            urlConnection.connect();

            // The body is written after connect(); with null data nothing is sent, and setDoOutput
            // above is also skipped.
            if (data != null) {
                OutputStream os = urlConnection.getOutputStream();
                OutputStreamWriter osWriter = new OutputStreamWriter(os);
                osWriter.write(data);
                osWriter.flush();
                osWriter.close();
                os.close();
            }

            InputStream inputStream;
            // get stream
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
            } else {
                // getErrorStream can return null, and convertStreamToString turns that into an
                // empty string.
                inputStream = urlConnection.getErrorStream();
            }
            // parse stream
            result = convertStreamToString(inputStream);

            Log.e("WHILOGS", result);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return result;
    }

    /**
     * Reads the stream line by line, appending the platform line separator after each line, so any
     * non-empty result ends with a separator. The stream is closed in every case. An IOException
     * mid-read returns the lines read so far.
     */
    private static String convertStreamToString(InputStream is) {

        if (is != null) {
            StringBuilder sb = null;
            String line;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append(System.getProperty("line.separator"));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        }
        return "";
    }

    private void sendNotification(String title, String message, String url, int id) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap bm = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);
        Intent intent = new Intent(this, CurrentAffairsActivity.class);
        if (url.length() > 0)
            intent.putExtra("URL", url);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification's extras replace
        // those in the earlier pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setSmallIcon(android.R.drawable.ic_input_add)
                .setLargeIcon(bm)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Every notification uses id 0, so each new one replaces the one already shown.
        manager.notify(0, builder.build());
    }
}
