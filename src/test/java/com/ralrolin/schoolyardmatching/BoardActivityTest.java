/*
 * Robolectric tests of BoardActivity. Each board is started through an intent carrying a size
 * ordinal, and the test blocks until the activity reports loading complete. Cards are reached
 * through the FlipImageView held in each card view's tag and tapped with a click. The paused main
 * looper is then advanced so animations and sounds finish. Cards are paired by image filename. The
 * tests check matching, turning back, loading across a pause and resume, a theme with no cards,
 * game over, card counts per size and interstitial spacing.
 */
package com.ralrolin.schoolyardmatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ralrolin.schoolyardmatching.activities.BoardActivity;
import com.ralrolin.schoolyardmatching.activities.MenuActivity;
import com.ralrolin.schoolyardmatching.fragments.GameSizeFragment;
import com.ralrolin.schoolyardmatching.models.Board;
import com.ralrolin.schoolyardmatching.models.Card;

import fr.castorflex.android.flipimageview.library.FlipImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BoardActivityTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts from a freshly prepared host.
        Launcher.setUpHost();
    }

    static ActivityController<BoardActivity> startBoard(GameSizeFragment.BoardSize size) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoardActivity.class)
                .putExtra(BoardActivity.ARG_BOARD_SIZE, size.ordinal());
        ActivityController<BoardActivity> controller = Robolectric.buildActivity(BoardActivity.class, intent).setup();
        // Images load off the main thread, so the helper waits for the activity's flag before any
        // card is touched.
        Launcher.waitFor(controller.get()::getLoadingComplete);
        return controller;
    }

    static FlipImageView flipView(Card card) {
        return (FlipImageView) ((View) card.getView()).getTag();
    }

    /** Taps the card, then lets every animation and sound it starts run out. */
    static void tap(Card card) {
        flipView(card).performClick();
        // Two seconds of looper time lets the flip, the sounds and any turn-back or shrink finish
        // before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The dealt cards, grouped in pairs. */
    static List<Card[]> pairs(Board board) {
        Map<String, List<Card>> byImage = new HashMap<>();
        // Cards sharing an image filename form one pair, so a SMALL board's six cards give three
        // lists of two.
        for (int x = 0; x < board.Width(); x++)
            for (int y = 0; y < board.Height(); y++)
                byImage.computeIfAbsent(board.getCard(x, y).ImageFilename(), k -> new ArrayList<>()).add(board.getCard(x, y));
        List<Card[]> pairs = new ArrayList<>();
        // HashMap order makes get(0) an arbitrary pair, which is enough because any pair behaves
        // alike.
        for (List<Card> pair : byImage.values()) pairs.add(pair.toArray(new Card[0]));
        return pairs;
    }

    @Test
    public void matchingPairShrinksAwayWithTaDa() {
        BoardActivity board = startBoard(GameSizeFragment.BoardSize.MEDIUM).get();
        Card[] pair = pairs(board.getBoardModel()).get(0);
        // The back drawable is captured before the tap so identity comparisons can tell face from
        // back.
        Drawable back = flipView(pair[0]).getDrawable();

        tap(pair[0]);
        assertNotSame("face shown", back, flipView(pair[0]).getDrawable());
        assertTrue("flip sound", Launcher.played("flip.mp3"));
        assertTrue("the card's voice", Launcher.played(pair[0].SoundFilename()));
        tap(pair[1]);

        assertEquals(View.INVISIBLE, ((View) pair[0].getView()).getVisibility());
        assertEquals(View.INVISIBLE, ((View) pair[1].getView()).getVisibility());
        assertFalse(pair[0].IsActive());
        assertTrue(Launcher.played("Ta-Da.mp3"));
    }

    @Test
    public void unmatchedCardsTurnBack() {
        BoardActivity board = startBoard(GameSizeFragment.BoardSize.SMALL).get();
        List<Card[]> pairs = pairs(board.getBoardModel());
        // The first cards of two different pairs never match.
        Card first = pairs.get(0)[0], second = pairs.get(1)[0];
        Drawable back = flipView(first).getDrawable();

        tap(first);
        tap(second);

        assertTrue(first.IsFaceDown());
        assertTrue(second.IsFaceDown());
        // The very same back drawable object is restored on each card.
        assertSame(back, flipView(first).getDrawable());
        assertSame(back, flipView(second).getDrawable());
        assertEquals(View.VISIBLE, ((View) first.getView()).getVisibility());
        assertFalse(Launcher.played("Ta-Da.mp3"));
    }

    @Test
    public void tapWhileAnimationsQueuedIsIgnored() {
        BoardActivity board = startBoard(GameSizeFragment.BoardSize.SMALL).get();
        List<Card[]> pairs = pairs(board.getBoardModel());

        // No looper time passes between the clicks, so the first flip is still queued and the
        // second click is ignored.
        flipView(pairs.get(0)[0]).performClick();
        flipView(pairs.get(1)[0]).performClick();

        assertFalse(pairs.get(0)[0].IsFaceDown());
        assertTrue(pairs.get(1)[0].IsFaceDown());
    }

    @Test
    public void loadingCutShortByLeavingFinishesOnReturn() {
        // The paused executor holds the image loading until runAll, so the activity is stopped and
        // restarted before any image finishes.
        PausedExecutorService loader = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loader);
        ActivityController<BoardActivity> controller = Robolectric.buildActivity(BoardActivity.class).setup();

        controller.pause().stop();
        controller.restart().resume();
        loader.runAll();
        Launcher.waitFor(controller.get()::getLoadingComplete);

        // The held load still completes after the return, builds two table rows and dismisses the
        // spinner.
        assertEquals(2, ((TableLayout) controller.get().findViewById(R.id.board_tableLayout)).getChildCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A board whose theme folder holds no cards. */
    public static class EmptyThemeBoardActivity extends BoardActivity {
        @Override
        public AssetManager getAssets() {
            // The system AssetManager holds only framework assets, so the board's theme folder has
            // no cards.
            return AssetManager.getSystem();
        }
    }

    @Test
    public void boardThatCannotBeDealtDropsTheSpinnerAndStops() {
        ActivityController<EmptyThemeBoardActivity> controller = Robolectric.buildActivity(EmptyThemeBoardActivity.class).setup();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Pausing and stopping must still go through when no board was dealt.
        controller.pause().stop();
    }

    @Test
    public void gameOverShowsEndButtonsThatLeadBackToMenuOrANewBoard() {
        ActivityController<BoardActivity> controller = startBoard(GameSizeFragment.BoardSize.SMALL);
        BoardActivity board = controller.get();
        for (Card[] pair : pairs(board.getBoardModel())) {
            tap(pair[0]);
            tap(pair[1]);
        }
        // The extra three seconds let the game-over sequence finish before its views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        for (int id : new int[] {R.id.end_match, R.id.end_match_overlay, R.id.endButtonWrapper, R.id.returnToMenu, R.id.restartGame})
            assertEquals(View.VISIBLE, board.findViewById(id).getVisibility());
        assertTrue(Launcher.played("cheering.mp3"));
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("game_finished")));

        board.findViewById(R.id.returnToMenu).performClick();
        // getNextStartedActivity consumes the intent, so the later call sees only the restart's
        // intent.
        Intent menu = shadowOf(board).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());

        board.findViewById(R.id.restartGame).performClick();
        // Idling commits the dialog fragment's transaction so findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        GameSizeFragment dialog = (GameSizeFragment) board.getSupportFragmentManager().findFragmentByTag("dialog");
        ((RadioButton) dialog.getView().findViewById(R.id.gameSizeLarge)).performClick();
        Intent next = shadowOf(board).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(GameSizeFragment.BoardSize.LARGE.ordinal(), next.getIntExtra(BoardActivity.ARG_BOARD_SIZE, -1));
        // Picking a size starts a new board with that size and finishes the current one.
        assertTrue(board.isFinishing());
    }

    @Test
    public void sizesDealSixTenAndEighteenCards() {
        // Indexed by ordinal, so the first size constant must deal 6 cards, the second 10 and the
        // third 18, that is 3, 5 and 9 pairs.
        int[] expected = {6, 10, 18};
        for (GameSizeFragment.BoardSize size : GameSizeFragment.BoardSize.values()) {
            BoardActivity board = startBoard(size).get();
            assertEquals(expected[size.ordinal()], board.getBoardModel().TotalNumCards());
            TableLayout table = (TableLayout) board.findViewById(R.id.board_tableLayout);
            int shown = 0;
            // Cells across all rows must equal the model's card count, so no dealt card is left
            // out of the table.
            for (int r = 0; r < table.getChildCount(); r++) shown += ((TableRow) table.getChildAt(r)).getChildCount();
            assertEquals(expected[size.ordinal()], shown);
        }
    }

    @Test
    public void interstitialShowsAtMostOnceAnHour() {
        // The first board shows one interstitial, and the second board, within the hour, logs
        // none.
        startBoard(GameSizeFragment.BoardSize.SMALL).get().displayInterstitial();
        BoardActivity second = startBoard(GameSizeFragment.BoardSize.SMALL).get();
        second.displayInterstitial();
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());

        // An hour and a minute later:
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(second);
        // Moving the stored time back by 3,660,000 ms puts the last ad more than an hour ago, so
        // the next display is allowed.
        prefs.edit().putLong("LAST_AD_TIME", prefs.getLong("LAST_AD_TIME", 0) - Duration.ofMinutes(61).toMillis()).commit();
        second.displayInterstitial();
        assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());
    }
}
