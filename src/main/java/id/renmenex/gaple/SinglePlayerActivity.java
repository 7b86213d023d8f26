/*
 * Runs a single-player table. Seat 0 is the local player, every other seat is filled from
 * AiPlayerGenerator, and GameActivity's callbacks drive turns, passes and round ends through a
 * main-thread Handler. resetTable creates the handler, the random source and the generator,
 * installs the listeners, seats the players, starts the repeating tick and then calls resetGame.
 * The tick and the listeners share currentTurn, turnTimerActive and turnCountdown: onTurnChanged
 * arms the countdown, the tick draws and decrements it, and a play, pass or round end disarms it.
 * Delayed runnables on the same handler pace computer moves, chat bubbles and settlement.
 */
package id.renmenex.gaple;

import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

import id.renmenex.gaple.ads.AiPlayerGenerator;
import id.renmenex.gaple.ads.SessionManager;
import id.renmenex.gaple.game.GameActivity;
import id.renmenex.gaple.game.Point;
import id.renmenex.gaple.game.RoomInfo;

/**
 * Single player: the local player at seat 0 against AI seats, driven the way the LAN host drives
 * its table, without the network.
 */
public class SinglePlayerActivity extends GameActivity {

    /**
     * One tick runs every 150 ms. A chat bubble lasts messageMillis / tickMillis = 1500 / 150 = 10
     * ticks and clears on the 11th tick after promptSeat resets its counter.
     */
    private int tickMillis = 150;
    private int messageMillis = 1500;

    /**
     * Ticks since each seat last showed a message, indexed by seat; the array is created in
     * startTicks.
     */
    private int[] idleTicks;

    Handler handler;
    Random random;
    AiPlayerGenerator aiPlayers;

    /**
     * Set by onTurnChanged and cleared when the turn ends, so the countdown only runs while a seat
     * is choosing.
     */
    private boolean turnTimerActive = false;
    private int currentTurn = 0;
    /**
     * Counts down one step per tick from 100 to -1, which is 101 ticks × 150 ms, about 15 s,
     * before a tile is played for the local player.
     */
    private int turnCountdown = 100;

    /**
     * Posts a runnable that reposts itself every tickMillis until onDestroy removes the handler's
     * callbacks. idleTicks is sized from getPlayerCount here, so the player count must be set
     * before this runs.
     */
    private void startTicks() {
        idleTicks = new int[getPlayerCount()];

        handler.post(new Runnable() {
            public void run() {
                if (turnTimerActive) {
                    // Only the seat whose turn it is shows a progress ring, with the remaining
                    // countdown as its value.
                    for (int x = 0; x < getPlayerCount(); x++) {
                        if (x == currentTurn) {
                            setPlayerProgress(currentTurn, turnCountdown);
                        } else {
                            hidePlayerProgress(x);
                        }
                    }

                    // Reaching -1 turns the timer off, so the timeout branch below runs once per
                    // turn.
                    if (turnCountdown >= 0) {
                        turnCountdown--;

                        if (turnCountdown == -1) {
                            turnTimerActive = false;

                            // The local player's time ran out: the tile is picked for them.
                            if (getCurrentPlayer() == 0) {
                                // The card listener is removed first so the local player's taps
                                // can't play a second tile during the automatic move; 0 is passed
                                // where computer seats pass their own level.
                                setCardActionListener(null);
                                playComputerMove(0);
                            }
                        }
                    }
                }

                for (int i = 0; i < getPlayerCount(); i++) {
                    idleTicks[i]++;

                    // Counting continues after a bubble is cleared, so clearPlayerMessage is
                    // called again on each later tick until promptSeat resets the count.
                    if (idleTicks[i] > messageMillis / tickMillis) {
                        clearPlayerMessage(i);
                    }
                }

                handler.postDelayed(this, tickMillis);
            }
        });
    }

    /**
     * Fills a seat with the generator's next computer player, read from its JSON fields uid, name,
     * image, level, exp and coin. A missing field or a generator error is caught, and this call
     * then seats no one.
     */
    private void seatComputer(int seat) {
        try {
            JSONObject ai = aiPlayers.nextPlayer();
            seatPlayer(seat, ai.getString("uid"), ai.getString("name"), ai.getInt("image"), ai.getInt("level"), ai.getInt("exp"), ai.getInt("coin"));
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Shows a chat bubble for a seat and restarts that seat's idle count, so the bubble lasts
     * about messageMillis. The optional runnable runs after the same delay, which lets a pass
     * message be seen before play moves on.
     */
    private void promptSeat(final int player, String message, final Runnable runnable) {
        idleTicks[player] = 0;

        sendChatMessage(player, message);

        if (runnable != null) {
            handler.postDelayed(runnable, messageMillis);
        }
    }

    @Override
    protected void resetTable() {
        super.resetTable();

        // Created on the calling thread's looper, which for an activity is the main thread.
        handler = new Handler();
        random = new Random();
        // The generator is given the table's minimum coin value.
        aiPlayers = new AiPlayerGenerator(getMinCoins());

        Resources res = getResources();
        // These are the hints a computer seat says when the local player tries a tile that the
        // rules refuse. Two of them carry a [NUM] placeholder, which is replaced by the suit.
        final String noZeroSixHint = res.getString(R.string.default_player_message_tidak_boleh_0_dan_6);
        final String mustBeDoubleHint = res.getString(R.string.default_player_message_harus_kartu_balak);
        final String firstDoubleHint = res.getString(R.string.default_player_message_harus_balak);
        final String gapleDoubleHint = res.getString(R.string.default_player_message_tadi_gaple);
        final String noDoubleHint = res.getString(R.string.default_player_message_tidak_boleh_balak);
        final String passText = res.getString(R.string.game_player_pass);

        final String nextRoundMessage = res.getString(R.string.game_popup_next_message);
        final String yesText = res.getString(R.string.game_popup_next_yes);
        final String noText = res.getString(R.string.game_popup_next_no);

        // Only chat is acted on here: the move callbacks are empty, and a sent message closes the
        // input and shows as seat 0's bubble.
        setMoveListener(new MoveListener() {
            public void onCardPlacedCenter(int player, Point domino) {
            }

            public void onCardSelected(Point domino) {
            }

            public void onCardSwapped(Point d1, Point d2) {
            }

            public void onCardPlacedRight(int player, Point domino) {
            }

            public void onCardPlacedLeft(int player, Point domino) {
            }

            public void onChatSent(String message) {
                closeChatInput();
                promptSeat(0, message, null);
            }
        });

        setGameEventListener(new GameEventListener() {
            // Given to the board only on the local player's turn, and removed again when that turn
            // times out.
            private CardActionListener cardActions = new CardActionListener() {
                public void onDoubleZeroSixForbidden(Point domino) {
                    // A random computer seat voices the hint. With 4 players, nextInt(3) gives
                    // 0–2, so seats 1–3. This needs at least two seats, because nextInt(0) throws.
                    promptSeat(1 + random.nextInt(getPlayerCount() - 1), noZeroSixHint, null);
                }

                public void onDoubleValueRequired(Point domino, int suit) {
                    // Round 1 uses the first-double hint and later rounds use the other one; both
                    // put the suit number in place of [NUM].
                    if (getRound() == 1)
                        promptSeat(1 + random.nextInt(getPlayerCount() - 1), firstDoubleHint.replace("[NUM]", String.valueOf(suit)), null);
                    else
                        promptSeat(1 + random.nextInt(getPlayerCount() - 1), gapleDoubleHint.replace("[NUM]", String.valueOf(suit)), null);
                }

                public void onDoubleRequired(Point domino) {
                    promptSeat(1 + random.nextInt(getPlayerCount() - 1), mustBeDoubleHint, null);
                }

                public void onDoubleForbidden(Point domino) {
                    promptSeat(1 + random.nextInt(getPlayerCount() - 1), noDoubleHint, null);
                }

                // The timer stops before the play so the tick can't time the turn out mid-move;
                // processTurn runs only when the play returns true.
                public void onCardAddedCenter(Point domino) {
                    turnTimerActive = false;
                    if (playCenterCard(0, domino, false)) {
                        processTurn();
                    }
                }

                public void onCardAddedRight(Point domino) {
                    turnTimerActive = false;
                    if (playRightCard(0, domino, false)) {
                        processTurn();
                    }
                }

                public void onCardAddedLeft(Point domino) {
                    turnTimerActive = false;
                    if (playLeftCard(0, domino, false)) {
                        processTurn();
                    }
                }
            };

            // Posted after a pass bubble, so the next turn starts once the message has shown.
            private Runnable processTurnRunnable = new Runnable() {
                public void run() {
                    processTurn();
                }
            };

            // Holds onRoundEnd's score until settleRunnable reads it 3 s later.
            private int pendingTotalScore = 0;

            private Runnable settleRunnable = new Runnable() {
                public void run() {
                    settleRound(pendingTotalScore, -1);
                }
            };

            public void onDeal(ArrayList<Point> dominoes) {
            }

            // Saves seat 0's info, then starts the deal and the first turn, in that order.
            public void onRoundStart() {
                SessionManager.saveSession(SinglePlayerActivity.this, getPlayerInfo(0));

                startDeal();
                startFirstTurn();
            }

            // Play begins only once the deal reports it has finished.
            public void onDealFinished(int round) {
                startPlay();
            }

            public void onPass(int player) {
                turnTimerActive = false;
                promptSeat(player, passText, processTurnRunnable);
            }

            // Arms a fresh countdown of 100 for the new seat. Seat 0 gets the card listener so its
            // taps play tiles. A computer seat moves after a random 700–1999 ms delay, stopping
            // the timer first and using its own level.
            public void onTurnChanged(final int player) {
                currentTurn = player;
                turnTimerActive = true;
                turnCountdown = 100;

                if (player == 0) {
                    setCardActionListener(cardActions);
                } else {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            turnTimerActive = false;
                            playComputerMove(getPlayerInfo(player).level);
                        }
                    }, 700 + random.nextInt(1300));
                }
            }

            public void onCardDealt(int player, Point domino) {
            }

            public void onCardDrawn(int player, Point domino) {
            }

            // Stops the timer and stores the score; settleRound runs 3 s later through
            // settleRunnable.
            public void onRoundEnd(int totalScore, int leaveIndex, int secondIndex) {
                turnTimerActive = false;

                pendingTotalScore = totalScore;
                handler.postDelayed(settleRunnable, 3000);
            }

            // eliminatedSeats holds seat numbers as strings, so seat 0 is looked up as "0".
            public void onRoundSettled(int winner, int secondIndex, int round, int forcedValue, int totalScore, RoomInfo[] players, ArrayList<String> eliminatedSeats) {
                SessionManager.saveSession(SinglePlayerActivity.this, getPlayerInfo(0));

                // If the local player is eliminated, the game closes after 3 s and no computer
                // seat is refilled.
                if (eliminatedSeats.indexOf(String.valueOf(0)) != -1) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            closeGame();
                        }
                    }, 3000);
                    return;
                }

                // A computer player who ran out of coins gives its seat to a new one.
                for (String seat : eliminatedSeats) {
                    seatComputer(Integer.parseInt(seat));
                }

                // Yes dismisses the dialog, trims the chat log and starts the next round; No
                // closes the game.
                showConfirmDialog(nextRoundMessage, yesText, noText, new View.OnClickListener() {
                    public void onClick(View v) {
                        dismissGameDialog();
                        trimChatLog();
                        startNewRound();
                    }
                }, new View.OnClickListener() {
                    public void onClick(View v) {
                        closeGame();
                    }
                });
            }
        });

        // The stored session gives seat 0 its name, level and exp even when the session is not
        // valid; validity only decides the id, the avatar and the coin rule.
        RoomInfo room = SessionManager.getSession(this);

        if (SessionManager.hasValidSession(this)) {
            // Coins below 4 × the minimum are raised to it: with a minimum of 10, 25 stored coins
            // seat the player with 40.
            seatPlayerWithImage(0, room.playerId, room.displayName, room.avatarUrl, room.level, room.exp, room.coins < 4 * getMinCoins() ? 4 * getMinCoins() : room.coins);
        } else {
            // Without a valid session, the id is built from the clock and a random number from 0
            // to 99999, the default avatar is used, and coins start at 4 × the minimum.
            seatPlayer(0, "p_S" + System.currentTimeMillis() + "_" + random.nextInt(100000), room.displayName, R.mipmap.user_profile, room.level, room.exp, 4 * getMinCoins());
        }

        for (int i = 1; i < getPlayerCount(); i++) {
            seatComputer(i);
        }

        // idleTicks is created here and promptSeat writes to it, so no hint or pass message can be
        // shown before this call.
        startTicks();

        setCurrentPlayer(0);
        resetGame();
    }

    @Override
    protected void onDestroy() {
        // Removing every callback stops the repeating tick and any pending computer move,
        // settlement or close from running after the activity is gone; the null check covers a
        // destroy that comes before resetTable.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }
}
