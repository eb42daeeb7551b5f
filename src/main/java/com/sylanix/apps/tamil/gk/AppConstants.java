/*
 * Holds app-wide preference keys and two static helpers. One helper checks connectivity by asking
 * the system ConnectivityManager for the active network. The other reformats a server UTC
 * timestamp into India local time for display. Each call builds its own formatters and reads no
 * shared fields, so calls share no state.
 */
package com.sylanix.apps.tamil.gk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class AppConstants {

    public static final String ADS_REMOVED = "ADS_REMOVED";
    public static final String YEAR_BOOK_DATA_DOWNLOAD_STATUS_2018 = "YEAR_BOOK_DATA_DOWNLOAD_STATUS_2018";
    // Index 0 is the year book screen.
    public static final String[] ACTIVITY_PREFERENCE_KEYS = {"YEAR_BOOK_ACTIVITY"};

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, so a missing manager counts as having no network
        // instead of throwing.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // An active network that is not yet connected counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Turns the server's UTC time "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" into India time "dd.MM.yyyy, HH.mm";
     * a value that does not parse is returned as it came.
     */
    public static String convertISOtoLocal(String isoDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        // The trailing 'Z' is only a quoted literal in the pattern, so the input is read as GMT
        // because of this zone; without it the device zone would be used.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat localDateFormat = new SimpleDateFormat("dd.MM.yyyy, HH.mm", Locale.ENGLISH);
        // Example: 2018-01-01T00:00:00.000Z parses to midnight GMT and formats as 01.01.2018,
        // 05.30.
        localDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
        try {
            return localDateFormat.format(dateFormat.parse(isoDate));
        } catch (ParseException | NullPointerException e) {
            return isoDate;
        }
    }
}
