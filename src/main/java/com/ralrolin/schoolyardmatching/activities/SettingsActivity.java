/*
 * Shows the settings screen from the settings XML, and applies changes to the background-music
 * checkbox to the shared music service straight away. It binds to the service in onStart and
 * unbinds in onStop, the same way the menu does. Like the menu, it cancels any pending delayed
 * pause when it connects, and queues one when it pauses, so the music continues while the user
 * moves between the two screens.
 */
package com.ralrolin.schoolyardmatching.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ralrolin.schoolyardmatching.R;
import com.ralrolin.schoolyardmatching.services.BackgroundMusicService;

public class SettingsActivity extends PreferenceActivity{
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    private CheckBoxPreference enableBgMusic;
    BackgroundMusicService mMusicService;
    boolean mBound = false;

    /**
     * Returning true lets the checkbox save the new value; mMusicService has to be bound already
     * when the box is toggled.
     */
    Preference.OnPreferenceChangeListener bgMusicListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (!(boolean)newValue) {
                mMusicService.pauseMusic();
            } else {
                // Passing true forces a restart, unlike the false passed on connect and resume,
                // which leaves a running track alone.
                mMusicService.startMusic(true);
            }
            return true;
        }
    };

    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Google Analytics
        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(getString(R.string.ga_trackingId));
        tracker.enableExceptionReporting(true);
        // Unlike the menu, this screen sets advertising-ID collection to false on the tracker it
        // creates.
        tracker.enableAdvertisingIdCollection(false);
        tracker.enableAutoActivityTracking(true);

        addPreferencesFromResource(R.xml.settings);

        // The key must match the "enableBgMusic" preference that MenuActivity reads with a default
        // of true.
        enableBgMusic = (CheckBoxPreference)findPreference("enableBgMusic");
        enableBgMusic.setOnPreferenceChangeListener(bgMusicListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to BackgroundMusicService
        Intent intent = new Intent (this, BackgroundMusicService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from BackgroundMusicService
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            BackgroundMusicService.LocalBinder binder = (BackgroundMusicService.LocalBinder) service;
            mMusicService = binder.getServerInstance();
            mBound = true;
            // Cancels a delayed pause queued by the menu's onPause, so opening settings does not
            // stop the music.
            mMusicService.cancelPauseMusic();
            mMusicService.startMusic(false); // will not reset unless stopped in settings
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    public void onResume() {
        if (mMusicService != null) mMusicService.startMusic(false); // don't reset music track
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mMusicService != null) mMusicService.pauseMusicDelayed();
        super.onPause();
    }
}
