/*
 * Shared static helpers: toasts, an HTTP GET over HttpURLConnection, a multipart upload over
 * OkHttp, starting the login, cloud-token and list-picker flows, network and keyboard checks, and
 * date text. Dates take one path. getUTCTimeStamp and formatDateTimeToUTC write UTC text in
 * DATE_FORMAT, parseUTC reads it back, and the four format methods render it in the device's local
 * time. The server's dates are parsed by parseDateFromString, which reads them in the device zone
 * instead. Apart from constants the class holds no state, and each date formatter is built per
 * call.
 */
package com.solmevik.BRForms.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.solmevik.BRForms.ListHelperActivity;
import com.solmevik.BRForms.LoginActivity;
import com.solmevik.BRForms.NewFormListActivity;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.api.FetchCloudTokenAsyncTask;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CommonUtils {
    private static final String TAG = "CommonUtils";
    // Stored dates (entryDate, AnswerDate1) are UTC text in this form, and the format methods show
    // them in local time. The server's dates use the same form in the device time zone.
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    // Backup file names carry this local time stamp; BackupActivity parses it back.
    private static final String BACKUP_FILE_DATE_FORMAT = "MMddyyyyHHmmss";

    public static void makeShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void makeLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static InputStream downloadUrl(String urlString) throws IOException {
        // Plain GET with no extra request header.
        return downloadUrl(urlString, null, null);
    }

    /**
     * GETs the url and returns the response body. Any status outside 2xx throws IOException.
     */
    public static InputStream downloadUrl(String urlString, String header, String value) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        // Both timeouts are 15 seconds, so a stalled server surfaces as an IOException.
        conn.setReadTimeout(15000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("GET");
        // At most one header is set, and value is used only when header is non-null.
        if (header != null) {
            conn.setRequestProperty(header, value);
        }
        // getResponseCode sends the request and blocks until the status line arrives, so this must
        // run off the main thread.
        int responseCode = conn.getResponseCode();
        // Only 200 to 299 pass. A 304 or 404, for example, disconnects and throws with the code
        // and url in the message.
        if (responseCode < 200 || responseCode >= 300) {
            conn.disconnect();
            throw new IOException(String.format("HTTP %d from %s", responseCode, urlString));
        }
        // The connection is left open because the stream reads from it, and closing the stream is
        // up to the caller.
        return conn.getInputStream();
    }

    /**
     * Multipart POST of the fields and the file, sent as the part "userfile". Null when the
     * request fails.
     */
    public static Response postOkFile(String url, String fileName, File file, HashMap<String, String> postData) {
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        // postData must not be null. Fields go out in the HashMap's iteration order, which is not
        // fixed.
        for (Map.Entry<String, String> field : postData.entrySet()) {
            builder.addFormDataPart(field.getKey(), field.getValue());
        }
        // The file is streamed as application/octet-stream, with fileName as the filename the
        // server sees.
        builder.addFormDataPart("userfile", fileName, RequestBody.create(MediaType.parse("application/octet-stream"), file));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        try {
            // execute is synchronous and uses a new OkHttpClient per call. A non-2xx answer is
            // still returned as a Response, and only an IOException gives null.
            return new OkHttpClient().newCall(request).execute();
        } catch (IOException e) {
            Log.e(TAG, "postOkFile: " + e.getMessage());
            return null;
        }
    }

    /**
     * An activity gets the result under SSConstants.REQUEST_CODE_LOGIN; any other context (a
     * service) just opens the login screen.
     */
    public static void login(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, SSConstants.REQUEST_CODE_LOGIN);
        } else {
            // Starting an activity from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK. No result comes back on this path.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Asks the cloud server for a token; FetchCloudTokenAsyncTask saves it under user and then
     * calls callback.
     */
    public static void fetchCloudToken(Context context, String user, String password, Handler.Callback callback, boolean isDevelopment) {
        // The ANDROID_ID setting is sent as the device id.
        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // User and password are URI-encoded before being put in the query, so characters such as &
        // or space do not break the URL. The format arguments are passed in the order user,
        // password, device id.
        String url = SSConstants.CLOUD_BASE_URL + SSConstants.CLOUD_BACKUP_URL
                + String.format(SSConstants.CLOUD_GET_TOKEN, Uri.encode(user), Uri.encode(password), deviceID);
        // The request runs on the AsyncTask's thread, so this method returns before the token
        // arrives.
        new FetchCloudTokenAsyncTask(context, user, callback).execute(url);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which counts as not
        // connected.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showKeyboard(Activity activity, View view) {
        // Focus is requested first because the soft input is shown for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies the window token that
        // hideSoftInputFromWindow needs.
        hideKeyboard(activity, view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getStackTraceString(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    public static String getUTCTimeStamp() {
        // The context is not used by formatDateTimeToUTC, so null is passed. At 14:30:05 local
        // time in UTC+2, the text holds 12:30:05.
        return formatDateTimeToUTC(null, new Date());
    }

    public static String formatDateTimeToUTC(Context context, Date date) {
        // A new formatter each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // ASCII digits whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    // Null for null or empty text, or text that is not a stored UTC date
    private static Date parseUTC(String utcDate) {
        // Empty text is treated like null rather than reaching parse.
        if (utcDate == null || utcDate.isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(utcDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The formatters show a stored UTC date in local time. Null gives "", and text that is not a
     * stored date is returned as it is.
     */
    public static String formatDate(Context context, String utcDate) {
        Date date = parseUTC(utcDate);
        if (date == null) {
            // An unparsable string such as "n/a" comes back as "n/a", and empty text comes back as
            // "".
            return utcDate == null ? "" : utcDate;
        }
        // The Date from parseUTC is an absolute instant. The device's date format renders it in
        // the local zone, following the user's date settings.
        return DateFormat.getDateFormat(context).format(date);
    }

    public static String formatTime(Context context, String utcDate) {
        Date date = parseUTC(utcDate);
        if (date == null) {
            return utcDate == null ? "" : utcDate;
        }
        return DateFormat.getTimeFormat(context).format(date);
    }

    public static String formatDateTime(Context context, String utcDate) {
        Date date = parseUTC(utcDate);
        if (date == null) {
            return utcDate == null ? "" : utcDate;
        }
        // Date and time are joined with a single space, each in the device's own format.
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static String formatBackupFileDate(Context context, String utcDate) {
        Date date = parseUTC(utcDate);
        if (date == null) {
            return utcDate == null ? "" : utcDate;
        }
        // No zone is set on this formatter, so the stamp is local. UTC 12:30:05 on a UTC+2 device
        // ends in 143005.
        return new SimpleDateFormat(BACKUP_FILE_DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Parses the server's date text. Null when it is empty or does not parse.
     */
    public static Date parseDateFromString(String dateString) {
        if (dateString == null || dateString.isEmpty()) {
            return null;
        }
        try {
            // Unlike parseUTC, no zone is set here, so the text is read as device-local time.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(dateString);
        } catch (ParseException e) {
            Log.e(TAG, "parseDateFromString: " + e.getMessage());
            return null;
        }
    }

    /**
     * Opens the list screen for a pick; the choice comes back to the activity's onActivityResult.
     */
    public static void startListHelper(Activity activity, String title, ArrayList<String> items, int requestCode, String tag, int linkId, String selectedValue) {
        // The picker gets the title, item list, tag, link id and current value as extras named by
        // NewFormListActivity's constants.
        Intent intent = new Intent(activity, ListHelperActivity.class);
        intent.putExtra(NewFormListActivity.EXTRA_LISTHELPERTITLE, title);
        intent.putStringArrayListExtra(NewFormListActivity.EXTRA_LISTHELPERARRAY, items);
        intent.putExtra(NewFormListActivity.EXTRA_LISTHELPERTAG, tag);
        intent.putExtra(NewFormListActivity.EXTRA_LISTHELPERLINKID, linkId);
        intent.putExtra(NewFormListActivity.EXTRA_LISTHELPERSELECTEDVALUE, selectedValue);
        // requestCode lets the calling activity tell this pick apart from other results.
        activity.startActivityForResult(intent, requestCode);
    }
}
