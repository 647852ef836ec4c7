/*
 * Drives the menu screen under Robolectric after Launcher.setUpHost has bound the music service
 * and the billing binder and begun recording sounds. It checks what the menu shows, that it starts
 * the music, that the upgrade button animates only after about ten seconds of main-looper time,
 * and where the play and settings buttons lead. Each test opens the menu through
 * Launcher.startMenu, which returns only once the billing outcome is stored.
 */
package com.ralrolin.schoolyardmatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.ralrolin.schoolyardmatching.activities.BoardActivity;
import com.ralrolin.schoolyardmatching.activities.MenuActivity;
import com.ralrolin.schoolyardmatching.activities.SettingsActivity;
import com.ralrolin.schoolyardmatching.fragments.GameSizeFragment;
import com.ralrolin.schoolyardmatching.services.BackgroundMusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts with the pro and billing flags cleared, an
        // empty list of played sounds and fresh service bindings.
        Launcher.setUpHost();
    }

    @Test
    public void menuOpensWithMusicAndTheUpgradeButtonWobbles() {
        MenuActivity menu = Launcher.startMenu();

        for (int id : new int[] {R.id.button_play, R.id.button_settings, R.id.upgrade_to_pro, R.id.adView})
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        // The menu starts the music service as well as binding it, and the shadow application
        // records the started intent.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundMusicService.class.getName(), service.getComponent().getClassName());
        assertTrue(Launcher.played("background_music.mp3"));

        View upgrade = menu.findViewById(R.id.upgrade_to_pro);
        // After 9.9 s of looper time there is no animation yet, and after 10.1 s there is exactly
        // one, so the wobble first runs between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertTrue(shadowOf(upgrade).getAnimations().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, shadowOf(upgrade).getAnimations().size());
    }

    @Test
    public void playAsksTheSizeAndOpensThatBoard() {
        MenuActivity menu = Launcher.startMenu();
        menu.findViewById(R.id.button_play).performClick();
        // Idling lets the dialog's fragment transaction commit; otherwise findFragmentByTag can
        // still return null.
        shadowOf(Looper.getMainLooper()).idle();

        GameSizeFragment dialog = (GameSizeFragment) menu.getSupportFragmentManager().findFragmentByTag("dialog");
        ((RadioButton) dialog.getView().findViewById(R.id.gameSizeMedium)).performClick();

        Intent board = shadowOf(menu).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), board.getComponent().getClassName());
        // The size travels as the enum ordinal, and the default of -1 makes a missing extra fail
        // the check.
        assertEquals(GameSizeFragment.BoardSize.MEDIUM.ordinal(), board.getIntExtra(BoardActivity.ARG_BOARD_SIZE, -1));
        // The tracker here logs each hit map under the "Tracker" tag, so the log text is searched
        // for the event name and the chosen size.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream()
                .anyMatch(l -> l.msg.contains("game_difficulty") && l.msg.contains("MEDIUM")));
    }

    @Test
    public void settingsButtonOpensTheSettings() {
        MenuActivity menu = Launcher.startMenu();
        menu.findViewById(R.id.button_settings).performClick();
        // The start is recorded when the click happens, so no looper idle is needed before reading
        // it.
        assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
