/*
 * Tells native code which kind of network the device is using whenever connectivity changes.
 * initialize stores the context, registers a receiver for connectivity broadcasts and reports the
 * current state once. After that, each broadcast and each forceUpdate call reports again through
 * updateConnectivity. deinitialize unregisters the receiver and clears the context, so forceUpdate
 * and deinitialize depend on an earlier initialize call.
 */
package com.pelsavia.FnPS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class FnPNetworkHandler {
    private static native void nativeOnReportConnectivityChange(String type);

    private String TAG = "FnPNetworkHandler";

    private Context theContext = null;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // This literal is the value of ConnectivityManager.CONNECTIVITY_ACTION, the only
            // action the filter in initialize registers.
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                updateConnectivity(context);
            }
        }
    };

    public void deinitialize() {
        // Must receive the same receiver instance that initialize registered.
        this.theContext.unregisterReceiver(this.receiver);
        this.theContext = null;
    }

    public void forceUpdate() {
        updateConnectivity(theContext);
    }

    public void initialize(Context context) {
        this.theContext = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.theContext.registerReceiver(this.receiver, filter);
        // Reports immediately, so native code has a value without waiting for the first change.
        updateConnectivity(context);
    }

    private void updateConnectivity(Context context) {
        FnPLog.d(TAG, "updateConnectivity");
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is no connection. A network that is still connecting
        // counts as connected.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        if (isConnected) {
            // Stays empty for a network type not checked below, so native code receives "" for
            // that type, the same as for no connection.
            String type = "";
            if (activeNetwork.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                type = "bluetooth";
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                type = "ethernet";
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                type = "mobile";
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE_DUN) {
                type = "mobile_dun";
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_VPN) {
                type = "vpn";
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                type = "wifi";
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIMAX) {
                type = "wimax";
            }

            this.nativeOnReportConnectivityChange(type);
        }
        else {
            // An empty string tells native code that no network is connected.
            this.nativeOnReportConnectivityChange("");
        }
    }
}
