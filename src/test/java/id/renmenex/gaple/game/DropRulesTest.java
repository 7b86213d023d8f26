/*
 * Checks GameActivity's rules for where a dragged tile may land, using GameTableDriver with a
 * fixed four-seat deal. table builds a game with a chosen first-round start rule and rule 6 for
 * later rounds, then waits for seat 0's turn and installs the driver's recorder. Each drop then
 * adds a string naming its outcome to drops, and a legal drop is played. The cases cover each
 * start rule's first tile, the start after a round a leaver ended, placement at the matching end,
 * and a computer move for a seat with nothing that fits.
 */
package id.renmenex.gaple.game;

import static org.junit.Assert.assertEquals;

import id.renmenex.gaple.R;
import id.renmenex.gaple.game.model2.RuleSettings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class DropRulesTest {
    /**
     * Seven tiles per seat, 28 in all, deal the full double-six set with no pile. Seat 0 holds
     * 0-0, 1-1, 6-6 and the non-double 2-3, which the start-rule cases use.
     */
    private static final int[][][] HANDS = {
            {{0, 0}, {0, 1}, {1, 1}, {2, 3}, {1, 2}, {3, 4}, {6, 6}},
            {{0, 3}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {2, 2}, {2, 4}},
            {{0, 2}, {2, 5}, {2, 6}, {3, 3}, {3, 5}, {4, 4}, {4, 5}},
            {{3, 6}, {0, 4}, {0, 5}, {0, 6}, {4, 6}, {5, 5}, {5, 6}}};

    private static GameTableDriver table(int startRule) {
        RuleSettings rules = new RuleSettings();
        rules.setStartCardRound1(startRule);
        rules.setStartCardRound(6);
        GameTableDriver game = new GameTableDriver();
        game.start(4, rules, GameTableDriver.deck(HANDS, new int[0][]));
        assertEquals(0, game.awaitTurn());
        game.table.setCardActionListener(game.dropRecorder);
        return game;
    }

    @Test
    public void firstTileDropFollowsTheRoundsStartRule() throws Exception {
        // Each case is {start rule, tile, expected outcome}. For example, under rule 2 a centre
        // drop of 0-1 records "double 0 needed" and plays nothing, while under rule 1 the tile 2-3
        // is placed in the centre.
        String[][] cases = {{"2", "0", "1", "double 0 needed"}, {"4", "6", "6", "no 0-0 or 6-6"},
                {"5", "1", "1", "no double"}, {"1", "2", "3", "centre 2-3"}};
        for (String[] c : cases) {
            // Each case gets a fresh table, because an accepted drop changes the board.
            GameTableDriver game = table(Integer.parseInt(c[0]));
            game.drop(Integer.parseInt(c[1]), Integer.parseInt(c[2]), R.id.layout_table_center);
            assertEquals("rule " + c[0], Arrays.asList(c[3]), game.drops);
        }
    }

    @Test
    public void afterARoundALeaverEndedOnlyADoubleMayStartWhenTheRuleAsksForOne() throws Exception {
        GameTableDriver game = table(1);
        // Seat 3 leaves: the round ends on the lowest hand, seat 0's, which starts the next one.
        game.table.finishRound(-1, 3);
        // Seat 0 is settled as winner, and the loop then waits until the listener logs "settled
        // 0".
        game.table.settleRound(0, -1);
        for (int i = 0; i < 100 && !game.events.contains("settled 0"); i++)
            GameTableDriver.idle(50);
        // roundEnd is cleared so that awaitTurn waits for a turn in round 2 instead of returning
        // -1 at once.
        game.roundEnd = null;
        game.table.startNewRound();
        assertEquals(0, game.awaitTurn());
        assertEquals(2, game.table.getRound());
        game.table.setCardActionListener(game.dropRecorder);
        // 2-3 is not a double, so the drop is refused with "a double needed" and nothing is
        // placed.
        game.drop(2, 3, R.id.layout_table_center);
        assertEquals(Arrays.asList("a double needed"), game.drops);
    }

    @Test
    public void laterDropGoesToTheEndItMatches() throws Exception {
        GameTableDriver game = table(1);
        // 0-0 opens the centre. 0-3 then goes on end A, 0-2 on end B and 3-6 on end A, which
        // leaves the open ends at 6 and 2.
        game.drop(0, 0, R.id.layout_table_center);
        game.play(1, 0, 3, 1);
        game.play(2, 0, 2, 2);
        game.play(3, 3, 6, 1);
        assertEquals(0, game.awaitTurn());
        game.table.setCardActionListener(game.dropRecorder);
        // 3-4 fits neither 6 nor 2, so it records nothing. 1-2 matches end B's 2 and leaves 1 open
        // there.
        game.drop(3, 4, R.id.card_awal);
        game.drop(1, 2, R.id.card_awal);
        assertEquals(Arrays.asList("centre 0-0", "end B 1-2"), game.drops);
        assertEquals(1, game.table.getOpenEndB());
    }

    @Test
    public void aComputerMoveForASeatWithNoTileThatFitsPlaysNothing() {
        // Seat 0 holds every 0 tile: after its 0-0 the other seats pass.
        int[][][] hands = {{{0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {0, 6}},
                {{1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {2, 2}},
                {{2, 3}, {2, 4}, {2, 5}, {2, 6}, {3, 3}, {3, 4}, {3, 5}},
                {{3, 6}, {4, 4}, {4, 5}, {4, 6}, {5, 5}, {5, 6}, {6, 6}}};
        RuleSettings rules = new RuleSettings();
        rules.setStartCardRound1(1);
        GameTableDriver game = new GameTableDriver();
        game.start(4, rules, GameTableDriver.deck(hands, new int[0][]));
        game.play(0, 0, 0, 0);
        assertEquals(0, game.awaitTurn());
        // Seat 1 is made current and a computer move is asked for. Both ends still reading 0 after
        // 500 ms shows that nothing was placed.
        game.table.setCurrentPlayer(1);
        game.table.playComputerMove(0);
        GameTableDriver.idle(500);
        assertEquals(0, game.table.getOpenEndA());
        assertEquals(0, game.table.getOpenEndB());
    }
}
