/*
 * Checks how settings and screen changes steer the sound. The music entry in the settings list
 * pauses and resumes BackgroundMusicService's player. Leaving the last screen stops the music
 * after a delay, but a screen that binds next keeps it going. The board plays or skips flip
 * effects and card voices according to the preferences. Music state is read from the service's
 * mPlayer field by reflection, and time passes only as the main looper is idled.
 */
package com.ralrolin.schoolyardmatching;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralrolin.schoolyardmatching.activities.BoardActivity;
import com.ralrolin.schoolyardmatching.activities.MenuActivity;
import com.ralrolin.schoolyardmatching.activities.SettingsActivity;
import com.ralrolin.schoolyardmatching.fragments.GameSizeFragment;
import com.ralrolin.schoolyardmatching.models.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicAndSettingsTest {
    @Before
    public void setUp() throws Exception {
        Launcher.setUpHost();
    }

    /**
     * A null player means playback was never set up, which counts as not playing.
     */
    private static boolean musicPlaying() {
        MediaPlayer player = ReflectionHelpers.getField(Launcher.musicService, "mPlayer");
        return player != null && player.isPlaying();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void musicSettingPausesAndRestartsTheMusic() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling for zero time runs the tasks already due, so the binding and the start of
        // playback complete.
        idle(0);
        assertTrue(musicPlaying());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

        // Item 0 is the music toggle; each click flips the stored enableBgMusic value, and the
        // player follows without any idling.
        shadowOf(settings.getListView()).performItemClick(0);
        assertFalse(musicPlaying());
        assertFalse(prefs.getBoolean("enableBgMusic", true));

        shadowOf(settings.getListView()).performItemClick(0);
        assertTrue(musicPlaying());
        assertTrue(prefs.getBoolean("enableBgMusic", false));
    }

    @Test
    public void leavingAScreenPausesTheMusicUnlessTheNextScreenBinds() {
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        idle(0);
        assertTrue(musicPlaying());

        menu.pause();
        // The settings screen is set up between the menu's pause and stop, as when one activity
        // opens another, so the service never loses its last binder and 3 s later the music still
        // plays.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        menu.stop();
        idle(3);
        assertTrue(musicPlaying());

        // With settings also stopped and nothing left bound, 3 s of idling is enough for the music
        // to stop.
        settings.pause().stop();
        idle(3);
        assertFalse(musicPlaying());
    }

    @Test
    public void boardHonoursTheVoiceAndEffectSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes at once, so the board created on the next line already sees voices turned
        // off.
        prefs.edit().putBoolean("enableVoices", false).commit();
        Card card = BoardActivityTest.startBoard(GameSizeFragment.BoardSize.SMALL).get().getBoardModel().getCard(0, 0);
        BoardActivityTest.tap(card);
        assertTrue(Launcher.played("flip.mp3"));
        assertFalse(Launcher.played(card.SoundFilename()));

        prefs.edit().putBoolean("enableVoices", true).putBoolean("enableSFX", false).commit();
        // Clearing the list keeps the first board's sounds from passing the checks for the second
        // board.
        Launcher.playedSounds.clear();
        card = BoardActivityTest.startBoard(GameSizeFragment.BoardSize.SMALL).get().getBoardModel().getCard(0, 0);
        BoardActivityTest.tap(card);
        assertFalse(Launcher.played("flip.mp3"));
        assertTrue(Launcher.played(card.SoundFilename()));
    }
}
