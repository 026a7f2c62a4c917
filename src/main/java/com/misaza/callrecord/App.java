/*
 * Application subclass that, when the process starts, stores itself in a static field for
 * getInstance, initialises the Sugar ORM context, calls LocaleHelper.onAttach, and passes a
 * connectivity listener on to the receiver's static field.
 */
package com.misaza.callrecord;

import android.app.Application;

import com.misaza.callrecord.views.broadcast.ConnectivityReceiver;
import com.misaza.callrecord.views.util.LocaleHelper;
import com.orm.SugarContext;

public class App extends Application {
    /**
     * Only gates the Log.i lines.
     */
    public static final boolean isDebug = true;

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before the other calls, so code run during them can already reach
        // getInstance.
        instance = this;
        SugarContext.init(this);
        LocaleHelper.onAttach(this);
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }
}
