/*
 * Runs the client side of a networked multiplayer card table. It connects to a server named in the
 * launch extras, exchanges lines encrypted with an AES key and IV, applies each server line to the
 * GameActivity table, and sends the local player's moves, chats and ready signals back. resetTable
 * wires the game listeners, seats the local player, starts a UI-thread tick loop and then opens
 * the connection. A connection thread does a handshake and then reads lines in a loop, posting
 * their effects to the UI thread and pausing while the volatile uiBusy flag is set. Outgoing lines
 * go through a single-thread executor, and the closing flag ends the tick loop and every wait
 * loop.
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
import java.util.ArrayList;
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
import id.jaltavik.library.util.Crypto;
import id.jaltavik.library.network2.SocketClient;

/**
 * The local player always sits at local seat 0. Every server seat number is translated with
 * relativeSeat before it reaches the table, and only events from seat 0 are sent back to the
 * server.
 */
public class MultiPlayerClientActivity extends GameActivity {
    /**
     * Owns the socket. closeGame and onDestroy close it at most once, guarded by the closing flag.
     */
    private SocketClient connection;
    /**
     * Created on the connection thread in onConnected and then used from the executor thread by
     * every send method. Autoflush is on, so each println reaches the socket immediately.
     */
    PrintWriter writer;
    /**
     * Single-letter protocol prefixes. Each server line starts with one of these, and outgoing
     * move, chat and ready lines use the same letters.
     */
    private final String rejectCode = "f";
    private final String acceptCode = "a";
    private final String joinCode = "j";
    private final String leaveCode = "o";
    private final String shuffleCode = "g";
    private final String moveCode = "m";
    private final String chatCode = "c";
    private final String dealCode = "s";
    /**
     * Only sent, never handled on receipt: a server line starting with r matches no branch of the
     * read loop and is dropped.
     */
    private final String readyCode = "r";
    private final String replacedCode = "i";
    /**
     * Built in connectToTable from the UTF-8 bytes of the secret_key and iv_key extras. Every
     * encrypted line in both directions uses this key together with ivSpec.
     */
    SecretKeySpec secretKey;
    IvParameterSpec ivSpec;
    Handler handler;
    /**
     * Written on the UI thread and by the shuffle, deal and move branches, and polled by the
     * connection thread in its wait loops, hence volatile. Set by those branches and by
     * onRoundStart and onRoundEnd.
     */
    volatile boolean uiBusy = false;
    /**
     * Marks the table as between rounds. It is set by the shuffle and deal branches, after a join,
     * and by onRoundEnd and onRoundSettled, and cleared only by onDealFinished. While it is true,
     * a leave line does not call finishRound and a join dismisses the open game dialog.
     */
    boolean awaitingResult = false;
    /**
     * Once true it stays true: the tick loop stops rescheduling itself and every sleep loop on the
     * connection thread returns.
     */
    volatile boolean closing = false;
    private ExecutorService executor;
    private Random random;
    /**
     * Deck taken from the last shuffle or deal line, as top/bottom pairs. It is refilled and read
     * only inside UI-thread runnables, and onRoundStart hands it to setDeck.
     */
    ArrayList<Point> cards = new ArrayList<>();
    /**
     * Tick period. 100 turn ticks at 150 ms give a turn of about 15 seconds.
     */
    private int tickMillis = 150;
    /**
     * Per-player message lifetime. At 1500 / 150 it lasts 10 ticks before clearPlayerMessage is called,
     * and it is also the delay before a processTurn callback runs.
     */
    private int messageMillis = 1500;
    /**
     * Local seat numbers, stored as strings, of players the server reports as replaced. Entries
     * are added on the connection thread and drained on the UI thread in onRoundSettled, which is
     * why both places lock the list.
     */
    ArrayList<String> replacedSeats = new ArrayList<>();
    /**
     * One counter per local seat, counting ticks since that seat's message was last shown.
     */
    private int[] idleTicks;
    /**
     * Turn countdown state: turnPlayer is the local seat whose bar shows the countdown, and
     * turnCountdown runs from 100 down to -1.
     */
    private boolean turnTimerActive = false;
    private int turnPlayer = 0;
    private int turnCountdown = 100;
    /**
     * Switched off at round end so player messages stay visible until the next round starts.
     */
    private boolean idleCheckEnabled = true;

    /**
     * Builds idleTicks sized to the player count and starts the tick loop, which runs until the
     * game is closed. It must run before any server message can reach notifyPlayer, which
     * indexes idleTicks.
     */
    private void startTicks() {
        // Sized from getPlayerCount, so it is valid only for seats 0 to count - 1.
        idleTicks = new int[getPlayerCount()];
        idleTicks[0] = 0;
        hidePlayerProgress(0);
        for (int i = 1; i < getPlayerCount(); i++) {
            idleTicks[i] = 0;
            hidePlayerProgress(i);
        }
        // Periodic tick driving the turn countdown and the per-player message timers
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (turnTimerActive) {
                    for (int i = 0; i < getPlayerCount(); i++) {
                        // The countdown itself is the progress value: a fresh turn shows 100 and
                        // the bar shrinks by one each tick.
                        if (i == turnPlayer) setPlayerProgress(turnPlayer, turnCountdown);
                        else hidePlayerProgress(i);
                    }
                    // Starting from 100, the counter takes 101 ticks, about 15 seconds, to reach
                    // -1. The timer then stops, so the timeout fires once per startTurnTimer call.
                    if (turnCountdown >= 0) {
                        turnCountdown--;
                        if (turnCountdown == -1) {
                            stopTurnTimer();
                            // On timeout only the local seat is played automatically. Other seats'
                            // moves arrive as server lines.
                            if (getCurrentPlayer() == 0) playComputerMove(0);
                        }
                    }
                }
                if (idleCheckEnabled) {
                    for (int i = 0; i < getPlayerCount(); i++) {
                        idleTicks[i]++;
                        // Nothing here resets the counter, so once past the limit
                        // clearPlayerMessage runs on every tick until notifyPlayer sets the
                        // counter back to 0.
                        if (idleTicks[i] > messageMillis / tickMillis) clearPlayerMessage(i);
                    }
                }
                // Reschedules itself until the game is closed or destroyed.
                if (!closing) handler.postDelayed(this, tickMillis);
            }
        });
    }

    /**
     * Leaves turnCountdown and the progress bars as they are. The next tick simply skips the
     * countdown block.
     */
    final void stopTurnTimer() {
        turnTimerActive = false;
    }

    private void enableIdleCheck() {
        idleCheckEnabled = true;
    }

    /**
     * While disabled the counters stop growing, so messages shown at round end stay until
     * onRoundStart enables the check again.
     */
    private void disableIdleCheck() {
        idleCheckEnabled = false;
    }

    /**
     * Closes the game with a toast when the extras, the key or the IV are missing, or when the
     * specs cannot be built. Otherwise it installs the listener that carries the whole session and
     * starts the connection. All later network work happens in that listener's callbacks.
     */
    private void connectToTable() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            showToast(getResources().getString(R.string.multi_player_error_connect_to_server));
            closeGame();
            return;
        } else {
            String keyText = extras.getString("secret_key");
            String ivText = extras.getString("iv_key");
            if (keyText != null && ivText != null) {
                try {
                    // getBytes with a charset name declares a checked exception. It is caught
                    // together with any failure building the specs.
                    secretKey = new SecretKeySpec(keyText.getBytes("UTF-8"), "AES");
                    ivSpec = new IvParameterSpec(ivText.getBytes("UTF-8"));
                } catch (Exception e) {
                    showToast(getResources().getString(R.string.multi_player_error_connect_to_server));
                    closeGame();
                    return;
                }
                // Outgoing sends run on this one thread, in order, so the UI thread never writes to
                // the socket.
                executor = Executors.newSingleThreadExecutor();
                connection = new SocketClient();
                connection.setListener(new SocketClient.ClientListener() {
                    // Set on the UI thread when the seating runnable finishes. The connection
                    // thread polls it before entering the read loop, so no game line is applied
                    // before the players are seated.
                    boolean dataLoaded = false;

                    // Maps a server seat to the local seat, where the local player is always 0
                    final int relativeSeat(int mySeat, int otherSeat) {
                        switch (getPlayerCount()) {
                            case 2:
                                if (mySeat == 1) {
                                    if (otherSeat == 0) return 1;
                                    if (otherSeat == 1) return 0;
                                }
                                break;

                            case 3:
                                if (mySeat == 1) {
                                    if (otherSeat == 0) return 2;
                                    if (otherSeat == 1) return 0;
                                    if (otherSeat == 2) return 1;
                                } else if (mySeat == 2) {
                                    if (otherSeat == 0) return 1;
                                    if (otherSeat == 1) return 2;
                                    if (otherSeat == 2) return 0;
                                }
                                break;

                            case 4:
                                if (mySeat == 1) {
                                    if (otherSeat == 0) return 3;
                                    if (otherSeat == 1) return 0;
                                    if (otherSeat == 2) return 1;
                                    if (otherSeat == 3) return 2;
                                } else if (mySeat == 2) {
                                    if (otherSeat == 0) return 2;
                                    if (otherSeat == 1) return 3;
                                    if (otherSeat == 2) return 0;
                                    if (otherSeat == 3) return 1;
                                } else if (mySeat == 3) {
                                    if (otherSeat == 0) return 1;
                                    if (otherSeat == 1) return 2;
                                    if (otherSeat == 2) return 3;
                                    if (otherSeat == 3) return 0;
                                }
                                break;
                        }
                        return 0;
                    }

                    @Override
                    public void onError(final String errorMessage) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(errorMessage);
                                closeGame();
                            }
                        });
                    }

                    @Override
                    public void onConnected(Socket socket) {
                        String reply;
                        try {
                            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                            writer = new PrintWriter(socket.getOutputStream(), true);

                            // The first server line is f when the table is full or a when the
                            // client is accepted. Any other line skips the handshake block and
                            // goes straight to closeGame.
                            reply = in.readLine();
                            if (reply.equals(rejectCode)) {
                                onError("Server Full");
                                return;
                            }

                            if (reply.equals(acceptCode)) {
                                final RoomInfo roomInfo = getPlayerInfo(0);
                                // The local player's profile, sent encrypted as the client's first
                                // line. Incoming joins carry the same uid, name, image, level, exp
                                // and coin fields.
                                JSONObject profile = new JSONObject();
                                profile.put("uid", roomInfo.playerId);
                                profile.put("name", roomInfo.displayName);
                                profile.put("image", roomInfo.avatarUrl);
                                profile.put("level", roomInfo.level);
                                profile.put("exp", roomInfo.exp);
                                profile.put("coin", roomInfo.coins);
                                writer.println(Crypto.encryptWithKeys(profile.toString(), secretKey, ivSpec));

                                // The second server line is a quit token, f, or the encrypted seat
                                // assignment.
                                reply = in.readLine();
                                if (isQuitCommand(reply)) {
                                    onError("Disconnected from server...");
                                    return;
                                } else if (reply.equals(rejectCode)) {
                                    onError("Server Full");
                                    return;
                                }

                                // The decrypted reply holds p, this client's server seat, and d,
                                // an array of seated players. Each entry has its own p seat and a
                                // d field holding a JSON string of a profile.
                                JSONObject response = new JSONObject(Crypto.decryptWithKeys(reply, secretKey, ivSpec));
                                final int mySeat = response.getInt("p");
                                final JSONArray playersArray = response.getJSONArray("d");

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            for (int i = 0; i < playersArray.length(); i++) {
                                                JSONObject playerJson = playersArray.getJSONObject(i);
                                                int seat = playerJson.getInt("p");
                                                // An entry for this client's own server seat maps to
                                                // local seat 0.
                                                int localSeat = relativeSeat(mySeat, seat);
                                                String userJson = playerJson.getString("d");
                                                JSONObject userObj = new JSONObject(userJson);
                                                seatPlayerWithImage(localSeat, userObj.getString("uid"), userObj.getString("name"), userObj.getString("image"),
                                                        userObj.getInt("level"), userObj.getInt("exp"), userObj.getInt("coin"));
                                            }
                                        } catch (Exception e) {
                                            // A parse failure stops seating the remaining players
                                            // but still lets dataLoaded be set below.
                                            e.getMessage();
                                        }
                                        // Setting the flag even after a failure keeps the
                                        // connection thread from polling forever.
                                        dataLoaded = true;
                                    }
                                });

                                // Polls every 100 ms and gives up when the game closes.
                                while (!dataLoaded) {
                                    if (closing) return;
                                    else {
                                        try {
                                            Thread.sleep(100);
                                        } catch (Exception e) {
                                            e.getMessage();
                                        }
                                    }
                                }

                                String dataFromServer;
                                while (true) {
                                    // readLine returns null at end of stream, which isQuitCommand
                                    // treats as a quit.
                                    dataFromServer = in.readLine();

                                    // Waits while an animation or deal is in progress, so messages
                                    // are applied in order after the UI settles. uiBusy is cleared
                                    // by onDealFinished, onTurnChanged and onRoundSettled.
                                    while (uiBusy) {
                                        if (closing) return;
                                        try {
                                            Thread.sleep(10);
                                        } catch (Exception e) {
                                            e.getMessage();
                                        }
                                    }

                                    if (isQuitCommand(dataFromServer)) {
                                        onError(getResources().getString(R.string.multi_player_disconnect_from_server));
                                        return;
                                    } else if (dataFromServer.startsWith(joinCode)) {
                                        String data = dataFromServer.replaceFirst(joinCode, "");
                                        int senderSeat = Integer.parseInt(String.valueOf(data.charAt(0)));
                                        // Lines about this client's own seat are skipped. Seat 0
                                        // was filled locally in resetTable and during seating.
                                        if (mySeat != senderSeat) {
                                            final int relSeat = relativeSeat(mySeat, senderSeat);
                                            // replaceFirst removes the first occurrence of the
                                            // seat digit, which is the leading character just
                                            // parsed, leaving only the ciphertext.
                                            data = data.replaceFirst(String.valueOf(senderSeat), "");
                                            final JSONObject user = new JSONObject(Crypto.decryptWithKeys(data, secretKey, ivSpec));

                                            // Waits again before posting, because uiBusy may have
                                            // been set since the check at the top of the loop.
                                            while (uiBusy) {
                                                if (closing) return;
                                                try {
                                                    Thread.sleep(10);
                                                } catch (Exception e) {
                                                    e.getMessage();
                                                }
                                            }

                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A player joining between rounds closes whatever
                                                    // game dialog is open, such as the next-round
                                                    // prompt.
                                                    if (awaitingResult) dismissGameDialog();
                                                    try {
                                                        seatPlayerWithImage(relSeat, user.getString("uid"), user.getString("name"), user.getString("image"),
                                                                user.getInt("level"), user.getInt("exp"), user.getInt("coin"));
                                                    } catch (Exception e) {
                                                        e.getMessage();
                                                    }
                                                }
                                            });
                                            // After a join the table counts as between rounds, so
                                            // a following leave line does not call finishRound.
                                            awaitingResult = true;
                                        }
                                        continue;
                                    } else if (dataFromServer.startsWith(leaveCode)) {
                                        // Leave line: o followed by the encrypted server seat.
                                        // There is no plain seat digit, unlike join, move and chat
                                        // lines.
                                        dataFromServer = dataFromServer.replaceFirst(leaveCode, "");
                                        int leaverSeat = Integer.parseInt(Crypto.decryptWithKeys(dataFromServer, secretKey, ivSpec));
                                        if (mySeat != leaverSeat) {
                                            final int relSeat = relativeSeat(mySeat, leaverSeat);

                                            while (uiBusy) {
                                                if (closing) return;

                                                try {
                                                    Thread.sleep(10);
                                                } catch (Exception e) {
                                                    e.getMessage();
                                                }
                                            }

                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Clearing the card action listener stops the local
                                                    // player from placing cards once the round is being
                                                    // ended.
                                                    setCardActionListener(null);

                                                    stopTurnTimer();

                                                    for (int i = 0; i < getPlayerCount(); i++) {
                                                        hidePlayerProgress(i);
                                                    }

                                                    // Only a round in progress is finished. finishRound
                                                    // receives the local position of server seat 0 and
                                                    // the leaving player's local seat.
                                                    if (!awaitingResult) finishRound(relativeSeat(mySeat, 0), relSeat);
                                                }
                                            });
                                        }
                                        continue;
                                    } else if (dataFromServer.startsWith(replacedCode)) {
                                        // Replaced line: i followed by the encrypted server seat.
                                        // The local seat is queued so onRoundSettled can clear it.
                                        dataFromServer = dataFromServer.replaceFirst(replacedCode, "");
                                        int replacedPlayer = Integer.parseInt(Crypto.decryptWithKeys(dataFromServer, secretKey, ivSpec));
                                        if (mySeat != replacedPlayer) {
                                            final int replacedSeat = relativeSeat(mySeat, replacedPlayer);
                                            synchronized (replacedSeats) {
                                                replacedSeats.add(String.valueOf(replacedSeat));
                                            }

                                            while (uiBusy) {
                                                if (closing) return;
                                                try {
                                                    Thread.sleep(10);
                                                } catch (Exception e) {
                                                    e.getMessage();
                                                }
                                            }

                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notifyPlayer(replacedSeat, "OUT - Digantikan AI", null);
                                                }
                                            });
                                        }
                                        continue;
                                    } else if (dataFromServer.startsWith(shuffleCode)) {
                                        // Shuffle line: g followed by an encrypted JSON array of
                                        // cards, each with t and b values. uiBusy is set on this
                                        // thread before posting, so the next line waits until the
                                        // UI clears it.
                                        dataFromServer = dataFromServer.replaceFirst(shuffleCode, "");
                                        dataFromServer = Crypto.decryptWithKeys(dataFromServer, secretKey, ivSpec);
                                        final JSONArray jsonArray = new JSONArray(dataFromServer);
                                        uiBusy = true;
                                        awaitingResult = true;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    cards.clear();
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject point = jsonArray.getJSONObject(i);
                                                        Point p = new Point();
                                                        p.x = point.getInt("t");
                                                        p.y = point.getInt("b");
                                                        cards.add(p);
                                                    }

                                                    // The current player becomes server seat 0, in local
                                                    // numbering, before the game is reset.
                                                    setCurrentPlayer(relativeSeat(mySeat, 0));
                                                    resetGame();
                                                } catch (Exception e) {
                                                    e.getMessage();
                                                }
                                            }
                                        });
                                        continue;
                                    } else if (dataFromServer.startsWith(moveCode)) {
                                        // Move line: m, the sender's seat digit, then encrypted
                                        // JSON with m as the placement type (0 center, 1 right, 2
                                        // left) and t and b as the card's values. This matches
                                        // what sendMove encrypts.
                                        String data = dataFromServer.replaceFirst(moveCode, "");
                                        int senderSeat = Integer.parseInt(String.valueOf(data.charAt(0)));
                                        if (mySeat != senderSeat) {
                                            final int relSeat = relativeSeat(mySeat, senderSeat);
                                            data = data.replaceFirst(String.valueOf(senderSeat), "");
                                            data = Crypto.decryptWithKeys(data, secretKey, ivSpec);
                                            JSONObject object = new JSONObject(data);
                                            final int moveType = object.getInt("m");
                                            final Point move = new Point();
                                            move.x = object.getInt("t");
                                            move.y = object.getInt("b");
                                            // Set before the UI post, so the following server line
                                            // waits until the move has been applied.
                                            uiBusy = true;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    switch (moveType) {
                                                        case 0:
                                                            stopTurnTimer();
                                                            // The remote path passes true as the last argument,
                                                            // whereas the local card handlers pass false.
                                                            playCenterCard(relSeat, move, true);
                                                            break;

                                                        case 1:
                                                            stopTurnTimer();
                                                            playRightCard(relSeat, move, true);
                                                            break;

                                                        case 2:
                                                            stopTurnTimer();
                                                            playLeftCard(relSeat, move, true);
                                                            break;
                                                    }
                                                }
                                            });
                                        }
                                        continue;
                                    } else if (dataFromServer.startsWith(chatCode)) {
                                        // Chat line: c, the sender's seat digit, then the
                                        // encrypted text, which is shown as that seat's message.
                                        String data = dataFromServer.replaceFirst(chatCode, "");
                                        int senderSeat = Integer.parseInt(String.valueOf(data.charAt(0)));
                                        if (mySeat != senderSeat) {
                                            final int relSeat = relativeSeat(mySeat, senderSeat);
                                            data = data.replaceFirst(String.valueOf(senderSeat), "");
                                            data = Crypto.decryptWithKeys(data, secretKey, ivSpec);
                                            final String message = data;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notifyPlayer(relSeat, message, null);
                                                }
                                            });
                                        }
                                        continue;
                                    } else if (dataFromServer.startsWith(dealCode)) {
                                        // Deal line: s plus the same encrypted card array as a
                                        // shuffle, but it starts a new round instead of resetting
                                        // the game and current player.
                                        dataFromServer = dataFromServer.replaceFirst(dealCode, "");
                                        dataFromServer = Crypto.decryptWithKeys(dataFromServer, secretKey, ivSpec);
                                        final JSONArray jsonArray = new JSONArray(dataFromServer);
                                        uiBusy = true;
                                        awaitingResult = true;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    cards.clear();
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject point = jsonArray.getJSONObject(i);
                                                        Point p = new Point();
                                                        p.x = point.getInt("t");
                                                        p.y = point.getInt("b");
                                                        cards.add(p);
                                                    }

                                                    startNewRound();
                                                } catch (Exception e) {
                                                    e.getMessage();
                                                }
                                            }
                                        });
                                    }
                                    // Lines with no known prefix, including r, f and a after the
                                    // handshake, reach this point and are dropped.
                                    continue;
                                }
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }

                        // Reached after an exception or an unexpected first handshake line. Quit,
                        // full and disconnect cases return earlier through onError, which posts
                        // its own closeGame.
                        closeGame();
                    }
                });
                // Starts the connection. The listener callbacks above run later, once it succeeds
                // or fails.
                connection.connect(extras.getString("server_ip"), extras.getInt("server_port"));
                return;
            } else {
                // Either the secret_key or the iv_key extra is missing.
                showToast(getResources().getString(R.string.multi_player_error_connect_to_server));
                closeGame();
            }
            return;
        }
    }

    /**
     * Sends the quit token as plain text, without encryption. The game then closes one second
     * later through the handler, and this happens even if the write throws.
     */
    private void sendQuit() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writer.println("quit");
                } catch (Exception e) {
                    e.getMessage();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeGame();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Sends r followed by the encrypted current round number. It is sent when the player accepts
     * the next-round dialog.
     */
    private void sendReady() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writer.println(readyCode + Crypto.encryptWithKeys(String.valueOf(getRound()), secretKey, ivSpec));
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });
    }

    /**
     * type: 0 is center, 1 is right, 2 is left; these match the onCardPlacedCenter, onCardPlacedRight
     * and onCardPlacedLeft listeners. top and bottom are the two halves of the card.
     */
    private void sendMove(final int type, final int top, final int bottom) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject();
                    object.put("m", type);
                    object.put("t", top);
                    object.put("b", bottom);
                    // Outgoing move lines carry no seat digit, whereas incoming move lines do.
                    writer.println(moveCode + Crypto.encryptWithKeys(object.toString(), secretKey, ivSpec));
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });
    }

    /**
     * Shows a message for a player and restarts that player's timer, so it stays visible for
     * another 10 ticks. A non-null processTurn runs after messageMillis.
     */
    private void notifyPlayer(int player, String message, Runnable processTurn) {
        // Requires idleTicks to exist, so it must not run before startTicks. The player index must
        // be a valid local seat.
        idleTicks[player] = 0;
        sendChatMessage(player, message);
        if (processTurn != null) handler.postDelayed(processTurn, messageMillis);
    }

    private boolean isQuitCommand(String command) {
        // A null line means the stream ended, so end of stream counts as a quit just like the
        // explicit tokens.
        if (command == null || command.equals(".") || command.equals("exit") || command.equals("EXIT") || command.equals("quit")) {
            return true;
        }
        return false;
    }

    private void sendChat(final String message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Outgoing chat is c plus the encrypted text, again without a seat digit.
                    writer.println(chatCode + Crypto.encryptWithKeys(message, secretKey, ivSpec));
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });
    }

    /**
     * Restarts the countdown at 100 ticks, about 15 seconds. The tick loop shows it on this
     * player's bar and hides the other bars.
     */
    private void startTurnTimer(int player) {
        turnPlayer = player;
        turnTimerActive = true;
        turnCountdown = 100;
    }

    @Override
    protected void resetTable() {
        super.resetTable();
        showChatMenu();
        // A new Handler with no arguments binds to the calling thread's looper. Every handler post
        // in this class, including those from the connection and executor threads, runs on that
        // thread.
        handler = new Handler();
        random = new Random();
        Resources resources = getResources();
        // These strings are read once here and captured by the listener closures below.
        final String firstDoubleHint = resources.getString(R.string.default_player_message_harus_balak);
        final String gapleDoubleHint = resources.getString(R.string.default_player_message_tadi_gaple);
        final String noZeroSixHint = resources.getString(R.string.default_player_message_tidak_boleh_0_dan_6);
        final String mustBeDoubleHint = resources.getString(R.string.default_player_message_harus_kartu_balak);
        final String noDoubleHint = resources.getString(R.string.default_player_message_tidak_boleh_balak);
        final String passText = resources.getString(R.string.game_player_pass);
        final String nextRoundMessage = resources.getString(R.string.game_popup_next_message);
        final String yesText = resources.getString(R.string.game_popup_next_yes);
        final String noText = resources.getString(R.string.game_popup_next_no);

        setMoveListener(new MoveListener() {
            @Override
            public void onCardSelected(Point point) {

            }

            @Override
            public void onCardPlacedCenter(int player, Point point) {
                // Only seat 0's placements are reported. Other seats' moves come from the server,
                // and sending them would echo them back.
                if (player == 0) sendMove(0, point.x, point.y);
            }

            @Override
            public void onCardPlacedRight(int player, Point point) {
                if (player == 0) sendMove(1, point.x, point.y);
            }

            @Override
            public void onCardPlacedLeft(int player, Point point) {
                if (player == 0) sendMove(2, point.x, point.y);
            }

            @Override
            public void onCardSwapped(Point point, Point point2) {

            }

            private String lastChat = "";
            // One shared Runnable reads lastChat when it runs, so it shows the latest message
            // sent.
            private Runnable sendLastChat = new Runnable() {
                @Override
                public void run() {
                    notifyPlayer(0, lastChat, null);
                }
            };

            @Override
            public void onChatSent(String message) {
                closeChatInput();
                sendChat(message);
                lastChat = message;
                // The player's own chat bubble appears half a second after the chat is handed to
                // the executor.
                handler.postDelayed(sendLastChat, 500);
            }
        });

        setGameEventListener(new GameEventListener() {
            @Override
            public void onRoundStart() {
                // Network messages stay held while the deck is set up. onDealFinished releases them.
                uiBusy = true;
                // The local player's info is saved at every round start and again at every
                // settlement.
                SessionManager.saveSession(MultiPlayerClientActivity.this, getPlayerInfo(0));
                enableIdleCheck();
                // cards must already hold the deck from the last g or s line. If setDeck rejects
                // it, a toast is shown and no turn starts.
                if (setDeck(cards)) startFirstTurn();
                else {
                    showToast("Gagal setup kartu");
                }
            }

            @Override
            public void onDealFinished(int player) {
                // Releases the connection thread and leaves the between-rounds state. This is the
                // only place awaitingResult becomes false.
                uiBusy = false;
                awaitingResult = false;
                startPlay();
            }

            private Runnable processTurnRunnable = new Runnable() {
                @Override
                public void run() {
                    processTurn();
                }
            };
            // Saved by onRoundEnd for the delayed settlement and for the leave check in
            // onRoundSettled.
            private int endedRoundTotalScore = 0;
            private int endedRoundLeaveIndex = -1;
            private Runnable settleRunnable = new Runnable() {
                @Override
                public void run() {
                    // Runs 3 seconds after onRoundEnd, using the score saved there.
                    settleRound(endedRoundTotalScore, -1);
                }
            };
            private View.OnClickListener continueClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the dialog, trims the chat log and tells the server this client is
                    // ready for the next round.
                    dismissGameDialog();
                    trimChatLog();
                    sendReady();
                }
            };
            private View.OnClickListener exitClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeGame();
                }
            };

            private CardActionListener cardActionListener = new CardActionListener() {
                @Override
                public void onDoubleZeroSixForbidden(Point point) {
                    // nextInt(n) yields 0 to n-1 and 0 is moved to n-1, so the hint never appears
                    // on the local seat. With 4 players, seats 1 and 2 each get it one time in
                    // four and seat 3 two times in four.
                    int hintSeat = random.nextInt(getPlayerCount());
                    if (hintSeat == 0) hintSeat = getPlayerCount() - 1;
                    else if (hintSeat == getPlayerCount()) hintSeat = getPlayerCount() - 1;
                    notifyPlayer(hintSeat, noZeroSixHint, null);
                }

                @Override
                public void onDoubleValueRequired(Point point, int number) {
                    int hintSeat = random.nextInt(getPlayerCount());
                    if (hintSeat == 0) hintSeat = getPlayerCount() - 1;
                    else if (hintSeat == getPlayerCount()) hintSeat = getPlayerCount() - 1;

                    // [NUM] is replaced with the required number. Round 1 and later rounds use
                    // different texts.
                    if (getRound() == 1) notifyPlayer(hintSeat, firstDoubleHint.replace("[NUM]", String.valueOf(number)), null);
                    else notifyPlayer(hintSeat, gapleDoubleHint.replace("[NUM]", String.valueOf(number)), null);
                }

                @Override
                public void onDoubleForbidden(Point point) {
                    int hintSeat = random.nextInt(getPlayerCount());
                    if (hintSeat == 0) hintSeat = getPlayerCount() - 1;
                    else if (hintSeat == getPlayerCount()) hintSeat = getPlayerCount() - 1;
                    notifyPlayer(hintSeat, noDoubleHint, null);
                }

                @Override
                public void onDoubleRequired(Point point) {
                    int hintSeat = random.nextInt(getPlayerCount());
                    if (hintSeat == 0) hintSeat = getPlayerCount() - 1;
                    else if (hintSeat == getPlayerCount()) hintSeat = getPlayerCount() - 1;
                    notifyPlayer(hintSeat, mustBeDoubleHint, null);
                }

                @Override
                public void onCardAddedCenter(Point point) {
                    // The card is sent and the turn advanced only when playCenterCard accepts it.
                    // The same pattern is used for right and left placements below.
                    stopTurnTimer();
                    if (playCenterCard(0, point, false)) {
                        sendMove(0, point.x, point.y);
                        processTurn();
                    }
                }

                @Override
                public void onCardAddedRight(Point point) {
                    stopTurnTimer();
                    if (playRightCard(0, point, false)) {
                        sendMove(1, point.x, point.y);
                        processTurn();
                    }
                }

                @Override
                public void onCardAddedLeft(Point point) {
                    stopTurnTimer();
                    if (playLeftCard(0, point, false)) {
                        sendMove(2, point.x, point.y);
                        processTurn();
                    }
                }
            };

            @Override
            public void onRoundEnd(int totalScore, int leaveIndex, int secondIndex) {
                // Holds incoming lines, freezes message timers and the turn timer, and stores the
                // round result before settlement.
                uiBusy = true;
                awaitingResult = true;
                disableIdleCheck();
                stopTurnTimer();
                endedRoundTotalScore = totalScore;
                endedRoundLeaveIndex = leaveIndex;
                // The 3-second delay gives the end of the round time to show before settleRound
                // runs.
                handler.postDelayed(settleRunnable, 3000);
            }

            @Override
            public void onRoundSettled(int winner, int secondIndex, int round, int forcedValue, int totalScore, RoomInfo[] players, ArrayList<String> eliminatedSeats) {
                stopTurnTimer();
                SessionManager.saveSession(MultiPlayerClientActivity.this, getPlayerInfo(0));
                // Lets the connection thread read again while the table stays marked as between
                // rounds.
                uiBusy = false;
                awaitingResult = true;
                // If the local seat is in eliminatedSeats, the session ends. If nobody is in it, the
                // next-round dialog is shown unless players were dropped, in which case their
                // seats are cleared instead. Otherwise the winner is highlighted.
                if (eliminatedSeats.indexOf(String.valueOf(0)) != -1) sendQuit();
                else if (eliminatedSeats.size() == 0 && endedRoundLeaveIndex == -1) {
                    if (replacedSeats.size() == 0) {
                        showConfirmDialog(nextRoundMessage, yesText, noText, continueClickListener, exitClickListener);
                    } else {
                        synchronized (replacedSeats) {
                            for (String index : replacedSeats) {
                                clearPlayerSeat(Integer.parseInt(index));
                            }
                            replacedSeats.clear();
                        }
                    }
                } else {
                    for (int i = 0; i < getPlayerCount(); i++) {
                        // A value of 100 fills the winner's bar, and every other bar is hidden.
                        if (i == winner) setPlayerProgress(winner, 100);
                        else hidePlayerProgress(i);
                    }
                }
            }

            @Override
            public void onTurnChanged(int player) {
                // Releases the connection thread and starts this player's countdown. The card
                // action listener is installed only on the local turn, and a leave line removes it
                // again.
                uiBusy = false;
                startTurnTimer(player);
                if (player == 0) setCardActionListener(cardActionListener);
            }

            @Override
            public void onPass(int player) {
                stopTurnTimer();
                // Shows the pass text for the player and then runs processTurn after
                // messageMillis.
                notifyPlayer(player, passText, processTurnRunnable);
            }

            @Override
            public void onDeal(ArrayList<Point> deck) {

            }

            @Override
            public void onCardDrawn(int player, Point card) {

            }

            @Override
            public void onCardDealt(int player, Point card) {

            }
        });

        // A valid saved session seats the player with its stored profile. Otherwise a generated
        // guest id is used, with the session's name, level and exp.
        RoomInfo info = SessionManager.getSession(this);

        if (SessionManager.hasValidSession(this)) {
            seatPlayerWithImage(0, info.playerId, info.displayName, info.avatarUrl,
                    info.level, info.exp, info.coins >= getMinCoins() * 4 ? info.coins : getMinCoins() * 4);
        } else {
            // Guest id built from the current time in milliseconds and a random number below
            // 100000.
            seatPlayer(0, "p_C" + System.currentTimeMillis() + "_" + random.nextInt(100000), info.displayName, R.mipmap.user_profile, info.level,
                    info.exp, getMinCoins() * 4);
        }

        startTicks();

        // Runs after startTicks, so idleTicks exists before any server line can call notifyPlayer.
        connectToTable();
    }

    @Override
    public void closeGame() {
        // Repeated calls close the connection only once, but super.closeGame still runs on every
        // call.
        if (!closing) {
            closing = true;
            if (connection != null) connection.close();
        }

        super.closeGame();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Sets the same flag so the tick loop and the connection thread's waits stop when the
        // activity is destroyed without closeGame.
        if (!closing) {
            closing = true;
            if (connection != null) connection.close();
        }

        super.onDestroy();
    }
}
