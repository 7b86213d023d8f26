/*
 * Deals fixed hands of double-six tiles to a GameTableDriver, replays scripted moves that each
 * start with the seat, and checks the round result under gaple calculation rules 7, 8 and 9. One
 * test ends with a seat emptying its hand. The others share one blocked four-seat round and change
 * only the tiles each seat keeps, so the outcome rests on those hands alone.
 */
package id.renmenex.gaple.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import id.renmenex.gaple.R;
import id.renmenex.gaple.game.model2.RuleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class RoundScoringTest {

    /**
     * Each test changes only the calculation rule; the other setting is fixed at 1 for every round
     * built here.
     */
    private static RuleSettings rules(int gapleCalculation) {
        RuleSettings rules = new RuleSettings();
        rules.setStartCardRound1(1);
        rules.setGapleCalculation(gapleCalculation);
        return rules;
    }

    @Test
    public void normalWinScoresTheOtherHandWithADeadDoubleZero() {
        // Seat 0 empties its hand; seat 1 keeps 0-0 while the six other 0 tiles lie on the table.
        int[][][] hands = {
                {{0, 3}, {3, 6}, {4, 6}, {0, 4}, {0, 5}, {5, 6}, {1, 1}},
                {{0, 6}, {2, 6}, {0, 2}, {0, 1}, {1, 2}, {1, 6}, {0, 0}}};
        // These 14 tiles and the 14 in the hands make up all 28.
        int[][] pile = {{2, 2}, {2, 3}, {2, 4}, {2, 5}, {3, 3}, {3, 4}, {3, 5}, {4, 4}, {4, 5}, {5, 5}, {6, 6}, {1, 3}, {1, 4}, {1, 5}};
        GameTableDriver game = new GameTableDriver();
        game.start(2, rules(9), GameTableDriver.deck(hands, pile));
        // Seats alternate, starting with seat 0. Seat 0 plays all seven of its tiles, while seat 1
        // plays all but 0-0, which is left as its only tile.
        int[][] moves = {{0, 0, 3, 0}, {1, 0, 6, 1}, {0, 3, 6, 2}, {1, 2, 6, 1}, {0, 4, 6, 2}, {1, 0, 2, 1}, {0, 0, 4, 2},
                {1, 0, 1, 1}, {0, 0, 5, 2}, {1, 1, 2, 1}, {0, 5, 6, 2}, {1, 1, 6, 2}, {0, 1, 1, 2}};
        for (int[] move : moves)
            game.play(move);
        GameTableDriver.idle(500);
        // Seat 1 holds nothing but the 0-0, so the expected 25 is that tile's value alone.
        assertArrayEquals(new int[] {25, 0, 1}, game.roundEnd);
        assertEquals("25", ((TextView) game.table.findViewById(R.id.text_message_score_player_3)).getText().toString());
        assertEquals(game.table.getString(R.string.game_player_win),
                ((TextView) game.table.findViewById(R.id.text_message_score_player_1)).getText().toString());
    }

    // Four seats block on 0 after seat 3's move: each seat plays these three tiles and keeps four.
    private static final int[][][] BLOCKED_PLAYS = {{{0, 0}, {2, 6}, {0, 1}}, {{0, 3}, {4, 6}, {0, 5}},
            {{0, 2}, {1, 6}, {5, 6}}, {{3, 6}, {0, 4}, {0, 6}}};
    /**
     * Twelve moves, three per seat in turn 0, 1, 2, 3, each playing exactly that seat's
     * BLOCKED_PLAYS tiles; the last move is seat 3's.
     */
    private static final int[][] BLOCKED_MOVES = {{0, 0, 0, 0}, {1, 0, 3, 1}, {2, 0, 2, 2}, {3, 3, 6, 1}, {0, 2, 6, 2},
            {1, 4, 6, 1}, {2, 1, 6, 2}, {3, 0, 4, 1}, {0, 0, 1, 2}, {1, 0, 5, 1}, {2, 5, 6, 1}, {3, 0, 6, 1}};

    /**
     * kept must give each of the four seats exactly four tiles, or arraycopy throws.
     */
    private static GameTableDriver blockedRound(int gapleCalculation, int[][][] kept) {
        int[][][] hands = new int[4][][];
        for (int s = 0; s < 4; s++) {
            hands[s] = new int[7][];
            System.arraycopy(BLOCKED_PLAYS[s], 0, hands[s], 0, 3);
            System.arraycopy(kept[s], 0, hands[s], 3, 4);
        }
        GameTableDriver game = new GameTableDriver();
        // With no pile, all 28 tiles sit in the four hands, so there is nothing to draw.
        game.start(4, rules(gapleCalculation), GameTableDriver.deck(hands, new int[0][]));
        for (int[] move : BLOCKED_MOVES)
            game.play(move);
        GameTableDriver.idle(500);
        return game;
    }

    // Scores 22, 13, 28 and 77: seat 3 holds 6-6 while the six other 6 tiles lie on the table.
    private static final int[][][] KEPT = {{{1, 4}, {1, 5}, {2, 3}, {3, 3}}, {{1, 1}, {1, 2}, {1, 3}, {2, 2}},
            {{2, 4}, {2, 5}, {3, 4}, {4, 4}}, {{6, 6}, {3, 5}, {4, 5}, {5, 5}}};

    @Test
    public void blockedRoundUnderRule7GoesToTheLastPlayerOrTheSeatBefore() {
        // Seat 3 moved last, so the expected 2 is the seat before it.
        assertEquals(2, blockedRound(7, KEPT).roundEnd[1]);
    }

    @Test
    public void blockedRoundUnderRule8GoesToTheLastPlayerOrTheSeatAfter() {
        // The expected 0 is the seat after seat 3, wrapping round the four seats.
        assertEquals(0, blockedRound(8, KEPT).roundEnd[1]);
    }

    @Test
    public void blockedRoundUnderRule9GoesToTheLowestHandAndCountsADeadDoubleSix() {
        GameTableDriver game = blockedRound(9, KEPT);
        // 140 is 22 + 13 + 28 + 77, the sum of all four hands, and seat 1 wins with the lowest,
        // 13. Seat 3's other three tiles add up to 27, so the expected 77 counts the dead 6-6 as
        // 50.
        assertArrayEquals(new int[] {140, 1, 0}, game.roundEnd);
        assertEquals("77", ((TextView) game.table.findViewById(R.id.text_message_score_player_4)).getText().toString());
    }

    @Test
    public void rule9TieOnScoreTilesAndDoublesGoesToTheLowerDoublesOfTheTiedSeats() {
        // Seats 1 and 2 tie on 19 with one double each (1-1 and 2-2); seat 0 holds no double but scores 28.
        int[][][] kept = {{{2, 4}, {2, 5}, {3, 4}, {3, 5}}, {{1, 1}, {1, 2}, {1, 4}, {4, 5}},
                {{2, 2}, {1, 3}, {1, 5}, {2, 3}}, {{6, 6}, {3, 3}, {4, 4}, {5, 5}}};
        // Seat 0 has 28 and seat 3 has 6-6 plus three more doubles. Of the two 19s, seat 1 wins
        // because 1-1 is lower than 2-2.
        assertEquals(1, blockedRound(9, kept).roundEnd[1]);
    }

    @Test
    public void rule9FullTieIsDrawnAmongTheTiedSeats() {
        // Seats 2 and 3 tie on everything (22, no doubles); seats 0 and 1 score more.
        int[][][] kept = {{{1, 1}, {2, 2}, {3, 3}, {6, 6}}, {{3, 4}, {4, 4}, {4, 5}, {5, 5}},
                {{1, 2}, {1, 3}, {2, 5}, {3, 5}}, {{1, 4}, {1, 5}, {2, 3}, {2, 4}}};
        int winner = blockedRound(9, kept).roundEnd[1];
        // Either tied seat may be drawn, so the check accepts both.
        assertTrue("winner " + winner, winner == 2 || winner == 3);
    }
}
