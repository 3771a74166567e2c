package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.error.ANError;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import beldelia.ourlandlord.ApiEndPoint;
import beldelia.ourlandlord.MyApplication;
import beldelia.ourlandlord.R;
import database.models.Client;
import database.models.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide values and helpers: the signed-in user, the stored client and its access token, the
 * shared preferences, the calls to the portal and the consolidated log.
 */
public class Common {
    private static final String TAG = "Common";
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String USER_ID_SHARED = "USER_ID";
    private static final String CONSOLIDATE_LOG_FILE = "consolidate_log.txt";

    public static final String IS_LOGIN_SHARED = "IS_LOGIN";
    public static final String FIREBASE_TOKEN = "FIREBASE_TOKEN";

    public static int user_id = 0;
    public static String access_token = "";
    public static String FILES_PATH = "";
    public static String NOTIFICATION_CHANNEL_ID = "";

    private static final StringBuilder consolidateLog = new StringBuilder();

    public static String cString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static int cint(Object value) {
        try {
            return Integer.parseInt(cString(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long clong(Object value) {
        try {
            return Long.parseLong(cString(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The value as an SQL string literal, its quotes doubled.
     */
    public static String tosql(String value) {
        return "'" + cString(value).replace("'", "''") + "'";
    }

    /**
     * The item's value as text, or "" when the key is absent or null.
     */
    public static String getJSONItem(JSONObject item, String key) {
        return item.isNull(key) ? "" : cString(item.opt(key));
    }

    public static Map<String, String> jsonToMap(String json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        JSONObject object = new JSONObject(json);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, getJSONItem(object, key));
        }
        return map;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void setSharedValues(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getSharedValues(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void removeSharedValues(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    public static int getUserID(Context context) {
        return cint(getSharedValues(context, USER_ID_SHARED));
    }

    public static void removeUserID(Context context) {
        user_id = 0;
        removeSharedValues(context, USER_ID_SHARED);
    }

    public static String getCurrentDateTime() {
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(new Date());
    }

    public static String getDeviceInfo(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }

    public static String getAndroidVersion(int sdk) {
        return Build.VERSION.RELEASE + " (SDK " + sdk + ")";
    }

    /**
     * Adds a line to the log kept in memory, after the current date and time.
     */
    public static void appendConsolidateLogFile(String text) {
        appendConsolidateLogFile(text, false);
    }

    /**
     * plain true adds the text as it is, without the date and time (for the separator lines).
     */
    public static synchronized void appendConsolidateLogFile(String text, boolean plain) {
        if (!plain) {
            consolidateLog.append(getCurrentDateTime()).append(" ");
        }
        consolidateLog.append(text);
    }

    /**
     * Appends the lines kept so far to the log file in FILES_PATH and starts a new set.
     */
    public static synchronized void writeConsolidateLog(Context context) {
        try (FileWriter writer = new FileWriter(new File(FILES_PATH, CONSOLIDATE_LOG_FILE), true)) {
            writer.write(consolidateLog.toString());
            consolidateLog.setLength(0);
        } catch (IOException e) {
            Log.e(TAG, "Log file not written", e);
        }
    }

    /**
     * Loads the stored client row into the shared Client; an empty Client when there is none.
     */
    public static Client client(Context context) {
        Client client = Client.getInstance();
        client.id = null;
        client.client_id = "";
        client.client_secret = "";
        client.access_token = "";
        client.expires_in = null;
        Cursor cursor = context.getContentResolver().query(client.CONTENT_URI(), client.PROJECTION(), null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                client.bind(cursor);
            }
            cursor.close();
        }
        return client;
    }

    /**
     * Trades the client's credentials for an access token and stores it with its expiry.
     */
    public static void authenticate(Context context, Client client) throws Exception {
        ANResponse response = AndroidNetworking.post(ApiEndPoint.url("authenticate"))
                .addBodyParameter("grant_type", "client_credentials")
                .addBodyParameter("client_id", cString(client.client_id))
                .addBodyParameter("client_secret", cString(client.client_secret))
                .build().executeForJSONObject();
        client.bind(result(response));

        ContentValues values = new ContentValues();
        values.put(Client.COLUMN_NAME_ACCESS_TOKEN, client.access_token);
        values.put(Client.COLUMN_NAME_EXPIRES_IN, new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(client.expires_in));
        context.getContentResolver().update(client.CONTENT_URI(), values,
                Client.COLUMN_NAME_ID + "=?", new String[]{cString(client.id)});
        access_token = client.access_token;
    }

    /**
     * Fetches the user of the client's access token, stores it as the only user and keeps its id.
     */
    public static void userFetch(Context context, Client client) throws Exception {
        ANResponse response = AndroidNetworking.post(ApiEndPoint.url("userFetch"))
                .addHeaders("Authorization", "Bearer " + client.access_token)
                .build().executeForJSONObject();
        JSONObject item = result(response);

        User user = User.getInstance();
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(user.CONTENT_URI(), null, null);
        resolver.insert(user.CONTENT_URI(), user.getContentValues(item));
        user_id = cint(getJSONItem(item, User.COLUMN_NAME_ID));
        setSharedValues(context, USER_ID_SHARED, cString(user_id));
    }

    /**
     * The reply's JSON object; a refusal throws with the portal's error_description.
     */
    private static JSONObject result(ANResponse response) throws Exception {
        if (response.isSuccess()) {
            return (JSONObject) response.getResult();
        }
        JSONObject body = errorBody(response.getError());
        if (body != null && body.has("error_description")) {
            throw new Exception(body.getString("error_description"));
        }
        throw new Exception(response.getError().getMessage());
    }

    private static JSONObject errorBody(ANError error) {
        try {
            return new JSONObject(cString(error.getErrorBody()));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Runs the request and returns its JSON reply, or the JSON of a refusal (null when it has
     * none). A refused access token (HTTP 401) signs the user out through the LOGOUT broadcast.
     */
    public static JSONObject parseResponse(ANRequest request, Context context) {
        ANResponse response = request.executeForJSONObject();
        if (response.isSuccess()) {
            return (JSONObject) response.getResult();
        }
        if (response.getError().getErrorCode() == 401) {
            context.sendBroadcast(new Intent("LOGOUT").setPackage(context.getPackageName()));
        }
        return errorBody(response.getError());
    }

    /**
     * Asks Firebase for the push token, stores it and registers it on the portal.
     */
    public static void fetchFBToken(final Context context) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Push token not fetched", task.getException());
                    return;
                }
                setSharedValues(context, FIREBASE_TOKEN, task.getResult());
                writeFirebaseToken(context, "1", task.getResult());
            });
        } catch (IllegalStateException e) {
            Log.d(TAG, "Firebase is not configured: " + e.getMessage());
        }
    }

    /**
     * Registers ("1") or unregisters ("0") the push token on the portal, in the background;
     * nothing without a token.
     */
    public static void writeFirebaseToken(Context context, String status, String token) {
        if (cString(token).isEmpty()) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("model", "landlordapi");
        data.put("method", "writeFirebaseToken");
        data.put("firebase_token", token);
        data.put("status", status);
        final ANRequest request = AndroidNetworking.upload(ApiEndPoint.url("apiMethodCall"))
                .addMultipartParameter("data", new Gson().toJson(data))
                .addHeaders("Authorization", "Bearer " + access_token)
                .build();
        new Thread(() -> parseResponse(request, context)).start();
    }

    public static void showActionBar(ActionBar actionBar, Activity activity) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.show();
        }
    }

    public static void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Shows the picture at the address in the view; nothing to load when the address is empty.
     */
    public static void downloadImagePicasso(Context context, MyApplication application, ImageView imageView, String url) {
        if (cString(url).isEmpty()) {
            return;
        }
        Picasso.with(context).load(url).placeholder(R.mipmap.logo).into(imageView);
    }

    public static Uri fileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when there is none.
     */
    public static void redirectAppRating(Context context) {
        String packageName = context.getPackageName();
        try {
            view(context, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            view(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openBrowser(String url) {
        view(MyApplication.context, url);
    }

    private static void view(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
