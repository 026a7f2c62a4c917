package com.misaza.callrecord.views.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.util.Log;

import com.misaza.callrecord.fragments.google_drive.AutoSyncService;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.views.util.AppUtils;
import com.misaza.callrecord.views.util.FileHelper;

import java.io.File;
import java.util.List;

/**
 * Records the call into "<number>_<OUT or empty>_<yyyy_MM_dd_kk_mm_ss>.amr" in the recording
 * folder. On destroy the record is saved and the record limit and automatic deletion of
 * SettingActivity apply.
 */
public class RecordCallService extends Service {

    /**
     * Number and direction of the call, set by CallReceiver before the service starts.
     */
    public static CallRecordTb model;

    private MediaRecorder recorder;
    private String fileName;
    private boolean isRecording = false;
    private SharedPreferences preferences;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        preferences = getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        // 10000000 is the stored marker for unlimited.
        int limit = preferences.getInt("CallRecorderNoRecord", 100);
        boolean deletion = preferences.getBoolean("CallRecorderDeletion", true);
        long count = CallRecordTb.count(CallRecordTb.class);
        Log.i("RecordCallService", "onStartCommand 48:-------->  " + count + " " + limit + " " + deletion);

        // Without automatic deletion, nothing is recorded once the limit is reached.
        if (!deletion && count >= limit) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (isRecording) {
            return START_NOT_STICKY;
        }

        try {
            fileName = FileHelper.getFilename(model.PhoneNumber, model.isIncommingCall) + ".amr";
            Log.i("RecordCallService", "onStartCommand 61:-------->  " + fileName);

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(fileName);
            recorder.prepare();
            recorder.start();
            isRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!isRecording) {
            return;
        }
        isRecording = false;
        try {
            recorder.stop();
            recorder.release();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        recorder = null;

        saveRecord();
        applyRecordLimit();

        AppUtils.syncDatabase();
        startService(new Intent(this, AutoSyncService.class));
    }

    private void saveRecord() {
        CallRecordTb record = new CallRecordTb();
        String name = new File(fileName).getName();
        record.FilePath = fileName;
        // File name without ".amr"; its last 19 characters are the time stamp.
        record.ContactName = name.substring(0, name.length() - 4);
        record.Time = record.ContactName.substring(record.ContactName.length() - 19);
        record.PhoneNumber = model.PhoneNumber;
        record.PhotoPath = FileHelper.getContactPhoto(model.PhoneNumber);
        record.isIncommingCall = model.isIncommingCall;
        record.save();
        Log.i("RecordCallService", "saveRecord 108:-------->  " + record.toJson());
    }

    /**
     * With automatic deletion on, the oldest records (by time stamp) and their files are removed
     * until no more than "CallRecorderNoRecord" records are left.
     */
    private void applyRecordLimit() {
        int limit = preferences.getInt("CallRecorderNoRecord", 100);
        boolean deletion = preferences.getBoolean("CallRecorderDeletion", true);
        while (deletion && CallRecordTb.count(CallRecordTb.class) > limit) {
            List<CallRecordTb> oldest = CallRecordTb.find(CallRecordTb.class, null, null, null, "TIME ASC", "1");
            if (oldest.isEmpty()) {
                break;
            }
            CallRecordTb record = oldest.get(0);
            Log.i("RecordCallService", "applyRecordLimit 124:-------->  " + record.FilePath);
            FileHelper.deleteFile(record.FilePath);
            record.delete();
        }
    }
}
