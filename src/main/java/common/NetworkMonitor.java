/*
 * Turns changes of the device's default network into app-wide broadcasts. The constructor
 * registers the callback at once, so notices can arrive as soon as the object exists.
 * stopMonitorNetwork must be called to undo that registration, and each instance is one
 * registration.
 */
package common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Follows the default network and broadcasts NETWORK_CONNECTION_FOUND or
 * NETWORK_CONNECTION_NOT_FOUND as it comes and goes.
 */
public class NetworkMonitor extends ConnectivityManager.NetworkCallback {

    private final Application application;
    private final ConnectivityManager connectivityManager;

    public NetworkMonitor(Application application) {
        this.application = application;
        connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerDefaultNetworkCallback(this);
    }

    @Override
    public void onAvailable(Network network) {
        application.sendBroadcast(new Intent("NETWORK_CONNECTION_FOUND"));
    }

    @Override
    public void onLost(Network network) {
        application.sendBroadcast(new Intent("NETWORK_CONNECTION_NOT_FOUND"));
    }

    /**
     * Removes the registration made in the constructor; after this no further FOUND or NOT_FOUND
     * broadcasts come from this instance.
     */
    public void stopMonitorNetwork() {
        connectivityManager.unregisterNetworkCallback(this);
    }
}
