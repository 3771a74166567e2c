/*
 * Sets up process-wide state when the app starts, then starts network monitoring and calls
 * Common.fetchFBToken. The application context and resources go into static fields here, and the
 * external files folder and notification channel id go into Common's static fields. Other code
 * reads these statics, so they hold real values only after onCreate has run.
 */
package beldelia.ourlandlord;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import common.Common;
import common.NetworkMonitor;

public class MyApplication extends Application {
    private NetworkMonitor networkMonitor;
    /**
     * Static so code without a Context can reach one; it stays null until onCreate assigns it.
     */
    public static Context context;
    public Common common = null;
    public static Resources mResources;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        common = new Common();
        mResources = getResources();

        createFolders();

        // Start Network Monitor to check Internet
        networkMonitor = new NetworkMonitor(this);

        // This sets Common.NOTIFICATION_CHANNEL_ID, which FireMsgService passes to every
        // notification it builds.
        createNotificationChannel();

        Common.fetchFBToken(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        networkMonitor.stopMonitorNetwork();
    }

    /**
     * Returns true only when there is an active network that is connected or connecting; any
     * exception during the lookup is logged and leaves the result false.
     */
    public boolean isOnline() {

        boolean ret = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            ret = ((ni != null) && ni.isConnectedOrConnecting());
        }
        catch (Exception e) {
            Log.d("InternetConnection:", e.getMessage());
        }


        return ret;
    }


    private void createNotificationChannel() {
        // Assigned on every API level, not just 26+, because notification builders pass this id on
        // all versions.
        Common.NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName() + ".Notification";

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(Common.NOTIFICATION_CHANNEL_ID,
                    getApplicationContext().getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }


    private void createFolders() {
        try {

            // Concatenating with "" turns the returned directory into its path string; any
            // Throwable is swallowed and leaves FILES_PATH as it was.
            String files_folder_name = getApplicationContext().getExternalFilesDir("") + "";
            Common.FILES_PATH = files_folder_name + "/";
        } catch (Throwable t) {

        }

    }
}
