/*
 * Tests the model layer against the real "animals" theme assets. Theme pairs each picture with its
 * voice file, and Board deals every card twice. Board also reports flips, matches, mismatches and
 * game over to its listeners, and reset drops a half-made pair. BoardActivity's sample-size helper
 * picks a power-of-two downscale for card pictures.
 */
package com.ralrolin.schoolyardmatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.ralrolin.schoolyardmatching.activities.BoardActivity;
import com.ralrolin.schoolyardmatching.models.Board;
import com.ralrolin.schoolyardmatching.models.BoardChangeEvent.BoardChangeEventType;
import com.ralrolin.schoolyardmatching.models.BoardChangeListener;
import com.ralrolin.schoolyardmatching.models.Card;
import com.ralrolin.schoolyardmatching.models.Theme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    /**
     * Each call builds a new theme from the application's assets, and by the first test the
     * animals folder yields ten cards.
     */
    private static Theme theme() {
        return new Theme(RuntimeEnvironment.getApplication().getAssets(), "animals");
    }

    @Test
    public void themeJoinsThePictureAndVoiceOfOneBaseName() {
        List<Card> cards = theme().Cards();
        assertEquals(10, cards.size());
        for (Card card : cards) {
            assertTrue(card.ImageFilename().startsWith("themes/animals/"));
            // The voice file has the picture's path with .mp3 in place of .png.
            assertEquals(card.ImageFilename().replace(".png", ".mp3"), card.SoundFilename());
        }
    }

    @Test
    public void boardDealsEachCardExactlyTwice() throws Exception {
        // The first argument is the x range (6) and the second the y range (3), so 18 slots hold 9
        // distinct cards twice each and one of the theme's ten cards is left out.
        Board board = new Board(6, 3, theme());
        Map<String, Integer> counts = new HashMap<>();
        for (int x = 0; x < 6; x++)
            for (int y = 0; y < 3; y++)
                counts.merge(board.getCard(x, y).ImageFilename(), 1, Integer::sum);
        assertEquals(9, counts.size());
        for (int n : counts.values()) assertEquals(2, n);
    }

    @Test
    public void turnsMatchTurnBackAndEndTheGame() throws Exception {
        Board board = new Board(2, 2, theme());
        List<BoardChangeEventType> events = new ArrayList<>();
        // The cast fixes the lambda's target type as BoardChangeListener, and the listener records
        // only each event's type, in order.
        board.register((BoardChangeListener) e -> events.add(e.eventType));
        Card[] cards = {board.getCard(0, 0), board.getCard(0, 1), board.getCard(1, 0), board.getCard(1, 1)};
        // A 2x2 board holds two pairs, so exactly one other card matches first; other ends up as
        // the last of the two cards that don't match.
        Card first = cards[0], other = null, twin = null;
        for (Card c : cards) {
            if (c == first) continue;
            if (c.isMatch(first)) twin = c; else other = c;
        }

        first.flip();
        other.flip();
        // A mismatch gives two flips, then NO_MATCH, and both cards are face down again at once,
        // with no timer to wait for.
        assertEquals(Arrays.asList(BoardChangeEventType.CARD_FLIP, BoardChangeEventType.CARD_FLIP, BoardChangeEventType.CARD_NO_MATCH), events);
        assertTrue(first.IsFaceDown() && other.IsFaceDown());

        events.clear();
        first.flip();
        twin.flip();
        assertEquals(Arrays.asList(BoardChangeEventType.CARD_FLIP, BoardChangeEventType.CARD_FLIP, BoardChangeEventType.CARD_MATCH), events);
        // Matched cards become inactive, which is how the loop below skips them.
        assertFalse(first.IsActive() || twin.IsActive());

        events.clear();
        // Flipping the two cards still active completes the last pair, and GAME_OVER comes as the
        // final event.
        for (Card c : cards) if (c.IsActive()) c.flip();
        assertEquals(BoardChangeEventType.GAME_OVER, events.get(events.size() - 1));
    }

    @Test
    public void resetDropsTheHalfMadePair() throws Exception {
        Board board = new Board(2, 2, theme());
        board.getCard(0, 0).flip();
        // The listener is registered after reset, so it sees only the events that follow; one flip
        // then gives a lone CARD_FLIP, with no comparison against the card turned before the
        // reset.
        board.reset();
        List<BoardChangeEventType> events = new ArrayList<>();
        board.register((BoardChangeListener) e -> events.add(e.eventType));

        board.getCard(0, 0).flip();
        assertEquals(Arrays.asList(BoardChangeEventType.CARD_FLIP), events);
        assertFalse(board.getCard(0, 0).IsFaceDown());
    }

    @Test
    public void sampleSizeHalvesWhileBothSidesStayLargerThanTheCard() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 400;
        options.outHeight = 600;
        // Worked case: halving 400x600 once gives 200x300, and a second halving would land exactly
        // on 100x150, which is not larger, so the result is 2. A request one pixel smaller,
        // 99x149, allows that second halving and gives 4, while a request equal to the picture
        // gives 1.
        assertEquals(2, BoardActivity.calculateInSampleSize(options, 100, 150));
        assertEquals(4, BoardActivity.calculateInSampleSize(options, 99, 149));
        assertEquals(1, BoardActivity.calculateInSampleSize(options, 400, 600));
    }
}
