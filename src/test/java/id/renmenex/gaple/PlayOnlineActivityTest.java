/*
 * Runs two PlayOnlineActivity clients in one Robolectric process against a stub OnlineGameServer
 * that is made before each test and stopped after it. Each client is built with a session set just
 * before it and the extras a lobby passes, and its controller is kept so teardown can close it.
 * The tests wait through await, which polls a condition while stepping the main looper and cuts
 * short the local seat's turn timer so rounds end quickly. They cover seating, chat relay, a full
 * round, the AI taking a leaver's seat, a malformed queued move, a late seat update after close,
 * and a refused table number.
 */
package id.renmenex.gaple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import id.renmenex.gaple.ads.Sessions;
import id.renmenex.gaple.game.model2.RuleSettings;
import id.renmenex.gaple.game.model2.TimingSettings;
import stubs.OnlineGameServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PlayOnlineActivityTest {
    private OnlineGameServer server;
    /**
     * Every client built by start is listed here, so stopAll can close each game before the server
     * stops.
     */
    private final List<ActivityController<PlayOnlineActivity>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new OnlineGameServer(2);
    }

    @After
    public void stopAll() {
        // Each game is closed first, then one idle step lets work posted by the close run, and
        // only after that is the server stopped.
        for (ActivityController<PlayOnlineActivity> c : controllers) c.get().closeGame();
        idle(1);
        server.stop();
    }

    /** Runs the main looper in small steps while the app's socket and timer threads go on. */
    private void idle(int steps) {
        for (int i = 0; i < steps; i++) {
            // Each step moves the main looper clock 50 ms, then sleeps 5 ms of real time so the
            // socket and timer threads get to run.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Idles until the condition holds. Once the local seat's turn has started (onTurnChanged sets ready=false), its
     *  turn timer runs out at once and the app plays it as it does after 15 s. */
    private void await(String what, BooleanSupplier done) {
        // A 60 s wall-clock deadline bounds each wait, not looper time. fail throws, so it ends
        // the loop.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            for (ActivityController<PlayOnlineActivity> c : controllers) {
                PlayOnlineActivity a = c.get();
                // The check runs for every client on every pass, so each client's own turns are
                // cut short in the same way, and only while time is still left on its timer.
                if (a.turnTimerActive && a.currentTurn == 0 && a.getCurrentPlayer() == 0 && !a.ready && a.turnCountdown > 0) a.turnCountdown = 0;
            }
            idle(1);
        }
    }

    /** A client started as the lobby starts one, signed in as its own player. */
    private PlayOnlineActivity start(String uid, String name, int table) {
        // Sessions.signIn replaces one static session. It must therefore run right before each
        // client is built for that client to start as this player.
        Sessions.signIn(uid, name, 500);
        TimingSettings config = new TimingSettings();
        config.setCoin(10);
        // join passes table -1. aTableBelowMinusOneIsRefused shows that values under -1 are
        // refused.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayOnlineActivity.class)
                .putExtra("server", server.url()).putExtra("table", table).putExtra("total_player", 2)
                .putExtra("game_rules", new RuleSettings().toJson()).putExtra("game_config", config.toJson())
                .putExtra("scale_dialog", 1f);
        ActivityController<PlayOnlineActivity> c = Robolectric.buildActivity(PlayOnlineActivity.class, intent).setup().visible();
        controllers.add(c);
        return c.get();
    }

    private PlayOnlineActivity join(String uid, String name) {
        PlayOnlineActivity a = start(uid, name, -1);
        // The next join starts only after this client holds a seat of 0 or more. The seating test
        // relies on this order to find the first joiner at seat 0.
        await(name + " seated", () -> a.mySeat >= 0);
        return a;
    }

    private static boolean shows(View v, String text) {
        // Searches the view tree depth first for a TextView whose whole text equals the string.
        // isShown also requires every ancestor to be visible.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void twoClientsAreSeatedChatAndPlayARound() throws Exception {
        PlayOnlineActivity host = join("u1", "Ayu");
        PlayOnlineActivity guest = join("u2", "Budi");
        assertEquals(0, host.mySeat);
        assertEquals(1, guest.mySeat);
        assertTrue(host.isHost);
        // Neither client is between rounds, and seat numbers are mirrored: the current player on
        // one client is 1 minus the current player on the other.
        await("the deal", () -> !host.betweenRounds && !guest.betweenRounds && host.getCurrentPlayer() == 1 - guest.getCurrentPlayer());
        // Each client keeps itself at local index 0, so the other player is index 1 on both
        // clients.
        assertEquals("u2", host.getPlayerInfo(1).playerId);
        assertEquals("u1", guest.getPlayerInfo(1).playerId);

        // chat typed on the host's keyboard shows at the host's seat on the guest's table
        host.findViewById(R.id.button_menu_chat).performClick();
        ((EditText) host.findViewById(R.id.text_message)).setText("Halo Budi");
        // KeyboardView's action listener is not public, so it is read by reflection and sent
        // KEYCODE_DONE as the done key would send it.
        Method keys = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        keys.setAccessible(true);
        ((KeyboardView.OnKeyboardActionListener) keys.invoke(host.findViewById(R.id.keyboard_view))).onKey(Keyboard.KEYCODE_DONE, null);
        await("the chat", () -> shows(guest.getWindow().getDecorView(), "Halo Budi"));

        // Both clients reaching round 2 marks the first round as settled.
        await("the round's end", () -> host.betweenRounds && guest.betweenRounds && host.getRound() == 2 && guest.getRound() == 2);
        assertEquals(host.getCurrentPlayer(), 1 - guest.getCurrentPlayer());
        // Every dialog still showing, on either client, is confirmed with its yes button before
        // the test waits for play to resume.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.findViewById(R.id.dialog_button_yes).performClick();
        await("the next round", () -> !host.betweenRounds && !guest.betweenRounds);
    }

    @Test
    public void aPlayerWhoLeavesMidRoundIsPlayedByTheHostsAi() {
        PlayOnlineActivity host = join("u1", "Ayu");
        PlayOnlineActivity guest = join("u2", "Budi");
        // A first open end of 0 or more means the first tile is on the table.
        await("the deal", () -> !host.betweenRounds && !guest.betweenRounds && host.getOpenEndA() >= 0);
        guest.closeGame();
        await("the guest's seat taken by the AI", () -> host.seatLeft[0]);
        assertTrue(shows(host.getWindow().getDecorView(), "OUT - Digantikan AI"));
        // The leaver's profile stays at index 1 until the round ends, and only then is its
        // playerId emptied.
        await("the round's end", () -> host.getRound() == 2 && host.betweenRounds);
        await("the guest's seat cleared", () -> host.getPlayerInfo(1).playerId.isEmpty());
    }

    @Test
    public void aMoveThatCannotBeReadIsDroppedFromTheQueue() {
        join("u1", "Ayu");
        PlayOnlineActivity guest = join("u2", "Budi");
        await("the deal", () -> !guest.betweenRounds);
        // The host's move without "o", the mover's seat.
        String move = "m0{\"m\":0,\"t\":0,\"b\":0}";
        // The move goes straight into the guest's incoming queue. The test passes once the queue
        // no longer holds it, and times out if it is never removed.
        guest.pendingMessages.add(move);
        await("the move dropped", () -> !guest.pendingMessages.contains(move));
    }

    @Test
    public void aSeatUpdateThatLandsAfterCloseSendsNothing() throws Exception {
        PlayOnlineActivity a = join("u1", "Ayu");
        List<Throwable> crashes = java.util.Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on a background thread does not fail a JUnit test by itself, so a default
        // handler collects them. The finally block puts the old handler back.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            a.closeGame();
            // The guest's profile, as the socket thread hands it on just as the table closes: the table is full.
            Method update = PlayOnlineActivity.class.getDeclaredMethod("updateSeats", int.class, JSONObject.class);
            update.setAccessible(true);
            update.invoke(a, 1, new JSONObject("{uid:u2,name:Budi,image:'',level:1,exp:0,coin:500}"));
            // Ten steps let any work the call posted to the main looper run, so a crash there is
            // collected before the assertion.
            idle(10);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void aTableBelowMinusOneIsRefused() {
        PlayOnlineActivity a = start("u1", "Ayu", -2);
        // After 30 steps of 50 ms the activity must be finishing and must never have taken a seat.
        idle(30);
        assertTrue(a.isFinishing());
        assertEquals(-1, a.mySeat);
    }
}
