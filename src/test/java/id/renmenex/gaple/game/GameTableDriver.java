/*
 * Runs a real GameActivity subclass under Robolectric with a known deck and lets tests play
 * scripted moves or simulate drags from the local hand. start launches the Table and waits until
 * resetTable has run. It then seats every player and installs a listener that hands over the
 * prepared deck at each round start and starts play when the deal finishes. Turns, passes and
 * settlements go to events, and a round end goes to roundEnd. awaitTurn consumes the logged turns,
 * and play applies a move for the seat whose turn it is. drop fakes a DragEvent on a target view
 * so the game's own rules decide the result, which dropRecorder writes into drops.
 */
package id.renmenex.gaple.game;

import android.content.ClipDescription;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;

import id.renmenex.gaple.game.view.CardView;

import java.lang.reflect.Method;

import id.renmenex.gaple.R;
import id.renmenex.gaple.game.model.Card;
import id.renmenex.gaple.game.model2.RuleSettings;
import id.renmenex.gaple.game.model2.TimingSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives GameActivity's own engine with a known deal and scripted moves, the way the network
 * activities replay remote moves.
 */
public class GameTableDriver {

    /** A GameActivity whose table is driven by the test. */
    public static class Table extends GameActivity {
        /**
         * Set once resetTable has finished. start polls it before seating players.
         */
        boolean ready;

        @Override
        protected void resetTable() {
            super.resetTable();
            ready = true;
        }
    }

    /**
     * Turn, pass and settlement notes, in the order they arrive; awaitTurn removes each turn it
     * returns.
     */
    final List<String> events = new ArrayList<String>();
    /**
     * One entry for each drop the recorder saw, naming the refusal or the end and tile placed.
     */
    final List<String> drops = new ArrayList<String>();

    /** Records what a drop of the local seat's tile asks for; a legal one is played, as the app's drivers do. */
    final GameActivity.CardActionListener dropRecorder = new GameActivity.CardActionListener() {
        public void onDoubleValueRequired(Point move, int value) {
            drops.add("double " + value + " needed");
        }

        public void onCardAddedRight(Point move) {
            drops.add("end A " + move.x + "-" + move.y);
            // The tile is placed for seat 0 at the end the rules chose. processTurn moves play on,
            // and without it no next turn would be logged for awaitTurn.
            table.playRightCard(0, move, false);
            table.processTurn();
        }

        public void onCardAddedLeft(Point move) {
            drops.add("end B " + move.x + "-" + move.y);
            table.playLeftCard(0, move, false);
            table.processTurn();
        }

        public void onCardAddedCenter(Point move) {
            drops.add("centre " + move.x + "-" + move.y);
            table.playCenterCard(0, move, false);
            table.processTurn();
        }

        public void onDoubleForbidden(Point move) {
            drops.add("no double");
        }

        public void onDoubleRequired(Point move) {
            drops.add("a double needed");
        }

        public void onDoubleZeroSixForbidden(Point move) {
            drops.add("no 0-0 or 6-6");
        }
    };
    /**
     * Assigned in start. The recorder and event listener read it, so they may only fire after
     * start has set it.
     */
    Table table;
    /**
     * Set by onRoundEnd to {total score, current player at round end, second index}. While it is
     * non-null, awaitTurn returns -1 when no turn is logged.
     */
    int[] roundEnd;

    static Point tile(int a, int b) {
        Point p = new Point();
        // Tiles are stored with the low pip first, so tile(5, 2) gives x = 2 and y = 5 whatever
        // order a test writes them in.
        p.x = Math.min(a, b);
        p.y = Math.max(a, b);
        return p;
    }

    /** Deals hands[s] to seat s: GameActivity deals one tile at a time, starting at the current seat (0). */
    static ArrayList<Point> deck(int[][][] hands, int[][] pile) {
        ArrayList<Point> deck = new ArrayList<Point>();
        for (int k = 0; k < hands.length * 7; k++) {
            int seat = k % hands.length;
            // Tile k goes to seat k mod n as that seat's (k / n)th tile. With four seats, k = 5 is
            // hands[1][1]. Only seven tiles per hand are read, and the pile tiles come after the
            // dealt ones.
            int[] t = hands[seat][k / hands.length];
            deck.add(tile(t[0], t[1]));
        }
        for (int[] t : pile)
            deck.add(tile(t[0], t[1]));
        return deck;
    }

    Table start(int players, RuleSettings rules, final ArrayList<Point> deck) {
        TimingSettings timing = new TimingSettings();
        timing.setCoin(10);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Table.class);
        intent.putExtra("total_player", players);
        intent.putExtra("game_rules", rules.toJson());
        intent.putExtra("game_config", timing.toJson());
        intent.putExtra("scale_dialog", 1f);
        table = Robolectric.buildActivity(Table.class, intent).setup().visible().get();
        // Waits up to 200 steps of 50 ms, 10 s of looper time, for the first reset.
        for (int i = 0; i < 200 && !table.ready; i++)
            idle(50);
        // Every seat is filled as p0, p1, and so on, with a "Player n" name and the same avatar.
        for (int i = 0; i < players; i++)
            table.seatPlayer(i, "p" + i, "Player " + i, R.mipmap.user_profile, 1, 0, 1000);
        table.setGameEventListener(new GameActivity.GameEventListener() {
            public void onCardDealt(int userIndex, Point move) {
            }

            public void onCardDrawn(int userIndex, Point move) {
            }

            public void onTurnChanged(int userIndex) {
                events.add("turn " + userIndex);
            }

            public void onRoundStart() {
                // The same list is handed over at every round start, so a later round deals from
                // the deck the test built.
                table.setDeck(deck);
                table.startFirstTurn();
            }

            public void onDeal(ArrayList<Point> moves) {
            }

            public void onDealFinished(int round) {
                // The deal is complete only at this point, so play starts from this callback.
                table.startPlay();
            }

            public void onRoundEnd(int totalScore, int leaveIndex, int secondIndex) {
                // The current player is read from the table when the round ends; it is not passed
                // in.
                roundEnd = new int[] {totalScore, table.getCurrentPlayer(), secondIndex};
            }

            public void onRoundSettled(int winnerIndex, int secondIndex, int round, int forcedValue, int totalScore,
                                       RoomInfo[] userInfos, ArrayList<String> removedSeats) {
                events.add("settled " + winnerIndex);
            }

            public void onPass(int userIndex) {
                events.add("pass " + userIndex);
                // A pass is processed at once, so play moves to the next seat without any input.
                table.processTurn();
            }
        });
        table.setCurrentPlayer(0);
        table.resetGame();
        return table;
    }

    /** Lets the app's own threads run, then moves the main looper's clock on. */
    public static void idle(long ms) {
        try {
            // The real sleep comes first so that background threads can post their work before the
            // looper clock moves on.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits (bounded) for the next seat's turn and returns the seat. */
    int awaitTurn() {
        for (int i = 0; i < 400; i++) {
            // The newest turn entry is taken and removed, so each turn is returned once, and older
            // unread turns stay in events. The method tries up to 400 times, waiting 50 ms each
            // time.
            for (int j = events.size() - 1; j >= 0; j--)
                if (events.get(j).startsWith("turn ")) {
                    String e = events.remove(j);
                    return Integer.parseInt(e.substring(5));
                }
            if (roundEnd != null)
                return -1;
            idle(50);
        }
        throw new AssertionError("no turn: " + events);
    }

    /** The local seat's hand slot i (1 to 21). */
    public static CardView hand(GameActivity game, int i) {
        // Hand slots are the views card_on_deck_1 to card_on_deck_21, looked up by resource name.
        return (CardView) game.findViewById(game.getResources().getIdentifier("card_on_deck_" + i, "id", game.getPackageName()));
    }

    public static int handSize(GameActivity game) {
        int n = 0;
        for (int i = 1; i <= 21; i++)
            if (hand(game, i).getCard() != null)
                n++;
        return n;
    }

    /** Drags a tile of the local hand that fits the table onto it; true when one was played. */
    public static boolean dragPlayableTile(GameActivity game) throws Exception {
        // A first end of -1 means the table is empty, so any tile fits and goes to the centre.
        // Otherwise a tile with a pip equal to either open end is dropped on card_awal, and the
        // game picks the end. Only the first fitting slot is tried, and success is judged by the
        // hand shrinking.
        int a = game.getOpenEndA(), b = game.getOpenEndB();
        for (int i = 1; i <= 21; i++) {
            Card card = hand(game, i).getCard();
            if (card != null && (a == -1 || card.getFirstPips() == a || card.getSecondPips() == a || card.getFirstPips() == b || card.getSecondPips() == b)) {
                int tiles = handSize(game);
                drop(game, card.getFirstPips(), card.getSecondPips(), a == -1 ? R.id.layout_table_center : R.id.card_awal);
                return handSize(game) < tiles;
            }
        }
        return false;
    }

    void drop(int a, int b, int targetId) throws Exception {
        drop(table, a, b, targetId);
        // 50 ms of looper time lets the drop's effects run before a test reads drops.
        idle(50);
    }

    /** Drops the local seat's tile a-b on the view with the given id, as a drag from the hand ends there. */
    public static void drop(GameActivity table, int a, int b, int targetId) throws Exception {
        CardView source = null;
        for (int i = 1; i <= 21; i++) {
            Card card = hand(table, i).getCard();
            // Pips are compared low first, in the order tile() stores them.
            if (card != null && card.getFirstPips() == Math.min(a, b) && card.getSecondPips() == Math.max(a, b))
                source = hand(table, i);
        }
        Method obtain = null;
        // DragEvent.obtain has overloads with different parameter lists. The one with the most
        // parameters is picked, and its arguments are filled by type.
        for (Method m : DragEvent.class.getDeclaredMethods())
            if (m.getName().equals("obtain") && (obtain == null || m.getParameterCount() > obtain.getParameterCount()))
                obtain = m;
        Class<?>[] types = obtain.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++)
            args[i] = types[i] == int.class ? (i == 0 ? DragEvent.ACTION_DROP : 0) : types[i] == float.class ? 0f
                    : types[i] == boolean.class ? true : types[i] == Object.class ? source
                    : types[i] == ClipDescription.class ? new ClipDescription("", new String[0]) : null;
        obtain.setAccessible(true);
        // The view's own drag handler, as a ViewGroup hands a drop on to it.
        Method handler = View.class.getDeclaredMethod("callDragEventHandler", DragEvent.class);
        handler.setAccessible(true);
        // obtain is static, so it is invoked with a null receiver. callDragEventHandler then runs
        // the target view's own drop handling.
        handler.invoke(table.findViewById(targetId), obtain.invoke(null, args));
    }

    /** Plays a scripted move {seat, a, b, where}: where 0 = centre, 1 = end A, 2 = end B. */
    void play(int... move) {
        int seat = awaitTurn();
        // The script fails fast if a different seat has the turn, or if the game refuses the tile
        // at that place; otherwise processTurn hands play on.
        if (seat != move[0])
            throw new AssertionError("seat " + seat + " has the turn, not " + move[0]);
        Point p = tile(move[1], move[2]);
        boolean placed = move[3] == 0 ? table.playCenterCard(seat, p, false)
                : move[3] == 1 ? table.playRightCard(seat, p, false) : table.playLeftCard(seat, p, false);
        if (!placed)
            throw new AssertionError("not placed: " + move[1] + "-" + move[2]);
        table.processTurn();
    }
}
