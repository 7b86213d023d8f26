/*
 * Hosts a multiplayer domino table over the local network, with the device's own player in seat 0
 * and remote players in seats 1 and up. openTable builds a per-table AES key and IV, repeatedly
 * advertises the room over UDP, and starts a socket server. The server's connection callback seats
 * each client, relays its moves, chats and ready signals to every client, and hands a dropped seat
 * to the computer mid-round. The listeners registered in resetTable forward the host's own plays
 * and drive turn timers, round ends and the next deal. The volatile flags awaitingAck and finished
 * coordinate the connection threads with the game.
 */
package id.renmenex.gaple;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import id.renmenex.gaple.ads.SessionManager;
import id.renmenex.gaple.game.GameActivity;
import id.renmenex.gaple.game.Point;
import id.renmenex.gaple.game.RoomInfo;
import id.jaltavik.library.network.WifiUtils;
import id.jaltavik.library.network.broadcast.UdpBroadcaster;
import id.jaltavik.library.network2.SocketServer;
import id.jaltavik.library.util.Crypto;
import id.jaltavik.library.util.Validator;

/**
 * Seat 0 is the host; remote seat s maps to writers[s - 1] and replacedSeats[s - 1].
 */
public class MultiPlayerServerActivity extends GameActivity {

    /**
     * Period of the repeating tick task in startTicks, in milliseconds.
     */
    private int tickMillis; 
    /**
     * How long a seat message stays before the tick task clears it. With 150 ms ticks the
     * threshold is 1500 / 150 = 10 ticks, so a message is cleared on the 11th tick after
     * promptSeat resets that seat's counter.
     */
    private int messageMillis;

    /**
     * Ticks since each seat last got a message, indexed by seat and reset by promptSeat. The array
     * is created in startTicks, so promptSeat must not run before it.
     */
    private int[] idleTicks;

    Handler handler;
    Random random;

    /**
     * True for a remote seat whose player left after cards were dealt and is now played by the
     * computer; the index is seat minus one. isTableFull counts such seats as filled.
     */
    private boolean[] replacedSeats;

    /**
     * Sends the room adverts built in sendRoomInfo, header and chunks alike, to UDP port 9000.
     */
    UdpBroadcaster broadcaster;

    private SocketServer tableServer;
    /**
     * Pool of 5 threads that sends moves, chats and deals, so socket writes do not run on the
     * caller's thread.
     */
    private ExecutorService executor;

    /**
     * Set once the socket server reports it is listening; onError closes the game only while this
     * is still false.
     */
    boolean serverStarted;
    /**
     * All 28 tiles, built in openTable and reordered in place by shuffleDeck. The order sent to
     * clients is the same order later handed to setDeck.
     */
    private ArrayList<Point> dominoes;

    /**
     * Output stream for each remote seat, indexed by seat minus one; null means the seat is empty
     * or computer-held. Every non-null entry receives every broadcast.
     */
    private PrintWriter[] writers;

    /**
     * Prefixes of the line protocol. A new connection is answered with acceptCode or rejectCode,
     * and each later line starts with one of these codes, followed by a seat number and/or an
     * encrypted payload.
     */
    private final String rejectCode = "f";
    private final String acceptCode = "a";

    /**
     * joinCode and leaveCode tell clients that a seat was filled or freed.
     */
    private final String joinCode = "j";
    private final String leaveCode = "o";

    /**
     * shuffleCode carries the deck for the first deal once the table fills; moveCode and chatCode
     * carry relayed plays and chat.
     */
    private final String shuffleCode = "g";
    private final String moveCode = "m";
    private final String chatCode = "c";

    /**
     * dealCode carries the deck for later rounds; readyCode arrives from clients with the
     * encrypted round number.
     */
    private final String dealCode = "s";
    private final String readyCode = "r";

    /**
     * Tells clients that a seat is now played by the computer.
     */
    private final String replacedCode = "i";

    /**
     * Seats that have confirmed the next round. Both the host's dialog and client ready lines
     * count it under a lock on the activity, and the deal starts when it equals getPlayerCount().
     */
    int readyCount;

    /**
     * Per-table key and IV strings made of decimal digits in openTable. They are sent to clients
     * inside the room advert, and aesKeySpec and ivSpec wrap their UTF-8 bytes for the socket
     * payloads.
     */
    String secretKey;
    String ivKey;
    SecretKeySpec aesKeySpec;
    IvParameterSpec ivSpec;

    /**
     * True from onRoundStart until the round is settled. It decides whether a dropping client's
     * seat goes to the computer or is freed.
     */
    boolean cardsDealt;
    /**
     * True between deals. Ready lines are counted only while it is set, and a joining player
     * dismisses the round dialog only then.
     */
    boolean roundOpen;
    /**
     * While true, every connection thread sleeps in 10 ms steps before handling input, so a deal
     * or a relayed move is applied before the next line is read. It is set when a deal or move
     * goes out and cleared by onDealFinished, onTurnChanged or a settled round.
     */
    volatile boolean awaitingAck;
    /**
     * Set once by closeGame or onDestroy. It stops the tick and advert loops and makes waiting
     * connection threads return.
     */
    volatile boolean finished;

    /**
     * Defaults: 150 ms ticks, 1500 ms messages, a table open for joining, and no one waiting.
     */
    public MultiPlayerServerActivity() {
        tickMillis = 150;
        messageMillis = 1500;

        cardsDealt = false;
        roundOpen = true;
        awaitingAck = false;
        finished = false;

        dominoes = new ArrayList<Point>();
    }

    /**
     * Turn timer state read by the tick task. turnCountdown starts at 100 and drops by one per
     * tick, which takes about 15 seconds at 150 ms.
     */
    private boolean turnTimerActive = false;
    private int currentTurn = 0;
    private int turnCountdown = 100;
    /**
     * When false, the tick task stops ageing seat messages; it is turned off at round end and back
     * on at round start.
     */
    private boolean idleCheckEnabled = true;

    /**
     * Zeroes the idle counters and hides every progress bar. It then starts a task that reposts
     * itself every tickMillis until finished is set, and it needs handler to exist first.
     */
    private void startTicks() {
        idleTicks = new int[getPlayerCount()];

        idleTicks[0] = 0;
        hidePlayerProgress(0);

        for (int x = 1; x < getPlayerCount(); x++) {
            idleTicks[x] = 0;
            hidePlayerProgress(x);
        }

        handler.post(new Runnable() {
            public void run() {
                // Only the seat whose turn it is shows a bar, set to the remaining countdown; all
                // other bars are hidden.
                if (turnTimerActive) {
                    for (int x = 0; x < getPlayerCount(); x++) {
                        if (x == currentTurn) {
                            setPlayerProgress(currentTurn, turnCountdown);
                        } else {
                            hidePlayerProgress(x);
                        }
                    }

                    // Counts from 100 down to -1, which takes 101 ticks. At -1 the timer stops and
                    // the computer moves for the host's seat or for a replaced seat; a connected
                    // client's turn only has its timer stopped.
                    if (turnCountdown >= 0) {
                        turnCountdown--;

                        if (turnCountdown == -1) {
                            stopTurnTimer();

                            if (getCurrentPlayer() == 0) {
                                playComputerMove(0);
                            } else if (replacedSeats[getCurrentPlayer() - 1]) {
                                playComputerMove(18);
                            }
                        }
                    }
                }

                // Each seat's counter grows every tick. Once it passes messageMillis / tickMillis
                // (10), that seat's message is cleared on every later tick until promptSeat resets
                // the counter.
                if (idleCheckEnabled) {
                    for (int i = 0; i < getPlayerCount(); i++) {
                        idleTicks[i]++;

                        if (idleTicks[i] > messageMillis / tickMillis) {
                            clearPlayerMessage(i);
                        }
                    }
                }

                // Reposting ends the loop once the game is finished.
                if (!finished)
                    handler.postDelayed(this, tickMillis);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets up the table in order. It creates the handler and random source that the later
     * callbacks use, registers the move and game listeners, and seats the local player in seat 0.
     * It then starts the tick loop and opens the server.
     */
    @Override
    protected void resetTable() {
        super.resetTable();

        showChatMenu();

        handler = new Handler();
        random = new Random();

        Resources res = getResources();
        // The hint texts and dialog labels are read once here and captured by the listeners below.
        final String noZeroSixHint = res.getString(R.string.default_player_message_tidak_boleh_0_dan_6);
        final String mustBeDoubleHint = res.getString(R.string.default_player_message_harus_kartu_balak);
        final String firstDoubleHint = res.getString(R.string.default_player_message_harus_balak);
        final String gapleDoubleHint = res.getString(R.string.default_player_message_tadi_gaple);
        final String noDoubleHint = res.getString(R.string.default_player_message_tidak_boleh_balak);
        final String passText = res.getString(R.string.game_player_pass);

        final String nextRoundMessage = res.getString(R.string.game_popup_next_message);
        final String yesText = res.getString(R.string.game_popup_next_yes);
        final String noText = res.getString(R.string.game_popup_next_no);

        // Callbacks for moves made on this device. Each placement is forwarded to clients as type
        // 0 for centre, 1 for right and 2 for left, the same numbering the connection loop's move
        // switch applies.
        setMoveListener(new MoveListener() {
            // The host's latest chat text, shown on seat 0 by sendRunnable 500 ms after it is
            // sent.
            String lastMessage = "";
            private Runnable sendRunnable = new Runnable() {
                public void run() {
                    promptSeat(0, lastMessage, null);
                }
            };

            public void onCardPlacedCenter(int player, Point domino) {
                broadcastMove(player, 0, domino.x, domino.y);
            }

            public void onCardSelected(Point domino) {

            }

            public void onCardSwapped(Point d1, Point d2) {

            }

            public void onCardPlacedRight(int player, Point domino) {
                broadcastMove(player, 1, domino.x, domino.y);
            }

            public void onCardPlacedLeft(int player, Point domino) {
                broadcastMove(player, 2, domino.x, domino.y);
            }

            @Override
            public void onChatSent(String message) {
                closeChatInput();
                broadcastChat(message);
                lastMessage = message;
                handler.postDelayed(sendRunnable, 500);
            }
        });

        // Game-flow callbacks: rule hints, the host's own plays, turn changes, round end and
        // settlement.
        setGameEventListener(new GameEventListener() {
            private CardActionListener cardActions = new CardActionListener() {
                public void onDoubleZeroSixForbidden(Point domino) {
                    // The hint is spoken from a random seat, and a roll of 0 becomes the last
                    // seat, so the hint never appears from the host's seat. With 4 players, rolls
                    // 0 and 3 both give seat 3.
                    int hintSeat = random.nextInt(getPlayerCount());
                    if (hintSeat == 0) hintSeat = getPlayerCount() - 1;
                    else if (hintSeat == getPlayerCount()) hintSeat = getPlayerCount() - 1;
                    promptSeat(hintSeat, noZeroSixHint, null);
                }

                public void onDoubleValueRequired(Point domino, int suit) {
                    int hintSeat = random.nextInt(getPlayerCount());
                    if (hintSeat == 0) hintSeat = getPlayerCount() - 1;
                    else if (hintSeat == getPlayerCount()) hintSeat = getPlayerCount() - 1;
                    // Round 1 uses firstDoubleHint and later rounds use gapleDoubleHint; in both,
                    // [NUM] is replaced by suit.
                    if (getRound() == 1)
                        promptSeat(hintSeat, firstDoubleHint.replace("[NUM]", String.valueOf(suit)), null);
                    else
                        promptSeat(hintSeat, gapleDoubleHint.replace("[NUM]", String.valueOf(suit)), null);
                }

                public void onDoubleRequired(Point domino) {
                    int hintSeat = random.nextInt(getPlayerCount());
                    if (hintSeat == 0) hintSeat = getPlayerCount() - 1;
                    else if (hintSeat == getPlayerCount()) hintSeat = getPlayerCount() - 1;
                    promptSeat(hintSeat, mustBeDoubleHint, null);
                }

                public void onDoubleForbidden(Point domino) {
                    int hintSeat = random.nextInt(getPlayerCount());
                    if (hintSeat == 0) hintSeat = getPlayerCount() - 1;
                    else if (hintSeat == getPlayerCount()) hintSeat = getPlayerCount() - 1;
                    promptSeat(hintSeat, noDoubleHint, null);
                }

                // The host's own play: the timer stops, the card is applied locally, and only when
                // playCenterCard reports success is the move forwarded and the turn advanced. The
                // right and left handlers below follow the same steps.
                public void onCardAddedCenter(final Point domino) {
                    stopTurnTimer();
                    if (playCenterCard(0, domino, false)) {
                        broadcastMove(0, 0, domino.x, domino.y);
                        processTurn();
                    }
                }

                public void onCardAddedRight(final Point domino) {
                    stopTurnTimer();
                    if (playRightCard(0, domino, false)) {
                        broadcastMove(0, 1, domino.x, domino.y);
                        processTurn();
                    }
                }

                public void onCardAddedLeft(final Point domino) {
                    stopTurnTimer();
                    if (playLeftCard(0, domino, false)) {
                        broadcastMove(0, 2, domino.x, domino.y);
                        processTurn();
                    }
                }
            };

            // Plays a replaced seat's turn after the delay chosen in onTurnChanged.
            private Runnable computerTurnRunnable = new Runnable() {
                public void run() {
                    playComputerMove(18);
                }
            };

            private Runnable processTurnRunnable = new Runnable() {
                public void run() {
                    processTurn();
                }
            };

            // Score and leave index from onRoundEnd, kept for settleRunnable and for the check in
            // onRoundSettled.
            private int pendingTotalScore = 0;
            private int pendingLeaveIndex = -1;

            private Runnable settleRunnable = new Runnable() {
                public void run() {
                    settleRound(pendingTotalScore, -1);
                }
            };

            public void onDeal(ArrayList<Point> dominoes) {

            }

            // Deal finished: releases waiting connection threads, closes the join window and
            // begins play.
            public void onDealFinished(int startPlayer) {
                awaitingAck = false;
                roundOpen = false;
                startPlay();
            }

            // Round start: marks cards as dealt, holds client input, saves the host profile,
            // resumes message ageing, then loads the shuffled deck with setDeck. A false result
            // shows a toast, and no first turn starts.
            public void onRoundStart() {
                cardsDealt = true;
                awaitingAck = true;

                SessionManager.saveSession(MultiPlayerServerActivity.this, getPlayerInfo(0));

                enableIdleCheck();

                if (setDeck(dominoes)) {
                    startFirstTurn();
                } else {
                    showToast("Gagal setup kartu");
                }
            }

            // The pass is shown on the passing seat, and promptSeat runs processTurn messageMillis
            // later.
            public void onPass(int player) {
                stopTurnTimer();
                promptSeat(player, passText, processTurnRunnable);
            }

            // New turn: releases the client threads and restarts the 100-tick timer. On the host's
            // turn the card action listener is attached. On a replaced seat, the computer's move
            // is delayed by roll: 0–10 waits 4000 ms, 11–25 waits 700 ms, 26–45 waits 1700 ms and
            // 46–99 waits 2700 ms, each plus 0–499 ms of jitter. For example, roll 30 with jitter
            // 200 gives 1900 ms.
            public void onTurnChanged(int player) {
                awaitingAck = false;
                startTurnTimer(player);

                if (player == 0) {
                    setCardActionListener(cardActions);
                } else if (replacedSeats[player - 1]) {
                    int roll = random.nextInt(100);
                    int jitter = random.nextInt(500);

                    if (roll < 11) {
                        handler.postDelayed(computerTurnRunnable, jitter + 4000);
                    } else if (roll < 26) {
                        handler.postDelayed(computerTurnRunnable, jitter + 700);
                    } else if (roll < 46) {
                        handler.postDelayed(computerTurnRunnable, jitter + 1700);
                    } else {
                        handler.postDelayed(computerTurnRunnable, jitter + 2700);
                    }
                }
            }

            public void onCardDealt(int player, Point domino) {

            }

            public void onCardDrawn(int player, Point domino) {

            }

            // Round end: holds input, reopens the table, stops message ageing and the timer, and
            // settles 3 seconds later with the stored score.
            public void onRoundEnd(int totalScore, int leaveIndex, int secondIndex) {
                awaitingAck = true;
                roundOpen = true;

                disableIdleCheck();

                stopTurnTimer();

                pendingTotalScore = totalScore;
                pendingLeaveIndex = leaveIndex;
                handler.postDelayed(settleRunnable, 3000);
            }

            // If seat 0 is among the eliminated seats, the game closes after 3 seconds. Otherwise
            // the round flags reset. With no eliminations and no leave index, every computer-held
            // seat is emptied, and the ready dialog appears only when none was. In any other case
            // only the winner's bar is filled to 100.
            public void onRoundSettled(int winner, int secondIndex, int round, int forcedValue, int totalScore, RoomInfo[] players, ArrayList<String> eliminatedSeats) {
                stopTurnTimer();
                SessionManager.saveSession(MultiPlayerServerActivity.this, getPlayerInfo(0));

                if (eliminatedSeats.indexOf(String.valueOf(0)) != -1) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            closeGame();
                        }
                    }, 3000);
                } else {
                    awaitingAck = false;
                    roundOpen = true;
                    cardsDealt = false;

                    if (eliminatedSeats.size() == 0 && pendingLeaveIndex == -1) {
                        boolean roundStarted = false;

                        for (int i = 0; i < replacedSeats.length; i++) {
                            if (replacedSeats[i]) {
                                clearPlayerSeat(i + 1);
                                replacedSeats[i] = false;
                                roundStarted = true;
                            }
                        }

                        if (!roundStarted) {
                            showConfirmDialog(nextRoundMessage, yesText, noText, readyClickListener, closeClickListener);
                        }
                    } else {
                        for (int i = 0; i < getPlayerCount(); i++) {
                            if (i == winner) {
                                setPlayerProgress(winner, 100);
                            } else {
                                hidePlayerProgress(i);
                            }
                        }
                    }
                }
            }

            // The host's ready click is counted under the same lock as client ready lines, so
            // increments from different threads are not lost; reaching getPlayerCount() starts
            // dealNextRound.
            private View.OnClickListener readyClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    dismissGameDialog();

                    trimChatLog();

                    synchronized (MultiPlayerServerActivity.this) {
                        readyCount++;

                        if (readyCount == getPlayerCount()) {
                            dealNextRound();
                        }
                    }
                }
            };

            private View.OnClickListener closeClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    closeGame();
                }
            };
        });

        // Seat 0 uses the saved session when it is valid. Otherwise it gets an id made from the
        // current time and a random number, plus a default picture. Coins are raised to at least 4
        // × getMinCoins(): with a minimum of 50 and 150 saved coins, the seat gets 200.
        RoomInfo room = SessionManager.getSession(this);

        if (SessionManager.hasValidSession(this)) {
            seatPlayerWithImage(0, room.playerId, room.displayName, room.avatarUrl, room.level, room.exp, room.coins < 4 * getMinCoins() ? 4 * getMinCoins() : room.coins);
        } else {
            seatPlayer(0, "p_S" + System.currentTimeMillis() + "_" + random.nextInt(100000), room.displayName, R.mipmap.user_profile, room.level, room.exp, 4 * getMinCoins());
        }

        startTicks();
        openTable();
    }

    /**
     * Only clears the flag; the tick task then stops drawing the bar and counting down.
     */
    final void stopTurnTimer() {
        turnTimerActive = false;
    }

    private void enableIdleCheck() {
        idleCheckEnabled = true;
    }
	
	private void disableIdleCheck() {
		idleCheckEnabled = false;
	}

    /**
     * Builds the table keys, the 28-tile set and the seat arrays, then starts the socket server
     * whose callbacks run the network side. A key error shows a toast and closes the game before
     * anything is started.
     */
    private void openTable() {
        try {
            SecureRandom secureRandom = new SecureRandom();
            String secretKeyString = "";
            // Appends the decimal strings of random ints until there are at least 64 digits. The
            // first 16 characters become the key and the next 16 the IV, giving 16-byte values for
            // AES.
            while (secretKeyString.length() < 64) {
                secretKeyString += String.valueOf(secureRandom.nextInt(Integer.MAX_VALUE));
            }

            secretKey = "";
            ivKey = "";

            int i = 0;
            for (; i < secretKeyString.length(); i++) {
                if (secretKey.length() < 16) {
                    secretKey += String.valueOf(secretKeyString.charAt(i));
                } else break;
            }

            for (; i < secretKeyString.length(); i++) {
                if (ivKey.length() < 16) {
                    ivKey += String.valueOf(secretKeyString.charAt(i));
                } else break;
            }

            aesKeySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
            ivSpec = new IvParameterSpec(ivKey.getBytes("UTF-8"));
        } catch (Exception e) {
            showToast(getResources().getString(R.string.multi_player_error_create_server));
            closeGame();
            return;
        }

        // Every pair i ≤ j from 0 to 6 gives 7 + 6 + … + 1 = 28 tiles, 7 of them doubles.
        for (int i = 0; i < 7; i++) {
            for (int j = i; j < 7; j++) {
                Point domino = new Point();
                domino.x = i;
                domino.y = j;
                dominoes.add(domino);
            }
        }

        serverStarted = false;

        executor = Executors.newFixedThreadPool(5);
        // One writer and one replaced flag per remote seat, so seat s uses index s - 1.
        writers = new PrintWriter[getPlayerCount() - 1];

        replacedSeats = new boolean[getPlayerCount() - 1];
        for (int i = 0; i < replacedSeats.length; i++) {
            replacedSeats[i] = false;
        }

        broadcaster = new UdpBroadcaster(this);

        tableServer = new SocketServer(new SocketServer.ServerListener() {
            private int serverPort = -1;

            // While the table has a free seat and the port is known, this advertises the room over
            // UDP every 3 seconds. The JSON holds the port, seat count, host name, per-seat
            // picture info, rules, config, and the table key and IV. It is encrypted with fixed
            // key strings and then split into 64-character chunks.
            private Runnable sendRoomInfo = new Runnable() {
                public void run() {
                    if (!isTableFull() && serverPort != -1) {
                        try {
                            JSONObject response = new JSONObject();
                            response.put("server_port", serverPort);
                            response.put("total_player", getPlayerCount());

                            for (int x = 0; x < getPlayerCount(); x++) {
                                RoomInfo seat = getPlayerInfo(x);

                                if (x == 0)
                                    response.put("server_name", seat.displayName);

                                // An empty seat gets resource 0 and no URL; a seated player gets
                                // -1 and their avatar URL.
                                if (seat == null) {
                                    response.put("player_image_res_" + x, 0);
                                    response.put("player_image_url_" + x, "");
                                } else if (Validator.isEmpty(seat.playerId)) {
                                    response.put("player_image_res_" + x, 0);
                                    response.put("player_image_url_" + x, "");
                                } else {
                                    response.put("player_image_res_" + x, -1);
                                    response.put("player_image_url_" + x, seat.avatarUrl);
                                }
                            }

                            response.put("game_rules", getRulesJson());
                            response.put("game_config", getConfigJson());

                            response.put("secret_key", secretKey);
                            response.put("iv_key", ivKey);

                            String encrypted = Crypto.encrypt(response.toString(), "AES_KEY_16_CHARS", "AES_IV_16_CHARS_");
                            int totalLength = encrypted.length();

                            String chunk = null;
                            ArrayList<String> chunks = new ArrayList<String>();

                            // A new chunk starts at each multiple of 64. For example, 150
                            // characters give chunks of 64, 64 and 22, and the last chunk is added
                            // after the loop.
                            for (int j = 0; j < totalLength; j++) {
                                if (j % 64 == 0) {
                                    if (chunk != null) {
                                        chunks.add(chunk);
                                    }
                                    chunk = "";
                                }

                                chunk += String.valueOf(encrypted.charAt(j));
                            }

                            if (!Validator.isEmpty(chunk))
                                chunks.add(chunk);

                            int chunkCount = chunks.size();
                            // A header with a random id and the chunk count goes out first, then
                            // each chunk tagged with that id and its index.
                            String broadcastCode = "h" + random.nextInt(10000) + "_" + System.currentTimeMillis();

                            response = new JSONObject();
                            response.put("header", broadcastCode);
                            response.put("length", chunkCount);

                            // send header
                            broadcaster.sendMessage(response.toString(), 9000);

                            // send data
                            for (int k = 0; k < chunks.size(); k++) {
                                response = new JSONObject();
                                response.put("p", broadcastCode);
                                response.put("i", k);
                                response.put("d", chunks.get(k));

                                broadcaster.sendMessage(response.toString(), 9000);
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }

                    // Reposts even while the table is full, so adverts resume once a seat frees
                    // up.
                    if (!finished)
                        handler.postDelayed(this, 3000);
                }
            };

            // Starts the first game once the table fills, by setting the turn to seat 0 and
            // resetting the game.
            private Runnable dealRunnable = new Runnable() {
                public void run() {
                    setCurrentPlayer(0);
                    resetGame();
                }
            };

            // Clearing the port stops adverts from being sent.
            public void onStopped() {
                serverStarted = false;
                serverPort = -1;
            }

            // Shows ip:port as the chat title and starts the advert loop on the handler.
            public void onStarted(int port) {
                serverStarted = true;

                this.serverPort = port;
                final String title = WifiUtils.getIpAddress(MultiPlayerServerActivity.this) + ":" + port;
                handler.post(new Runnable() {
                    public void run() {
                        setChatTitle(title);
                    }
                });

                handler.post(sendRoomInfo);
            }

            // Errors close the game only before the server has started; later errors are ignored
            // here.
            public void onError(String error) {
                if (!serverStarted) {
                    handler.post(new Runnable() {
                        public void run() {
                            showToast(getResources().getString(R.string.multi_player_error_create_server));
                            closeGame();
                        }
                    });
                }
            }

            // Handles one connection for its whole life. It waits out awaitingAck and rejects the
            // connection if the table is full. Otherwise it accepts, reads the encrypted profile,
            // seats the player and replies with the other seated players. It then loops over
            // client lines until a quit or an error, and finally frees the seat or hands it to the
            // computer.
            public void onClientConnected(Socket socket) {
                while (awaitingAck) {
                    if (finished) return;

                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }

                if (isTableFull()) {
                    try {
                        new PrintWriter(socket.getOutputStream(), true).println(rejectCode);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                } else {
                    // If the streams cannot be opened, in stays null and the socket gets no
                    // answer.
                    BufferedReader in = null;
                    PrintWriter out = null;

                    try {
                        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        out = new PrintWriter(socket.getOutputStream(), true);
                    } catch (Exception e) {
                        in = null;
                    }

                    if (in != null) {
                        out.println(acceptCode);

                        String inputLine = null;
                        JSONObject profile = null;
                        int seatNumber = -1;

                        // The first line must be the profile encrypted with the table key. Any
                        // decryption, JSON or validation failure leaves seatNumber at -1, and the
                        // client is sent rejectCode.
                        try {
                            inputLine = in.readLine();

                            profile = new JSONObject(Crypto.decryptWithKeys(inputLine, aesKeySpec, ivSpec));
                            seatNumber = addPlayer(out, profile.getString("uid"), profile.getString("name"), profile.getInt("level"), profile.getInt("exp"), profile.getInt("coin"));
                        } catch (Exception e) {
                            profile = null;
                            inputLine = null;
                        }

                        if (seatNumber != -1) {
                            boolean isPlayerRejected = false;

                            // The reply carries the new seat number and, for each other occupied
                            // seat, its profile as a JSON string. If building or sending the reply
                            // fails, the seat is freed again.
                            try {
                                JSONObject joinReply = new JSONObject();
                                joinReply.put("p", seatNumber);

                                JSONArray seatedPlayers = new JSONArray();

                                for (int j = 0; j < getPlayerCount(); j++) {
                                    RoomInfo seat = getPlayerInfo(j);
                                    if (seat != null && !Validator.isEmpty(seat.playerId) && j != seatNumber) {
                                        try {
                                            JSONObject obj = new JSONObject();
                                            obj.put("uid", seat.playerId);
                                            obj.put("name", seat.displayName);
                                            obj.put("image", seat.avatarUrl);
                                            obj.put("level", seat.level);
                                            obj.put("exp", seat.exp);
                                            obj.put("coin", seat.coins);

                                            JSONObject seatedPlayer = new JSONObject();
                                            seatedPlayer.put("p", j);
                                            seatedPlayer.put("d", obj.toString());

                                            seatedPlayers.put(seatedPlayer);
                                        } catch (Exception e) {
                                            e.getMessage();
                                        }
                                    }
                                }

                                joinReply.put("d", seatedPlayers);

                                out.println(Crypto.encryptWithKeys(joinReply.toString(), aesKeySpec, ivSpec));
                            } catch (Exception e) {
                                freeSeat(seatNumber);
                                seatNumber = -1;
                                profile = null;
                                isPlayerRejected = true;
                            }

                            if (!isPlayerRejected) {
                                final JSONObject joinedProfile = profile;
                                final int joinedSeat = seatNumber;

                                // Seating is drawn on the handler, and the round dialog is
                                // dismissed first while the table is open.
                                handler.post(new Runnable() {
                                    public void run() {
                                        if (roundOpen) {
                                            dismissGameDialog();
                                        }

                                        try {
                                            seatPlayerWithImage(joinedSeat, joinedProfile.getString("uid"), joinedProfile.getString("name"), joinedProfile.getString("image"), joinedProfile.getInt("level"), joinedProfile.getInt("exp"), joinedProfile.getInt("coin"));
                                        } catch (Exception e) {
                                            e.getMessage();
                                        }
                                    }
                                });

                                // Sends the seat number followed by the joiner's encrypted profile
                                // line as received. The joiner receives it too, because its writer
                                // is already stored.
                                broadcast(joinCode, seatNumber + inputLine, false);

                                // When this join fills the last seat, input is held, the ready
                                // count is reset, the deck is sent and the deal starts.
                                if (isTableFull()) {
                                    roundOpen = true;
                                    readyCount = 0;
                                    awaitingAck = true;
                                    broadcast(shuffleCode, shuffleDeck(), true);
                                    handler.post(dealRunnable);
                                }

                                // Each client line waits until awaitingAck clears and is then
                                // handled by its prefix. A null line, ".", "exit", "EXIT" or
                                // "quit" ends the loop, and an exception ends it too.
                                try {
                                    while (true) {
                                        String lineInput = in.readLine();

                                        while (awaitingAck) {
                                            if (finished) return;

                                            try {
                                                Thread.sleep(10);
                                            } catch (Exception e) {
                                                e.getMessage();
                                            }
                                        }

                                        if (isQuitCommand(lineInput)) break;

                                        // A move is decrypted for its type and tile, then
                                        // forwarded still encrypted with the seat number
                                        // prepended. Input is held, and the move is applied on the
                                        // UI thread; types other than 0–2 are forwarded but not
                                        // applied.
                                        if (lineInput.startsWith(moveCode)) {
                                            lineInput = lineInput.replaceFirst(moveCode, "");
                                            JSONObject moveObj = new JSONObject(Crypto.decryptWithKeys(lineInput, aesKeySpec, ivSpec));

                                            final int moveType = moveObj.getInt("m");
                                            final Point move = new Point();
                                            move.x = moveObj.getInt("t");
                                            move.y = moveObj.getInt("b");

                                            broadcast(moveCode, seatNumber + lineInput, false);
                                            awaitingAck = true;

                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    switch (moveType) {
                                                        case 0:
                                                            stopTurnTimer();
                                                            playCenterCard(joinedSeat, move, true);
                                                            break;

                                                        case 1:
                                                            stopTurnTimer();
                                                            playRightCard(joinedSeat, move, true);
                                                            break;

                                                        case 2:
                                                            stopTurnTimer();
                                                            playLeftCard(joinedSeat, move, true);
                                                            break;
                                                    }
                                                }
                                            });
                                        } else if (lineInput.startsWith(chatCode)) {
                                            // Chat is forwarded with the seat number prepended and
                                            // shown on that seat.
                                            lineInput = lineInput.replaceFirst(chatCode, "");

                                            final String message = Crypto.decryptWithKeys(lineInput, aesKeySpec, ivSpec);

                                            broadcast(chatCode, seatNumber + lineInput, false);

                                            handler.post(new Runnable() {
                                                public void run() {
                                                    promptSeat(joinedSeat, message, null);
                                                }
                                            });
                                        } else if (lineInput.startsWith(readyCode) && roundOpen) {
                                            // Counted only when the decrypted text equals the
                                            // current round number. The last ready seat resets the
                                            // count, holds input and deals the next round.
                                            lineInput = lineInput.replaceFirst(readyCode, "");
                                            String strRound = Crypto.decryptWithKeys(lineInput, aesKeySpec, ivSpec);

                                            if (strRound.equals(String.valueOf(getRound()).trim())) {
                                                synchronized (MultiPlayerServerActivity.this) {
                                                    readyCount++;

                                                    if (readyCount == getPlayerCount()) {
                                                        readyCount = 0;
                                                        awaitingAck = true;
                                                        roundOpen = true;

                                                        broadcast(dealCode, shuffleDeck(), true);

                                                        handler.post(new Runnable() {
                                                            public void run() {
                                                                startNewRound();
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.getMessage();
                                }

                                // The seat is dealt with only while the game is still running, and
                                // only after any pending deal or move has been applied.
                                boolean removeSeat = !finished;

                                while (removeSeat && awaitingAck) {
                                    if (finished) return;

                                    try {
                                        Thread.sleep(10);
                                    } catch (Exception e) {
                                        e.getMessage();
                                    }
                                }

                                if (removeSeat) {
                                    // Mid-round, the seat goes to the computer, clients are told,
                                    // and if it was that seat's turn the computer plays 1.5 s
                                    // later. Between rounds, the seat is freed, clients are told
                                    // it left, and the host clears the seat, the card listener,
                                    // the timer and the bars.
                                    if (cardsDealt) {
                                        handSeatToComputer(seatNumber);

                                        broadcast(replacedCode, String.valueOf(seatNumber), true);

                                        handler.post(new Runnable() {
                                            public void run() {
                                                promptSeat(joinedSeat, "OUT - Digantikan AI", null);

                                                if (getCurrentPlayer() == joinedSeat) {
                                                    handler.postDelayed(new Runnable() {
                                                        public void run() {
                                                            playComputerMove(18);
                                                        }
                                                    }, 1500);
                                                }
                                            }
                                        });
                                    } else {
                                        freeSeat(seatNumber);
                                        broadcast(leaveCode, String.valueOf(seatNumber), true);

                                        handler.post(new Runnable() {
                                            public void run() {
                                                clearPlayerSeat(joinedSeat);
                                                setCardActionListener(null);
                                                stopTurnTimer();

                                                for (int i = 0; i < getPlayerCount(); i++) {
                                                    hidePlayerProgress(i);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            out.println(rejectCode);
                        }
                    }
                }
            }
        });

        tableServer.start();
    }

    /**
     * Shuffles until no hand has more than 4 doubles, then returns the deck as a JSON array of {t,
     * b} objects, or null if building the JSON fails. Hands are consecutive runs of 7 tiles, and
     * getPlayerCount() of them are checked. With 4 players all 28 tiles are checked, and a 5th
     * double in any run forces a new shuffle.
     */
    final String shuffleDeck() {
        boolean redeal = true;

        while (redeal) {
            redeal = false;

            Collections.shuffle(dominoes, new Random(System.nanoTime()));

            int doublesInHand = 0;
            int tilesInHand = 0;
            int handsChecked = 0;

            for (int j = 0; j < dominoes.size(); j++) {
                // The double count is checked before the tile count, so a 7th tile that is also
                // the 5th double still triggers a redeal.
                if (dominoes.get(j).x == dominoes.get(j).y) {
                    doublesInHand++;
                    if (doublesInHand > 4) {
                        redeal = true;
                        break;
                    }
                }
                tilesInHand++;
                if (tilesInHand > 6) {
                    handsChecked++;
                    if (handsChecked == getPlayerCount()) {
                        redeal = false;
                        break;
                    }
                    doublesInHand = 0;
                    tilesInHand = 0;
                }
            }
        }

        JSONArray cards = null;
        try {
            cards = new JSONArray();
            for (Point domino : dominoes) {
                JSONObject obj = new JSONObject();
                obj.put("t", domino.x);
                obj.put("b", domino.y);
                cards.put(obj);
            }

            return cards.toString();
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * The table is full when every remote seat has a writer or is computer-held.
     */
    final boolean isTableFull() {
        for (int x = 0; x < writers.length; x++) {
            if (writers[x] == null && !replacedSeats[x]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs on the executor. If the table is still full, it holds input, resets the count, sends
     * the deck with dealCode and starts the round on the handler; otherwise nothing happens.
     */
    private void dealNextRound() {
        executor.execute(new Runnable() {
            public void run() {
                if (isTableFull()) {
                    try {
                        readyCount = 0;
                        awaitingAck = true;
                        roundOpen = true;

                        broadcast(dealCode, shuffleDeck(), true);

                        handler.post(new Runnable() {
                            public void run() {
                                startNewRound();
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
        });
    }

    /**
     * Stores out in the first slot with no writer and returns that index + 1, or -1. The profile
     * must pass the checks first: non-empty id and name, level and exp of at least 0, and coins of
     * at least getMinCoins().
     */
    final int addPlayer(PrintWriter out, String playerId, String playerName, int level, int exp, int coin) {
        for (int i = 0; i < writers.length; i++) {
            if (writers[i] == null && out != null && !Validator.isEmpty(playerId) && !Validator.isEmpty(playerName) && level > -1 && exp > -1 && coin >= getMinCoins()) {
                writers[i] = out;
                return i + 1;
            }
        }

        return -1;
    }

    /**
     * closeGame shares this guard, so the broadcaster and server are stopped only once.
     */
    @Override
    protected void onDestroy() {
        if (!finished) {
            finished = true;
            if (broadcaster != null) broadcaster.close();
            if (tableServer != null) tableServer.stop();
        }

        super.onDestroy();
    }

    @Override
    public void closeGame() {
        if (!finished) {
            finished = true;
            if (broadcaster != null) broadcaster.close();
            if (tableServer != null) tableServer.stop();
        }

        super.closeGame();
    }

    /**
     * On the executor, sends moveCode, then the player's seat, then the encrypted {m, t, b} JSON.
     */
    final void broadcastMove(final int player, final int type, final int t, final int b) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject moveObject = new JSONObject();
                    moveObject.put("m", type);
                    moveObject.put("t", t);
                    moveObject.put("b", b);

                    broadcast(moveCode, player + Crypto.encryptWithKeys(moveObject.toString(), aesKeySpec, ivSpec), false);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });
    }

    /**
     * Shows the message on a seat and resets its idle counter, so the message stays for about 1.5
     * s. If runnable is given, it runs messageMillis later.
     */
    private void promptSeat(final int player, String message, final Runnable runnable) {
        idleTicks[player] = 0;

        sendChatMessage(player, message);

        if (runnable != null) {
            handler.postDelayed(runnable, messageMillis);
        }
    }

    /**
     * Writes the prefix plus the message to every connected writer, encrypting the message with
     * the table key when encrypt is set. A writer that throws is skipped.
     */
    private void broadcast(String prefix, String message, boolean encrypt) {
        for (PrintWriter writer : writers) {
            if (writer != null) {
                try {
                    writer.println(prefix + (encrypt ? Crypto.encryptWithKeys(message, aesKeySpec, ivSpec) : message));
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
    }

    private boolean isQuitCommand(String cmd) {
        return (cmd == null) || (cmd.equals(".")) || (cmd.equals("exit")) || (cmd.equals("EXIT")) || (cmd.equals("quit"));
    }

    /**
     * Host chat goes out as seat 0 followed by the encrypted text.
     */
    private void broadcastChat(final String message) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    broadcast(chatCode, "0" + Crypto.encryptWithKeys(message, aesKeySpec, ivSpec), false);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });
    }

    /**
     * Points the tick display at player and restarts the countdown at 100.
     */
    private void startTurnTimer(int player) {
        currentTurn = player;
        turnTimerActive = true;
        turnCountdown = 100;
    }

    /**
     * Empties a seat; player is the seat number, 1 or above.
     */
    final void freeSeat(int player) {
        writers[player - 1] = null;
        replacedSeats[player - 1] = false;
    }

    /**
     * Keeps the seat counted as taken by isTableFull but drops its writer, so it gets no
     * broadcasts.
     */
    final void handSeatToComputer(int player) {
        writers[player - 1] = null;
        replacedSeats[player - 1] = true;
    }
}
