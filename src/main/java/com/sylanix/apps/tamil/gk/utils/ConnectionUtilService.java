/*
 * Runs one HTTP request per intent on the IntentService worker thread and broadcasts the outcome.
 * onHandleIntent reads urlString, jsonDocument and method, and httpConnection sends them with a
 * JSON content type and any stored cookies. The body, the status code and the caller's action
 * string then go out in a serverResponse broadcast. Cookies from each reply are kept in a static
 * CookieManager that all instances share, so a session set by one request is sent on the next.
 */
package com.sylanix.apps.tamil.gk.utils;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ConnectionUtilService extends IntentService {

    /**
     * Set by httpConnection and read by onHandleIntent right after, so the broadcast carries the
     * status of the request just made.
     */
    private int responseCode;
    public static CookieManager cookieManager;


    public ConnectionUtilService() {
        super("ConnectionUtilService");
        // Created lazily once per process, so cookies survive the service being destroyed and
        // recreated between intents.
        if (cookieManager == null) {
            cookieManager = new CookieManager();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String urlString = intent.getStringExtra("urlString");
        String jsonDocument = intent.getStringExtra("jsonDocument");
        String method = intent.getStringExtra("method");
        String response = httpConnection(urlString, jsonDocument, method);
        Intent response_intent = new Intent("serverResponse");
        response_intent.putExtra("response", response);
        response_intent.putExtra("responseCode", responseCode);
        // The action extra is echoed back unchanged, so receivers of the shared serverResponse
        // broadcast can tell which request this answers.
        response_intent.putExtra("action", intent.getStringExtra("action"));
        sendBroadcast(response_intent);
        Log.d("WHILOGS", "Response: " + response);
        Log.d("WHILOGS", "Response Code: " + String.valueOf(responseCode));

    }

    /**
     * Sends JSON with the given method and returns the body, or an empty string with code 0 on any
     * I/O failure.
     */
    protected String httpConnection(String urlString, String jsonDocument, String method) {
        String response = "";
        InputStream inputStream;
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(urlString);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod(method);
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            // Stored cookies are joined with semicolons into a single Cookie header; with none
            // stored, the header is left out.
            if (cookieManager.getCookieStore().getCookies().size() > 0) {
                httpURLConnection.setRequestProperty("Cookie",
                        TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
            }
            // Output must be enabled before connect; a null jsonDocument sends no body, which
            // suits GET requests.
            if (jsonDocument != null) {
                httpURLConnection.setDoOutput(true);
            }
            httpURLConnection.connect();
            if (jsonDocument != null) {
                OutputStream outputStream = httpURLConnection.getOutputStream();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                outputStreamWriter.write(jsonDocument);
                outputStreamWriter.flush();
                outputStreamWriter.close();
                outputStream.close();
            }
            responseCode = httpURLConnection.getResponseCode();
            // Any status other than 200 reads the error stream, so a 404 body is still returned
            // and the broadcast carries 404 with it. When that stream is null, the response is
            // empty.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = httpURLConnection.getInputStream();
            } else {
                inputStream = httpURLConnection.getErrorStream();
            }
            response = convertStreamToString(inputStream);
            cookieHandler(httpURLConnection);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // The request failed, so the previous request's code must not be reported.
            responseCode = 0;
        } finally {
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }
        return response;
    }

    /**
     * Reads line by line and appends the system line separator after each line, so a non-empty
     * result ends with a separator; a null stream gives an empty string.
     */
    private static String convertStreamToString(InputStream inputStream) {
        BufferedReader reader;
        StringBuilder stringBuilder = null;
        if (inputStream != null) {
            try {
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                stringBuilder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append(
                            System.getProperty("line.separator"));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return stringBuilder.toString();
        } else {
            return "";
        }
    }

    private void cookieHandler(HttpURLConnection httpURLConnection) {
        // Only the first cookie parsed from each set-cookie header value is stored, and it is
        // added with no URI.
        List<String> cookiesHeader = httpURLConnection.getHeaderFields().get("set-cookie");
        if (cookiesHeader != null) {
            for (String cookie : cookiesHeader) {
                HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);
                cookieManager.getCookieStore().add(null, httpCookie);
            }
        }
    }
}
