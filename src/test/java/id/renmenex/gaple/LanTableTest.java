package id.renmenex.gaple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import id.renmenex.gaple.ads.SessionManager;
import id.renmenex.gaple.game.GameActivity;
import id.renmenex.gaple.game.GameTableDriver;
import id.renmenex.gaple.game.model2.TimingSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A LAN host and a client in one JVM: the client joins over loopback TCP with the extras the host's advert carries. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LanTableTest {

    /**
     * Polls in 100 ms idle steps for up to 60 s of wall-clock time, then checks once more, so a
     * timeout fails with the given message instead of hanging the run.
     */
    private static void until(String what, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            GameTableDriver.idle(100);
        assertTrue(what, done.getAsBoolean());
    }

    /** Types a line in the table's chat keyboard and sends it. */
    private static void say(GameActivity game, String text) throws Exception {
        game.findViewById(R.id.button_menu_chat).performClick();
        ((EditText) game.findViewById(R.id.text_message)).setText(text);
        // The keyboard's action listener has no public getter, so reflection reaches it; sending
        // KEYCODE_DONE to it is what sends the typed line.
        java.lang.reflect.Method keys = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        keys.setAccessible(true);
        ((KeyboardView.OnKeyboardActionListener) keys.invoke(game.findViewById(R.id.keyboard_view)))
                .onKey(Keyboard.KEYCODE_DONE, new int[] {Keyboard.KEYCODE_DONE});
    }

    private static String bubble(GameActivity game) {
        // Seat 1 of a two-seat table sits in the top profile.
        return ((TextView) game.findViewById(R.id.text_message_player_3)).getText().toString();
    }

    /** A two-seat table's extras, as the host's menu or the join screen hands them on. */
    private static Intent table(Class<?> activity) {
        // Both players are guests.
        SessionManager.startSession(RuntimeEnvironment.getApplication(), null);
        // Coin 10 is also what the main menu hands a host (see MainActivityTest's
        // hostingStartsTheServerGame).
        TimingSettings timing = new TimingSettings();
        timing.setCoin(10);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
        intent.putExtra("total_player", 2);
        intent.putExtra("game_rules", SessionManager.loadConfig(RuntimeEnvironment.getApplication()).toJson());
        intent.putExtra("game_config", timing.toJson());
        intent.putExtra("scale_dialog", 1f);
        return intent;
    }

    @Test
    public void hostAndClientPlayARoundOverTcpAndChatCrosses() throws Exception {
        final MultiPlayerServerActivity host = Robolectric.buildActivity(MultiPlayerServerActivity.class, table(MultiPlayerServerActivity.class)).setup().visible().get();
        final TextView title = (TextView) host.findViewById(R.id.header_chat_text_title);
        until("the host shows its port", () -> title.getText().toString().contains(":"));
        String hostTitle = title.getText().toString();

        // What the join screen hands on from the host's advert.
        Intent clientIntent = new Intent(RuntimeEnvironment.getApplication(), MultiPlayerClientActivity.class);
        // The client needs the host's key pair; a client handed no keys closes as soon as its
        // table shows (see closedTablesStopTheirTicks).
        clientIntent.putExtra("secret_key", host.secretKey);
        clientIntent.putExtra("iv_key", host.ivKey);
        // Loopback is enough, as host and client run in the same JVM.
        clientIntent.putExtra("server_ip", "127.0.0.1");
        // The host's title ends in ":port", so the port is parsed from after the last colon, e.g.
        // "...:45123" gives 45123.
        clientIntent.putExtra("server_port", Integer.parseInt(hostTitle.substring(hostTitle.lastIndexOf(':') + 1)));
        clientIntent.putExtra("total_player", 2);
        // Rules and config are taken from the host, so both tables play the same game.
        clientIntent.putExtra("game_rules", host.getRulesJson());
        clientIntent.putExtra("game_config", host.getConfigJson());
        clientIntent.putExtra("scale_dialog", 1f);
        final MultiPlayerClientActivity client = Robolectric.buildActivity(MultiPlayerClientActivity.class, clientIntent).setup().visible().get();

        // Only the "p_C" prefix of the seated player's id is checked, not the whole id.
        until("the client is seated at the host's table", () -> host.getPlayerInfo(1).playerId.startsWith("p_C"));
        until("both tables are dealt", () -> host.getOpenEndA() == -1 && GameTableDriver.handSize(host) == 7 && GameTableDriver.handSize(client) == 7);

        // Each table sees its own player as seat 0, so each is driven only on its own turn. The
        // loop ends once both tables have left round 1, or after 3000 steps of 100 ms.
        for (int i = 0; i < 3000 && (host.getRound() == 1 || client.getRound() == 1); i++) {
            GameTableDriver.idle(100);
            if (host.getCurrentPlayer() == 0)
                GameTableDriver.dragPlayableTile(host);
            if (client.getCurrentPlayer() == 0)
                GameTableDriver.dragPlayableTile(client);
        }
        assertEquals(2, host.getRound());
        assertEquals(2, client.getRound());
        // Both tables agree on the winner: seat 0 on one is seat 1 on the other.
        assertEquals(1, host.getCurrentPlayer() + client.getCurrentPlayer());
        // The host's own seat 0 is seat 1 on the client, so their coin counts must match after the
        // round.
        assertEquals(host.getPlayerInfo(0).coins, client.getPlayerInfo(1).coins);

        say(client, "Good game");
        until("the host shows the client's chat", () -> bubble(host).equals("Good game"));
        say(host, "Again?");
        until("the client shows the host's chat", () -> bubble(client).equals("Again?"));

        // The client leaves between rounds: its seat is free again for the next player.
        client.closeGame();
        // Both must hold: the table is no longer full and seat 1's player id is blank.
        until("the host frees the seat", () -> !host.isTableFull() && host.getPlayerInfo(1).playerId.isEmpty());

    }

    @Test
    public void closedTablesStopTheirTicks() {
        final MultiPlayerServerActivity host = Robolectric.buildActivity(MultiPlayerServerActivity.class, table(MultiPlayerServerActivity.class)).setup().visible().get();
        final TextView title = (TextView) host.findViewById(R.id.header_chat_text_title);
        until("the host shows its port", () -> title.getText().toString().contains(":"));
        // A client handed no keys closes as soon as its table shows.
        final MultiPlayerClientActivity client = Robolectric.buildActivity(MultiPlayerClientActivity.class, table(MultiPlayerClientActivity.class)).setup().visible().get();
        until("the client closes", client::isFinishing);
        host.closeGame();
        // One advert of the host's, sent every 3 s, is still due.
        GameTableDriver.idle(4000);
        // A zero next-task time means nothing is left queued on the main looper, so any repeating
        // tick either table kept after closing fails this.
        assertEquals(java.time.Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Passes as long as destroy runs without throwing; there is no assertion.
     */
    @Test
    public void hostLeftBeforeItsTableShowsClosesWithoutACrash() {
        // No extras: GameActivity finishes at once, before the server is made.
        Robolectric.buildActivity(MultiPlayerServerActivity.class).setup().destroy();
    }
}
