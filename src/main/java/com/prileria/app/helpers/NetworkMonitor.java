package com.prileria.app.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Watches the default network and tells the listener when it is lost or (re)gained.
 *
 * start() registers a default-network callback with the ConnectivityManager, stop() removes it.
 */
public class NetworkMonitor {

    private static final String TAG = "NetworkMonitor";

    public interface Listener {
        void onNetworkChanged(boolean isConnected);
    }

    private final ConnectivityManager cm;
    private final Listener listener;
    private ConnectivityManager.NetworkCallback callback;

    public NetworkMonitor(Context context, Listener listener) {
        this.cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    /** True when the active network is connected. */
    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public synchronized void start() {
        if (cm == null || callback != null) return;
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "Network available");
                listener.onNetworkChanged(true);
            }

            @Override
            public void onLost(Network network) {
                Log.d(TAG, "Network lost");
                listener.onNetworkChanged(false);
            }
        };
        cm.registerDefaultNetworkCallback(callback);
    }

    public synchronized void stop() {
        if (cm == null || callback == null) return;
        try {
            cm.unregisterNetworkCallback(callback);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Callback was not registered: " + e.getMessage());
        }
        callback = null;
    }
}
