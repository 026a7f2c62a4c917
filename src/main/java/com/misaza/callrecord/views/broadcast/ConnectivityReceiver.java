/*
 * Broadcast receiver that works out whether the active network is connected or connecting and
 * passes that boolean to one static listener. isConnected gives the same answer on demand through
 * the application instance.
 */
package com.misaza.callrecord.views.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.misaza.callrecord.App;

/**
 * Tells the registered listener when the network connection changes (CONNECTIVITY_CHANGE).
 * App.setConnectivityListener sets the listener.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * A single static slot, set through App.setConnectivityListener; a new listener replaces the
     * old one.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;

    public ConnectivityReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no network, giving false; connecting counts as connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        Log.i("ConnectivityReceiver", "onReceive 29:-------->  " + isConnected);

        // When no listener is set, the change is only logged.
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected);
        }
    }

    public static boolean isConnected() {
        // App.getInstance is used here, so App.onCreate must already have run.
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
