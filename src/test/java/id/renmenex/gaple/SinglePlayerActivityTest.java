/*
 * Starts SinglePlayerActivity with the extras the main menu builds and lets it play against the
 * computer under Robolectric. The local seat's turns are driven through GameTableDriver's drag
 * helper. The tests check that a two-player round settles with the two-coin pot paid to the
 * winner, and that three- and four-player tables deal and reach a played tile. They also check
 * that a one-player request becomes a two-seat table, and that back pressed before the table is
 * laid out finishes the activity.
 */
package id.renmenex.gaple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import id.renmenex.gaple.ads.SessionManager;
import id.renmenex.gaple.game.GameTableDriver;
import id.renmenex.gaple.game.model2.TimingSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SinglePlayerActivityTest {

    /** The Intent MainActivity's single-player menu builds, with no session (coin 1). */
    private static Intent intent(int players) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SinglePlayerActivity.class);
        intent.putExtra("total_player", players);
        // Rules come from the stored configuration through SessionManager.loadConfig. The timing
        // settings carry a coin of 1, which the settlement test counts as each seat's ante.
        intent.putExtra("game_rules", SessionManager.loadConfig(RuntimeEnvironment.getApplication()).toJson());
        TimingSettings settings = new TimingSettings();
        settings.setCoin(1);
        intent.putExtra("game_config", settings.toJson());
        intent.putExtra("scale_dialog", 1f);
        return intent;
    }

    private static SinglePlayerActivity start(int players) {
        return Robolectric.buildActivity(SinglePlayerActivity.class, intent(players)).setup().visible().get();
    }

    @Test
    public void twoPlayerGamePlaysARoundToItsSettlement() throws Exception {
        SinglePlayerActivity game = start(2);
        // Waits up to 100 steps of 100 ms until seat 1's coins are non-zero, which shows that the
        // seats have been filled.
        for (int i = 0; i < 100 && game.getPlayerInfo(1).coins == 0; i++)
            GameTableDriver.idle(100);
        // The first launch shows the help; the player closes it.
        if (ShadowDialog.getLatestDialog() != null)
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_yes).performClick();
        // Each seat has paid its ante into the pot.
        int[] afterAnte = {game.getPlayerInfo(0).coins, game.getPlayerInfo(1).coins};
        int localDrops = 0;
        // Up to 4000 steps of 100 ms play round 1. On each step where seat 0 has the turn, a
        // fitting tile is dragged, and the drop is counted only when the hand shrank.
        for (int i = 0; i < 4000 && game.getRound() == 1; i++) {
            GameTableDriver.idle(100);
            if (game.getCurrentPlayer() == 0 && GameTableDriver.dragPlayableTile(game))
                localDrops++;
        }
        // The settlement dialog can appear some time after the round counter moves on, so this
        // waits for the latest dialog to be showing.
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++)
            GameTableDriver.idle(100);
        assertEquals(2, game.getRound());
        assertTrue(localDrops > 0);
        assertEquals(game.getString(R.string.game_popup_next_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
        // The pot of two antes went to the winner.
        int winner = game.getCurrentPlayer();
        // The current player after settlement is taken as the winner. For example, if seat 0 held
        // 9 after the ante and won, it now holds 11, and seat 1 keeps its after-ante amount.
        assertEquals(afterAnte[winner] + 2, game.getPlayerInfo(winner).coins);
        assertEquals(afterAnte[1 - winner], game.getPlayerInfo(1 - winner).coins);
    }

    @Test
    public void threeAndFourPlayerTablesDealAndPlayAndOnePlayerBecomesTwo() {
        // Each pair is the requested player count and the seat count expected: 3 stays 3, 4 stays
        // 4, and 1 becomes 2.
        int[][] counts = {{3, 3}, {4, 4}, {1, 2}};
        for (int[] count : counts) {
            SinglePlayerActivity game = start(count[0]);
            // getOpenEndA stays -1 until a first tile has been laid.
            for (int i = 0; i < 400 && game.getOpenEndA() == -1; i++)
                GameTableDriver.idle(100);
            assertEquals(count[1], game.getPlayerCount());
            assertTrue("a tile was played at " + count[0], game.getOpenEndA() != -1);
            // A local hand of six or more tiles shows that the deal reached seat 0.
            assertTrue(GameTableDriver.handSize(game) >= 6);
        }
    }

    @Test
    public void backBeforeTheTableIsLaidOutClosesTheGame() {
        // Not yet shown, so the table has no size and is not laid out.
        SinglePlayerActivity game = Robolectric.buildActivity(SinglePlayerActivity.class, intent(2)).create().start().resume().get();
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }
}
