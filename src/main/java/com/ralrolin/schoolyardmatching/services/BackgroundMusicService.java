/*
 * Screens bind through LocalBinder and call startMusic. On leaving, a screen calls
 * pauseMusicDelayed, which posts mPause on a main-looper handler. cancelPauseMusic or another
 * delayed call removes the pending pause, and pauseMusic pauses at once. The MediaPlayer is
 * created on the first start and kept, and onDestroy releases it.
 */
package com.ralrolin.schoolyardmatching.services;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the looping background track for every screen. Screens leaving ask for a delayed pause,
 * which the next screen's binding cancels, so the music carries on across screen changes.
 */
public class BackgroundMusicService extends Service {
    private static final String TAG = "BackgroundMusicService";
    private static final String TRACK = "background_music.mp3";
    /**
     * A pause requested at time T takes effect at T + 1000 ms unless cancelled first.
     */
    private static final int PAUSE_DELAY_MS = 1000;

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mPlayer;

    private final Runnable mPause = new Runnable() {
        public void run() {
            pauseMusic();
        }
    };

    public class LocalBinder extends Binder {
        public BackgroundMusicService getServerInstance() {
            return BackgroundMusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it, because its life rests on
        // bound screens.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track if the enableBgMusic preference is on, or always when forced. A playing track
     * is left alone; a forced start begins the track anew.
     */
    public void startMusic(boolean force) {
        // An unset preference reads as true, so music plays by default.
        if (!force && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableBgMusic", true))
            return;
        try {
            // The player is built and prepared once, and later calls reuse it.
            if (mPlayer == null) {
                AssetFileDescriptor afd = getAssets().openFd(TRACK);
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has taken it.
                afd.close();
                mPlayer.setLooping(true);
                mPlayer.prepare();
            }
            if (!mPlayer.isPlaying()) {
                // The forced restart from 0 applies only when the track is not already playing.
                if (force)
                    mPlayer.seekTo(0);
                mPlayer.start();
            }
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
        }
    }

    public void pauseMusic() {
        // An immediate pause also drops any pending delayed pause.
        mHandler.removeCallbacks(mPause);
        if (mPlayer != null && mPlayer.isPlaying())
            mPlayer.pause();
    }

    public void pauseMusicDelayed() {
        // Re-posting restarts the delay, so calls 500 ms apart pause 1000 ms after the second
        // call.
        mHandler.removeCallbacks(mPause);
        mHandler.postDelayed(mPause, PAUSE_DELAY_MS);
    }

    public void cancelPauseMusic() {
        mHandler.removeCallbacks(mPause);
    }

    @Override
    public void onDestroy() {
        // Removing the pending pause keeps mPause from touching the player after it is released.
        mHandler.removeCallbacks(mPause);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }
}
