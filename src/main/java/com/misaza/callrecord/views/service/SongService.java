/*
 * Plays one record file at a time through a single MediaPlayer and answers the MediaController
 * calls for it. Each start reads the static recordTb; the file is handed to the player and
 * prepared asynchronously, and onPrepared starts sound and attaches the detail screen's controller
 * to this service. From then on the controller's buttons call start, pause and seekTo here, and
 * onDestroy stops and releases the player.
 */
package com.misaza.callrecord.views.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;
import android.widget.MediaController;

import com.misaza.callrecord.fragments.google_drive.RecordDetailActivity;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.views.custom_view.HomeMusicController;

/**
 * Plays the record shown by RecordDetailActivity and drives its music controller. The record is
 * read from the static recordTb; starting again for the same file does not restart playback.
 */
public class SongService extends Service implements MediaController.MediaPlayerControl,
        MediaPlayer.OnPreparedListener {

    /**
     * Must be set before startService, since onStartCommand reads its FilePath on every start.
     */
    public static CallRecordTb recordTb;

    private MediaPlayer player;
    /**
     * Path last handed to the player; compared with recordTb.FilePath to skip a restart, and
     * cleared on destroy so the next start loads the file again.
     */
    private String playingPath;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The player check comes first: on the very first start playingPath is null and there is
        // nothing to reuse.
        if (player != null && recordTb.FilePath.equals(playingPath)) {
            Log.i("SongService", "onStartCommand 34:-------->  same record " + playingPath);
            return START_NOT_STICKY;
        }
        if (player == null) {
            player = new MediaPlayer();
        } else {
            // reset returns the player to its idle state, the only state in which setDataSource
            // may be called again.
            player.reset();
        }
        playingPath = recordTb.FilePath;
        Log.i("SongService", "onStartCommand 43:-------->  " + playingPath);
        try {
            player.setDataSource(playingPath);
            // The listener is set before prepareAsync so onPrepared is sure to run; playback
            // itself begins there, not here.
            player.setOnPreparedListener(this);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        // The controller comes from the detail activity's static getter and is null when that
        // screen has none, in which case sound plays without controls.
        HomeMusicController controller = RecordDetailActivity.getController();
        if (controller != null) {
            // Registers this service as the MediaPlayerControl, so the controller's buttons and
            // seek bar call back into the methods below.
            controller.setMediaPlayer(this);
            controller.setEnabled(true);
            // A timeout of 0 keeps the controls on screen until they are hidden.
            controller.show(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            try {
                // stop throws IllegalStateException when the player never got to a prepared,
                // started or paused state, for example when preparation was still running.
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            player.release();
            player = null;
        }
        playingPath = null;
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        player.pause();
    }

    /**
     * Only the getters guard against a null player; start, pause, seekTo and getAudioSessionId
     * assume a live one.
     */
    @Override
    public int getDuration() {
        // The controller may still ask after onDestroy released the player.
        return player != null ? player.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        player.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // The file is local, so no buffering is reported.
        return 0;
    }

    @Override
    public boolean canPause() {
        // Returning true for pausing and both seek directions lets the controller enable its
        // pause, rewind and fast-forward buttons.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }
}
