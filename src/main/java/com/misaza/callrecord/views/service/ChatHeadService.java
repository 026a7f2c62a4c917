package com.misaza.callrecord.views.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by CallReceiver when a call to record begins and stopped when it ends or is missed.
 * While the drawer's record switch ("CallRecorderReady") is on, it runs RecordCallService for
 * the length of the call.
 */
public class ChatHeadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences = getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        Log.i("ChatHeadService", "onStartCommand 27:-------->  " + preferences.getBoolean("CallRecorderReady", true));
        if (preferences.getBoolean("CallRecorderReady", true)) {
            startService(new Intent(this, RecordCallService.class));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping RecordCallService ends the recording and saves the record.
        stopService(new Intent(this, RecordCallService.class));
    }
}
