/*
 * Runs a domino table for two to four seats as an Android activity: it deals and animates the 28
 * tiles, keeps the line of played tiles with its two open ends, chooses computer moves, scores
 * rounds, moves coins between the seats and the pot, and hosts a chat drawer with its own
 * on-screen keyboard. A host object drives play through the public methods and hears back through
 * three listener interfaces. A round runs startNewRound, then startDeal or setDeck, then
 * startFirstTurn, which chains one deal animation per tile until onDealFinished, then startPlay,
 * after which processTurn picks each turn's outcome and every animated play ends by calling
 * processTurn again. Round state lives in shared fields: currentPlayer, clockwise, openEndA and
 * openEndB, deckCards, playedCards, and the dealt, deckReady, dealFinished and playStarted flags
 * that gate each step. endRound or finishRound closes a round, and settleRound then pays out the
 * pot.
 */
package id.renmenex.gaple.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import id.renmenex.gaple.HtmlImageGetter;
import id.renmenex.gaple.R;
import id.renmenex.gaple.game.model.Card;
import id.renmenex.gaple.game.model.PlayerSeat;
import id.renmenex.gaple.game.model2.FirstTimeStore;
import id.renmenex.gaple.game.model2.LocaleStore;
import id.renmenex.gaple.game.model2.RuleSettings;
import id.renmenex.gaple.game.model2.SoundStore;
import id.renmenex.gaple.game.model2.TimingSettings;
import id.renmenex.gaple.game.view.CardView;
import id.jaltavik.library.adapter.KeyedAdapter;
import id.jaltavik.library.image.ImageLoader;
import id.jaltavik.library.util.Validator;
import id.jaltavik.library.view.ViewScaler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Seat 0 is always the local player: only its tiles are shown face up in handCards, and only its
 * drops reach CardActionListener. Every other seat is drawn as a single opponent card image.
 */
public class GameActivity extends Activity
{
    /**
     * Reports moves back to the host. Each Point carries the first pips in x and the second pips
     * in y. onCardSelected and onCardSwapped come from hand taps and drags, onCardPlaced* come
     * from playComputerMove, and onChatSent comes from the keyboard's Done key.
     */
    public interface MoveListener
    {
        void onCardSelected(Point move);

        /**
         * Called by playComputerMove just after the flight animation has started, so the tile has
         * not yet left the seat's model when the host hears of it.
         */
        void onCardPlacedCenter(int userIndex, Point move);

        void onCardPlacedRight(int userIndex, Point move);

        void onCardPlacedLeft(int userIndex, Point move);

        /**
         * targetMove is the tile now in the drop target and sourceMove the tile now in the dragged
         * slot, both read after the swap.
         */
        void onCardSwapped(Point targetMove, Point sourceMove);

        void onChatSent(String message);
    }

    /**
     * Round lifecycle callbacks. onRoundStart fires when the ante coins reach the pot, onDeal once
     * with every dealt tile in deal order, onCardDealt after each tile lands, and onDealFinished
     * once the queue is empty. onTurnChanged, onPass and onCardDrawn come from processTurn,
     * onRoundEnd from endRound or finishRound, and onRoundSettled from settleRound.
     */
    public interface GameEventListener
    {
        void onCardDealt(int userIndex, Point move);

        void onCardDrawn(int userIndex, Point move);

        void onPass(int userIndex);

        void onRoundStart();

        void onDeal(ArrayList<Point> moves);

        void onDealFinished(int round);

        /**
         * leaveIndex is -1 when endRound sends this. secondIndex is -1 when no runner-up was
         * chosen or when a blocked round compared only two seats.
         */
        void onRoundEnd(int totalScore, int leaveIndex, int secondIndex);

        /**
         * round here is the number of the round just settled, because endRound and finishRound
         * have already advanced the round field.
         */
        void onRoundSettled(int winnerIndex, int secondIndex, int round, int forcedValue,
                            int totalScore, RoomInfo[] userInfos, ArrayList<String> removedSeats);

        void onTurnChanged(int userIndex);
    }

    /**
     * Receives the local player's drops onto the table. It is armed with setCardActionListener and
     * cleared again by the play methods once seat 0 places a tile, so while it is null every drop
     * just falls back to handleCardTap.
     */
    public interface CardActionListener
    {
        /**
         * value is the pip value whose double must open the round, as returned by
         * classifyCardAction: 0, 6 or forcedValue.
         */
        void onDoubleValueRequired(Point move, int value);
        void onCardAddedRight(Point move);
        void onCardAddedLeft(Point move);
        void onCardAddedCenter(Point move);
        void onDoubleForbidden(Point move);
        void onDoubleRequired(Point move);
        void onDoubleZeroSixForbidden(Point move);
    }

    /**
     * Completion hook used to chain animations: each deal, draw or coin animation calls it at its
     * end to start the next step.
     */
    private interface OnDoneListener
    {
        void onDone();
    }

    /**
     * Single image that flies from the pile to a seat in animateDealTo. Deals are strictly
     * sequential, so one view is enough.
     */
    private ImageView deckCardFlyView;

    /**
     * Fly view for tiles headed to the centre or to a vertical table slot (slot type 0).
     */
    private ImageView verticalCardFlyView;

    /**
     * Fly view for tiles headed to a horizontal table slot (slot types 1 and 2).
     */
    private ImageView horizontalCardFlyView;

    /**
     * Screen anchor for seat 1's hand in all layouts. It is the start point of that seat's plays
     * and the end point of its deals.
     */
    private ImageView opponentCardViewA;

    /**
     * Anchor for seat 2 when there are three or four seats. A two-seat table never assigns it.
     */
    private ImageView opponentCardViewB;

    /**
     * Anchor for seat 3, assigned only at a four-seat table.
     */
    private ImageView opponentCardViewC;

    /**
     * One PlayerSeat per seat, indexed the same way as currentPlayer, playerLayouts,
     * playerCoinImages and coinFlyImages.
     */
    private PlayerSeat[] players;

    private ImageView navSoundButton;

    private ImageView tableSoundButton;

    /**
     * Null while the local player may not play. The table drop listeners check it before they
     * report a move.
     */
    private CardActionListener cardActionListener;

    private MoveListener moveListener;

    private GameEventListener gameEventListener;

    private Dialog dialog;

    private TextView dialogText;

    private TextView dialogYesButton;

    private TextView dialogNoButton;

    /**
     * Start-seat, opening-tile and scoring rules, loaded from the "game_rules" extra in onCreate.
     */
    private RuleSettings gameRules;

    private Keyboard letterKeyboard;

    private Keyboard numberKeyboard;

    private Keyboard symbolKeyboard;

    private KeyboardView keyboardView;

    private EditText chatInput;

    private View chatInputLayout;

    private View.OnTouchListener chatInputTouchListener;

    private Drawable shiftOffIcon;

    private Drawable shiftOnIcon;

    private SoundPool soundPool;

    private int putCoinSoundId;

    private int getCoinSoundId;

    private int flipSoundId;

    private int popupSoundId;

    private AudioManager audioManager;

    /**
     * Becomes true once the layout has been scaled. Until then, back closes the game without a
     * confirmation dialog.
     */
    private boolean layoutReady;

    /**
     * Scale factor for the dialog layout, read from the "scale_dialog" extra and applied with the
     * other scaling.
     */
    private float dialogScale;

    private Toast toast;

    private TextView toastText;

    /**
     * Attached by setCardActionListener only to the right slots near the next free one, so only
     * those slots accept drops.
     */
    private View.OnDragListener rightCardsDragListener;

    private View.OnDragListener leftCardsDragListener;

    /**
     * Seat that receives the tile being dealt. dealNextCard steps it one seat in the dealing
     * direction before each tile.
     */
    private int dealIndex;

    /**
     * Tile currently flying in a deal. dealAnimationCallback reads it to report onCardDealt.
     */
    private Card dealtCard;

    /**
     * Tile currently flying in a draw. drawAnimationCallback reads it to report onCardDrawn.
     */
    private Card drawnCard;

    /**
     * Where pendingCard is headed: 0 centre, 1 left line, 2 right line. It is set by the
     * start*Animation helpers and read both when the flight starts and when it ends.
     */
    private int animationType;

    /**
     * Tile being moved by animateCardFlight. It must stay unchanged until animationEndListener has
     * applied it to the table.
     */
    private Card pendingCard;

    /**
     * Fly view in use for the current play, hidden again when the animation ends.
     */
    private ImageView animatedView;

    /**
     * Mirrors letterKeyboard's shift state so that onKey can upper-case letters and the shift key
     * can toggle it.
     */
    private boolean shiftOn;

    /**
     * Animation durations and the ante, read through getCoin, loaded from the "game_config" extra.
     */
    private TimingSettings gameConfig;

    /**
     * Longer display side in pixels, whatever the orientation. It sets the layout aspect ratio and
     * the scale factor.
     */
    private float screenLong;

    private float screenShort;

    private int playerCount;

    /**
     * Seat whose turn it is. processTurn, drawFromPile and startPlay step it around the table
     * modulo playerCount.
     */
    private int currentPlayer;

    /**
     * Starts at 1 and is incremented by endRound and finishRound, so during settling round - 1 is
     * the round that just ended.
     */
    private int round;

    /**
     * -1 unless the last round ended blocked, in which case it holds the value shown on both open
     * ends. A value other than -1 selects the getStartCardRoundGaple rules for the next round.
     */
    private int forcedValue;

    /**
     * When true, processTurn moves to the next higher seat index. Dealing also moves upward, while
     * drawFromPile and startPlay step the other way on purpose.
     */
    private boolean clockwise;

    private ImageLoader imageLoader;

    private View gameLayout;

    private View menuLayout;

    private DrawerLayout drawerLayout;

    private LinearLayout chatDrawer;

    private TextView chatTitleView;

    private TextView chatSubtitleView;

    private TextView coinCountView;

    private ListView chatListView;

    private KeyedAdapter chatAdapter;

    private LinearLayout[] playerLayouts;

    private ImageView coinImageView;

    private ImageView[] playerCoinImages;

    private ImageView[] coinFlyImages;

    private ImageView deckImageView;

    /**
     * Pile images indexed by the number of tiles left, 0 to 28. Index 0 is transparent, so an
     * empty pile shows nothing. Neighbouring counts share an image, so the pile picture changes in
     * steps rather than with every tile.
     */
    private final int DECK_IMG[] = new int[] { android.R.color.transparent,
            R.mipmap.card_deck_1, R.mipmap.card_deck_2,
            R.mipmap.card_deck_2, R.mipmap.card_deck_3,
            R.mipmap.card_deck_3, R.mipmap.card_deck_4,
            R.mipmap.card_deck_4, R.mipmap.card_deck_4,
            R.mipmap.card_deck_5, R.mipmap.card_deck_5,
            R.mipmap.card_deck_5, R.mipmap.card_deck_5,
            R.mipmap.card_deck_6, R.mipmap.card_deck_6,
            R.mipmap.card_deck_6, R.mipmap.card_deck_6,
            R.mipmap.card_deck_6, R.mipmap.card_deck_6,
            R.mipmap.card_deck_6, R.mipmap.card_deck_6,
            R.mipmap.card_deck_7, R.mipmap.card_deck_7,
            R.mipmap.card_deck_7, R.mipmap.card_deck_7,
            R.mipmap.card_deck_7, R.mipmap.card_deck_7,
            R.mipmap.card_deck_7, R.mipmap.card_deck_7 };

    /**
     * The 21 hand slots of seat 0, in layout order. Filled slots hold a tile and empty ones are
     * GONE.
     */
    private ArrayList<CardView> handCards;

    private CardView centerCardView;

    /**
     * The 27 slots of the right-hand line, filled from index 0. The first slot whose card is null
     * is always the next place a tile will land.
     */
    private ArrayList<CardView> rightCards;

    /**
     * The 27 slots of the left-hand line, filled in the same way as rightCards.
     */
    private ArrayList<CardView> leftCards;

    /**
     * Undealt tiles. startNewRound refills it with all 28, dealing removes the hands, and
     * drawFromPile takes from index 0.
     */
    private ArrayList<Card> deckCards;

    /**
     * Tiles on the table in play order. countValueOnBoard and the scoring methods count pip values
     * over it.
     */
    private ArrayList<Card> playedCards;

    /**
     * The 28 tiles, created once in onCreate and reused every round. findCard looks tiles up here,
     * and onDestroy releases them.
     */
    private ArrayList<Card> allCards;

    private int playedCount;

    /**
     * Value showing at the open end of the right-hand line, or -1 before the first tile.
     * playOnRightEnd and isOnEndA work against it.
     */
    private int openEndA;

    /**
     * Value showing at the open end of the left-hand line, or -1 before the first tile. It is used
     * by playOnLeftEnd and isOnEndB.
     */
    private int openEndB;

    /**
     * Set by onDestroy and closeGame. It stops the layout-polling thread in onCreate.
     */
    private boolean destroyed;

    final Random random;

    /**
     * Source of chat adapter keys. It is never reset, so keys stay unique even after trimChatLog
     * removes old entries.
     */
    private int chatMessageCount;

    /**
     * Index into DECK_IMG for the pile picture. animateDealTo shows it and then decrements it, and
     * refreshTable recomputes it from deckCards.
     */
    private int deckRemaining;

    /**
     * Counts finished pot animations so that animateCoinsToPot fires its callback once, after the
     * last seat's coin lands.
     */
    private int coinFlyCount;

    /**
     * Tiles waiting to be dealt, in deal order, consumed from index 0 by dealNextCard.
     */
    private ArrayList<Card> dealQueue;

    private OnDoneListener dealAnimationCallback;

    /**
     * True once a deal has been prepared by startDeal or setDeck. It blocks a second startDeal in
     * the same round.
     */
    private boolean dealt;

    /**
     * Gate flag: startNewRound sets it, preparing a deal clears it, and startFirstTurn sets it
     * again when it starts the deal animations.
     */
    private boolean deckReady;

    /**
     * Set when the last dealt tile has landed. startPlay requires it.
     */
    private boolean dealFinished;

    /**
     * Set by startPlay. processTurn and playComputerMove do nothing until it is true.
     */
    private boolean playStarted;

    private int drawIndex;

    private OnDoneListener drawAnimationCallback;

    /**
     * 0 letters, 1 numbers, 2 symbols. It tells the shift and mode-change keys which layout is
     * showing.
     */
    private int keyboardMode;

    /**
     * Turns true when the first sound sample finishes loading. playSound stays silent until then.
     */
    private boolean soundsLoaded;

    /**
     * Shared end handler for every play flight. It hides the fly view, applies the pending tile to
     * the matching side of the table, and then lets processTurn move the game on.
     */
    private Animation.AnimationListener animationEndListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationEnd(Animation ani)
        {
            animatedView.setVisibility(View.GONE);
            switch (animationType)
            {
                case 0:
                    playOnCenter(pendingCard);
                    break;
                case 1:
                    playOnLeftEnd(pendingCard);
                    break;
                case 2:
                    playOnRightEnd(pendingCard);
                    break;
            }
            processTurn();
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationStart(Animation animation) { }
    };

    /**
     * Views do not exist yet at construction time, so only model state is set here. onCreate looks
     * up the views and fills the slot lists.
     */
    public GameActivity() {
        handCards = new ArrayList<CardView>();
        centerCardView = null;
        rightCards = new ArrayList<CardView>();
        leftCards = new ArrayList<CardView>();
        deckCards = new ArrayList<Card>();
        playedCards = new ArrayList<Card>();
        allCards = new ArrayList<Card>();
        playedCount = 0;
        openEndA = -1;
        openEndB = -1;
        destroyed = false;
        // Seeded once and used only by randomColor. Shuffles and tie-breaks make their own Random
        // objects.
        random = new Random(System.currentTimeMillis());
        chatMessageCount = 0;
        // Matches the value startNewRound sets, so the first deal shows DECK_IMG[27] before the
        // count drops.
        deckRemaining = 27;
        coinFlyCount = 0;
        dealQueue = new ArrayList<Card>();
        // Runs when one dealt tile has landed. It reports that tile with its seat and then deals
        // the next one, so the whole deal is one chain of animations that ends when dealQueue is
        // empty.
        dealAnimationCallback = new OnDoneListener()
        {
            private Point point;

            @Override
            public void onDone()
            {
                if (gameEventListener != null)
                {
                    point = new Point();
                    point.x = dealtCard.getFirstPips();
                    point.y = dealtCard.getSecondPips();
                    gameEventListener.onCardDealt(dealIndex, point);
                }
                dealNextCard();
            }
        };
        dealt = false;
        deckReady = false;
        dealFinished = false;
        playStarted = false;
        drawIndex = 0;
        // Runs when a drawn tile has landed. drawFromPile has already stepped currentPlayer one
        // seat back, so the processTurn call here advances to the same seat and checks again
        // whether it can now play.
        drawAnimationCallback = new OnDoneListener()
        {
            private Point point;

            @Override
            public void onDone()
            {
                if (gameEventListener != null)
                {
                    point = new Point();
                    point.x = drawnCard.getFirstPips();
                    point.y = drawnCard.getSecondPips();
                    gameEventListener.onCardDrawn(drawIndex, point);
                }
                processTurn();
            }
        };
        keyboardMode = 0;
        soundsLoaded = false;
    }

    /**
     * Shown only while FirstTimeStore reports a first run, and that flag is cleared as soon as the
     * dialog is shown. Unlike other dialogs it can be cancelled, and both cancel and the yes
     * button close it.
     */
    private void showFirstTimeTutorial()
    {
        if (FirstTimeStore.isFirstTime(getBaseContext()))
        {
            final String s = getResources().getString(R.string.game_popup_first_time)
                    + "<br>" + readRawResource(R.raw.help0);
            final View dialogTextContainer = dialog
                    .findViewById(R.id.dialog_text_container);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // Restores the non-cancelable state so later confirm dialogs cannot be
                    // dismissed with back.
                    dialog.setCancelable(false);
                    dialog.setOnCancelListener(null);
                    dismissGameDialog();
                }
            });
            dialogYesButton
                    .setText(getResources()
                            .getString(R.string.game_popup_first_time_yes));
            // The tutorial has a single button, so the no button is hidden. showConfirmDialog and
            // showSpannedDialog make it visible again.
            dialogNoButton.setVisibility(View.GONE);
            dialogYesButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismissGameDialog();
                }
            });
            if (!dialog.isShowing())
                dialog.show();
            // The HTML is set in a posted runnable, after show() has been called, so that it runs
            // once the dialog's container is in place. The image getter is given that container
            // and the text size to size inline images.
            dialogTextContainer.post(new Runnable()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void run()
                {
                    dialogText.setText(Html.fromHtml(s,
                            new HtmlImageGetter(getBaseContext(),
                                    dialogTextContainer, (int) dialogText
                                    .getTextSize()), null));
                    dialogText.setMovementMethod(LinkMovementMethod
                            .getInstance());
                }
            });
            FirstTimeStore.markNotFirstTime(getBaseContext());
        }
    }

    /**
     * Prepares a local deal. It shuffles the pile until the doubles check passes, moves the first
     * playerCount * 7 tiles into dealQueue, and reports the same tiles as Points through onDeal.
     * No animation starts here: startFirstTurn begins the chain later.
     */
    private void dealCards()
    {
        Card card;
        Point pips;
        ArrayList<Point> moves;
        boolean shuffleAgain;
        // Reshuffle while any hand of seven would get more than four doubles
        do
        {
            // Each attempt shuffles with a fresh Random seeded from nanoTime, so successive
            // attempts differ.
            Collections.shuffle(deckCards, new Random(System.nanoTime()));
            shuffleAgain = false;
            // The check groups the shuffled tiles in consecutive sevens. Example: a fifth double
            // among tiles 0 to 6 sets shuffleAgain, while the double counter starts again at 0
            // from tile 7.
            int doubles = 0;
            int tiles = 0;
            int hands = 0;
            for (int i = 0; i < deckCards.size(); i++)
            {
                if (deckCards.get(i).getFirstPips() == deckCards.get(i)
                        .getSecondPips() && ++doubles > 4)
                {
                    shuffleAgain = true;
                    break;
                }
                // The double test comes before the tile count, so the seventh tile's double still
                // counts toward its own group before the counters reset.
                if (++tiles > 6)
                {
                    hands++;
                    // Only the groups that will be dealt are checked. Example: with two seats, the
                    // loop stops after 14 tiles, and the 14 tiles left in the pile may hold any
                    // number of doubles.
                    if (hands == playerCount)
                        break;
                    doubles = 0;
                    tiles = 0;
                }
            }
        }
        while (shuffleAgain);
        moves = new ArrayList<Point>();
        dealIndex = currentPlayer;
        // The start seat is moved one step against the dealing direction. dealNextCard steps
        // forward before each deal, so the first tile goes to currentPlayer.
        if (!clockwise)
        {
            dealIndex++;
            if (dealIndex >= playerCount)
                dealIndex = 0;
        }
        else
        {
            dealIndex--;
            if (dealIndex < 0)
                dealIndex = playerCount - 1;
        }
        // Cleared so that a repeated deal cannot append to an old queue.
        dealQueue.clear();
        for (int j = 0; j < playerCount; j++)
            for (int k = 0; k < 7; k++)
            {
                // Always takes index 0 and then removes it, so tiles enter dealQueue in shuffled
                // order. dealNextCard hands them out one seat at a time, not seven at once.
                card = deckCards.get(0);
                pips = new Point();
                pips.x = card.getFirstPips();
                pips.y = card.getSecondPips();
                moves.add(pips);
                dealQueue.add(card);
                deckCards.remove(card);
            }
        // Cleared so that startFirstTurn, which requires !deckReady, may start the deal
        // animations.
        deckReady = false;
        if (gameEventListener != null)
            gameEventListener.onDeal(moves);
    }

    /**
     * Deals one queued tile per call. Each tile's landing callback calls it again, until the queue
     * is empty. The empty-queue branch picks the seat that starts play at a four-seat table, may
     * reverse the direction after a blocked round, and then marks the deal finished.
     */
    private void dealNextCard()
    {
        int prevPlayer;
        if (dealQueue.size() > 0)
        {
            dealtCard = dealQueue.get(0);
            dealQueue.remove(0);
            // Example: three seats, currentPlayer 0, clockwise. dealCards left dealIndex at 2, so
            // the tiles go to seats 0, 1, 2, 0, and so on, and each seat gets seven of the 21
            // tiles.
            if (clockwise)
            {
                dealIndex++;
                if (dealIndex >= playerCount)
                    dealIndex = 0;
            }
            else
            {
                dealIndex--;
                if (dealIndex < 0)
                    dealIndex = playerCount - 1;
            }
            animateDealTo(dealIndex, dealtCard, dealAnimationCallback);
        }
        else
        {
            // Kept so that the default rule branches can restore the start seat unchanged.
            prevPlayer = currentPlayer;
            // Only a four-seat table picks the start seat by who holds a certain double. With two
            // or three seats the previous seat starts, and only the direction may change.
            if (playerCount == 4)
            {
                if (round == 1)
                {
                    // Rule 2 gives the start to whoever holds double 0, and rule 3 to whoever
                    // holds double 6. Any other rule keeps the previous player. If no seat matches,
                    // currentPlayer is left unchanged.
                    switch (gameRules.getStartCardRound1())
                    {
                        case 2:
                            for (int i = 0; i < playerCount; i++)
                                if (players[i].hasDouble(0))
                                {
                                    currentPlayer = i;
                                    break;
                                }
                            break;
                        case 3:
                            for (int i = 0; i < playerCount; i++)
                                if (players[i].hasDouble(6))
                                {
                                    currentPlayer = i;
                                    break;
                                }
                            break;
                        default:
                            currentPlayer = prevPlayer;
                            break;
                    }
                }
                else if (forcedValue != -1)
                {
                    // The direction is reversed before the start seat is chosen. The deal has
                    // already finished, so the new direction only affects turn order.
                    if (gameRules.isChangeRotationIfGaple())
                        clockwise = !clockwise;
                    switch (gameRules.getStartCardRoundGaple())
                    {
                        case 2:
                            for (int i = 0; i < playerCount; i++)
                                if (players[i].hasDouble(0))
                                {
                                    currentPlayer = i;
                                    break;
                                }
                            break;
                        case 3:
                            for (int i = 0; i < playerCount; i++)
                                if (players[i].hasDouble(6))
                                {
                                    currentPlayer = i;
                                    break;
                                }
                            break;
                        // Rule 6 gives the start to the seat holding the double of the value that
                        // blocked the last round. Example: a block on 4s gives the start to
                        // whoever holds 4-4.
                        case 6:
                            for (int i = 0; i < playerCount; i++)
                                if (players[i].hasDouble(forcedValue))
                                {
                                    currentPlayer = i;
                                    break;
                                }
                            break;
                        default:
                            currentPlayer = prevPlayer;
                            break;
                    }
                }
                else
                {
                    switch (gameRules.getStartCardRound())
                    {
                        case 2:
                            for (int i = 0; i < playerCount; i++)
                                if (players[i].hasDouble(0))
                                {
                                    currentPlayer = i;
                                    break;
                                }
                            break;
                        case 3:
                            for (int i = 0; i < playerCount; i++)
                                if (players[i].hasDouble(6))
                                {
                                    currentPlayer = i;
                                    break;
                                }
                            break;
                        default:
                            currentPlayer = prevPlayer;
                            break;
                    }
                }
            }
            else if (forcedValue != -1 && gameRules.isChangeRotationIfGaple())
                clockwise = !clockwise;
            // Lets startPlay run. The host hears about it through onDealFinished with the current
            // round number.
            dealFinished = true;
            if (gameEventListener != null)
                gameEventListener.onDealFinished(round);
        }
    }

    /**
     * Used when the current seat cannot play but the pile is not empty. It moves the top pile tile
     * to that seat with an animation, and drawAnimationCallback then calls processTurn.
     */
    private void drawFromPile()
    {
        // drawIndex keeps the receiving seat, because currentPlayer is about to be stepped back.
        drawIndex = currentPlayer;
        drawnCard = deckCards.get(0);
        deckCards.remove(drawnCard);
        for (int i = 0; i < playerCount; i++)
            if (i == currentPlayer)
            {
                players[i].setProgressEnabled(true);
                players[i].setProgress(100);
            }
            else
            {
                players[i].setProgressEnabled(false);
                players[i].hideProgress();
            }
        // Runs after the tile has left deckCards, so the pile picture already shows one tile
        // fewer.
        refreshTable();
        // Steps one seat against the play direction, so the processTurn at the end of the
        // animation lands on the same seat again. Example: clockwise with seat 2 drawing, 2
        // becomes 1, and processTurn brings it back to 2. If the seat is still stuck, it draws
        // again until it can play or the pile is empty.
        if (clockwise)
        {
            currentPlayer--;
            if (currentPlayer < 0)
                currentPlayer = playerCount - 1;
        }
        else
        {
            currentPlayer++;
            if (currentPlayer >= playerCount)
                currentPlayer = 0;
        }
        animateDealTo(drawIndex, drawnCard, drawAnimationCallback);
    }

    /**
     * Used when the current seat is stuck and the pile is empty. It only highlights the seat and
     * reports onPass. currentPlayer is not advanced here; it moves on only when processTurn runs
     * again.
     */
    private void passTurn()
    {
        for (int i = 0; i < playerCount; i++)
            if (i == currentPlayer)
            {
                players[i].setProgressEnabled(true);
                players[i].setProgress(100);
            }
            else
            {
                players[i].setProgressEnabled(false);
                players[i].hideProgress();
            }
        refreshTable();
        if (gameEventListener != null)
            gameEventListener.onPass(currentPlayer);
    }

    /**
     * Shows the timer on the seat to move and hides it everywhere else, then reports
     * onTurnChanged. The move itself arrives later through playCenterCard, playRightCard,
     * playLeftCard or playComputerMove.
     */
    private void startTurn()
    {
        for (int i = 0; i < playerCount; i++)
            if (i == currentPlayer)
            {
                players[i].setProgressEnabled(true);
                players[i].setProgress(100);
            }
            else
            {
                players[i].setProgressEnabled(false);
                players[i].hideProgress();
            }
        refreshTable();
        if (gameEventListener != null)
            gameEventListener.onTurnChanged(currentPlayer);
    }

    /**
     * Flies pendingCard from its owner to its place on the table, then lets animationEndListener
     * apply it. The start point is the matching hand slot for seat 0 or the seat's opponent card
     * image for other seats. The end point is the centre view or the first free slot of the chosen
     * line. When no hand slot or no free slot is found, the play is applied at once with no
     * animation.
     */
    private void animateCardFlight()
    {
        int startXY[];
        int endXY[];
        int flyXY[];
        boolean cardFound;
        Animation ani;
        startXY = new int[2];
        if (currentPlayer == 0)
        {
            cardFound = false;
            // The slot is made INVISIBLE rather than GONE so it keeps its place while the tile
            // flies. refreshTable leaves INVISIBLE slots alone.
            for (CardView card : handCards)
                if (pendingCard.matches(card.getCard()))
                {
                    card.getLocationOnScreen(startXY);
                    card.setVisibility(View.INVISIBLE);
                    cardFound = true;
                }
            // The tile is not in any hand slot, so the play is applied directly, just as
            // animationEndListener would do after a flight.
            if (!cardFound)
            {
                switch (animationType)
                {
                    case 0:
                        playOnCenter(pendingCard);
                        break;
                    case 1:
                        playOnLeftEnd(pendingCard);
                        break;
                    case 2:
                        playOnRightEnd(pendingCard);
                        break;
                }
                processTurn();
                return;
            }
        }
        else
            switch (playerCount)
            {
                case 2:
                    opponentCardViewA.getLocationOnScreen(startXY);
                    break;
                case 3:
                    switch (currentPlayer)
                    {
                        case 1:
                            opponentCardViewA.getLocationOnScreen(startXY);
                            break;
                        case 2:
                            opponentCardViewB.getLocationOnScreen(startXY);
                            break;
                    }
                    break;
                default:
                    switch (currentPlayer)
                    {
                        case 1:
                            opponentCardViewA.getLocationOnScreen(startXY);
                            break;
                        case 2:
                            opponentCardViewB.getLocationOnScreen(startXY);
                            break;
                        case 3:
                            opponentCardViewC.getLocationOnScreen(startXY);
                            break;
                    }
                    break;
            }
        flyXY = new int[2];
        endXY = new int[2];
        animatedView = null;
        switch (animationType)
        {
            case 0:
                centerCardView.getLocationOnScreen(endXY);
                animatedView = verticalCardFlyView;
                animatedView.getLocationOnScreen(flyXY);
                animatedView.setImageDrawable(pendingCard.getNormalDrawable());
                break;
            case 1:
                // Targets the first empty left slot. Its type decides which fly view is used and
                // which drawable variant it carries.
                for (CardView card : leftCards)
                    if (card.getCard() == null)
                    {
                        card.getLocationOnScreen(endXY);
                        switch (card.getType())
                        {
                            case 0:
                                animatedView = verticalCardFlyView;
                                animatedView.setVisibility(View.VISIBLE);
                                animatedView.getLocationOnScreen(flyXY);
                                // The half that equals openEndB picks the normal or flipped
                                // drawable, matching what playOnLeftEnd shows in a vertical slot:
                                // a tile whose second half meets the end is drawn unflipped.
                                animatedView
                                        .setImageDrawable(openEndB == pendingCard.getSecondPips() ? pendingCard.getNormalDrawable()
                                                : pendingCard.getNormalDrawableFlipped());
                                break;
                            case 1:
                                animatedView = horizontalCardFlyView;
                                animatedView.setVisibility(View.VISIBLE);
                                animatedView.getLocationOnScreen(flyXY);
                                animatedView
                                        .setImageDrawable(openEndB == pendingCard.getSecondPips() ? pendingCard.getRotatedDrawableFlipped()
                                                : pendingCard.getRotatedDrawable());
                                break;
                            case 2:
                                animatedView = horizontalCardFlyView;
                                animatedView.setVisibility(View.VISIBLE);
                                animatedView.getLocationOnScreen(flyXY);
                                animatedView
                                        .setImageDrawable(openEndB == pendingCard.getSecondPips() ? pendingCard.getRotatedDrawable()
                                                : pendingCard.getRotatedDrawableFlipped());
                                break;
                        }
                        // Only the first free slot is used, because this break leaves the slot
                        // loop.
                        break;
                    }
                break;
            case 2:
                for (CardView card : rightCards)
                    if (card.getCard() == null)
                    {
                        card.getLocationOnScreen(endXY);
                        switch (card.getType())
                        {
                            case 0:
                                animatedView = verticalCardFlyView;
                                animatedView.setVisibility(View.VISIBLE);
                                animatedView.getLocationOnScreen(flyXY);
                                // For vertical right-hand slots the tile is unflipped when its
                                // first half meets openEndA, which matches playOnRightEnd.
                                animatedView
                                        .setImageDrawable(openEndA == pendingCard.getFirstPips() ? pendingCard.getNormalDrawable()
                                                : pendingCard.getNormalDrawableFlipped());
                                break;
                            case 1:
                                animatedView = horizontalCardFlyView;
                                animatedView.setVisibility(View.VISIBLE);
                                animatedView.getLocationOnScreen(flyXY);
                                animatedView
                                        .setImageDrawable(openEndA == pendingCard.getFirstPips() ? pendingCard.getRotatedDrawable()
                                                : pendingCard.getRotatedDrawableFlipped());
                                break;
                            case 2:
                                animatedView = horizontalCardFlyView;
                                animatedView.setVisibility(View.VISIBLE);
                                animatedView.getLocationOnScreen(flyXY);
                                animatedView
                                        .setImageDrawable(openEndA == pendingCard.getFirstPips() ? pendingCard.getRotatedDrawableFlipped()
                                                : pendingCard.getRotatedDrawable());
                                break;
                        }
                        break;
                    }
                break;
        }
        // No free slot was found on the chosen side, so the play is applied at once and play moves
        // on without a flight.
        if (animatedView == null)
        {
            switch (animationType)
            {
                case 1:
                    playOnLeftEnd(pendingCard);
                    break;
                case 2:
                    playOnRightEnd(pendingCard);
                    break;
                default:
                    playOnCenter(pendingCard);
                    break;
            }
            processTurn();
        }
        else
        {
            // TranslateAnimation offsets are relative to the animated view's own position. Every
            // screen coordinate therefore has flyXY subtracted from it.
            ani = new TranslateAnimation(startXY[0] - flyXY[0],
                    endXY[0] - flyXY[0], startXY[1] - flyXY[1],
                    endXY[1] - flyXY[1]);
            // Flight time comes from the timing settings. The shared end listener then applies the
            // tile and calls processTurn.
            ani.setDuration(gameConfig.getCardPlayerToTableTime());
            ani.setAnimationListener(animationEndListener);
            animatedView.setVisibility(View.VISIBLE);
            animatedView.startAnimation(ani);
        }
    }

    /**
     * Turns shift on and swaps the shift key's icon and preview to the "on" drawable. Only
     * letterKeyboard is changed, since the number and symbol layouts use the shift code to switch
     * between themselves.
     */
    private void enableShift()
    {
        List<Keyboard.Key> keys;
        Keyboard.Key key;
        shiftOn = true;
        letterKeyboard.setShifted(true);
        // Forces the keyboard to redraw so the shifted key labels appear.
        keyboardView.invalidateAllKeys();
        keys = letterKeyboard.getKeys();
        for (int i = 0; i < keys.size() - 1; i++)
        {
            key = keys.get(i);
            if (key.codes[0] == Keyboard.KEYCODE_SHIFT)
            {
                key.icon = shiftOnIcon;
                key.iconPreview = shiftOnIcon;
                break;
            }
        }
    }

    private void disableShift()
    {
        List<Keyboard.Key> keys;
        Keyboard.Key key;
        shiftOn = false;
        letterKeyboard.setShifted(false);
        keyboardView.invalidateAllKeys();
        keys = letterKeyboard.getKeys();
        for (int i = 0; i < keys.size() - 1; i++)
        {
            key = keys.get(i);
            if (key.codes[0] == Keyboard.KEYCODE_SHIFT)
            {
                key.icon = shiftOffIcon;
                key.iconPreview = shiftOffIcon;
                break;
            }
        }
    }

    /**
     * Swaps the layout only when the mode really changes, so repeated presses do not rebuild the
     * keyboard.
     */
    private void showLetterKeys()
    {
        if (keyboardMode != 0)
        {
            keyboardMode = 0;
            keyboardView.setKeyboard(letterKeyboard);
        }
    }

    private void showNumberKeys()
    {
        if (keyboardMode != 1)
        {
            keyboardMode = 1;
            keyboardView.setKeyboard(numberKeyboard);
        }
    }

    private void showSymbolKeys()
    {
        if (keyboardMode != 2)
        {
            keyboardMode = 2;
            keyboardView.setKeyboard(symbolKeyboard);
        }
    }

    /**
     * Replaces the system keyboard for chat with a KeyboardView holding three layouts: letters,
     * numbers and symbols. Keys are written straight into the bound EditText. It is called once,
     * from the layout-ready runnable in onCreate, after scaling, and it leaves the input hidden.
     */
    private void setupKeyboard()
    {
        shiftOffIcon = getResources().getDrawable(R.mipmap.ic_shift_off);
        shiftOnIcon = getResources().getDrawable(R.mipmap.ic_shift_on);
        chatInput = null;
        shiftOn = false;
        keyboardView = (KeyboardView) findViewById(R.id.keyboard_view);
        // Key previews are off, so pressing a key shows no magnified popup.
        keyboardView.setPreviewEnabled(false);
        letterKeyboard = new Keyboard(this, R.xml.keyboard);
        numberKeyboard = new Keyboard(this, R.xml.keyboard_num);
        symbolKeyboard = new Keyboard(this, R.xml.keyboard_sym);
        keyboardView.setKeyboard(letterKeyboard);
        // Starts with shift on, so the first letter of a message is a capital.
        enableShift();
        keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener()
        {
            @Override
            public void swipeRight()
            {
            }

            @Override
            public void swipeLeft()
            {
            }

            @Override
            public void swipeUp()
            {
            }

            @Override
            public void swipeDown()
            {
            }

            @Override
            public void onText(CharSequence text)
            {
            }

            @Override
            public void onRelease(int primaryCode)
            {
            }

            @Override
            public void onPress(int primaryCode)
            {
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes)
            {
                char c;
                Editable ed;
                String s;
                // chatInput is null while the input is hidden, so key events that arrive then are
                // ignored.
                if (chatInput != null)
                {
                    ed = chatInput.getText();
                    // Edits happen at the cursor position, so inserts and deletes follow where the
                    // user tapped in the field.
                    int start = chatInput.getSelectionStart();
                    playKeySound(primaryCode);
                    switch (primaryCode)
                    {
                        case Keyboard.KEYCODE_SHIFT:
                            // On the letter layout shift toggles capitals. On the number and
                            // symbol layouts it switches between those two layouts.
                            if (keyboardMode == 0)
                            {
                                if (shiftOn)
                                    disableShift();
                                else
                                    enableShift();
                            }
                            else if (keyboardMode == 1)
                                showSymbolKeys();
                            else
                                showNumberKeys();
                            break;

                        case Keyboard.KEYCODE_DONE:
                            // Done sends the whole field, even when it is empty, clears it, and
                            // turns shift back on for the next message.
                            enableShift();
                            s = ed.toString();
                            ed.clear();
                            if (moveListener != null)
                                moveListener.onChatSent(s);
                            break;

                        case Keyboard.KEYCODE_DELETE:
                            // Removing the last remaining character turns shift back on, so the
                            // next letter typed is a capital again.
                            if (ed.length() == 1 && !shiftOn)
                                enableShift();
                            // Deletes the character before the cursor. With the cursor at position
                            // 0 nothing is deleted.
                            if (start > 0)
                                ed.delete(start - 1, start);
                            break;

                        case Keyboard.KEYCODE_MODE_CHANGE:
                            if (keyboardMode == 0)
                                showNumberKeys();
                            else
                                showLetterKeys();
                            break;

                        default:
                            // The key code is used directly as the character. Example: with an
                            // empty field and shift on, pressing h inserts "H" and then shift
                            // turns off.
                            c = (char) primaryCode;
                            if (Character.isLetter(c) && shiftOn)
                                c = Character.toUpperCase(c);
                            if (ed.length() == 0 && shiftOn)
                                disableShift();
                            ed.insert(start, Character.toString(c));
                    }
                }
            }
        });
        chatInputLayout = findViewById(R.id.layout_text_message);
        // Attached to the input bar only while it is open. Any touch on the bar closes the input,
        // and the touch is consumed.
        chatInputTouchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                hideChatInput();
                return true;
            }
        };
        // Keeps the system soft keyboard hidden, so only the custom keyboard appears for chat.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final EditText editText = (EditText) findViewById(R.id.text_message);
        bindChatInput(editText);
        // The chat menu button toggles the custom input. On open, the field takes focus so the
        // cursor shows.
        findViewById(R.id.button_menu_chat).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (isChatInputVisible())
                            hideChatInput();
                        else
                        {
                            openChatInput(editText);
                            editText.requestFocus();
                        }
                    }
                }
        );
        hideChatInput();
    }

    /**
     * Slides the input bar and keyboard out and disables the keyboard. Clearing chatInput makes
     * onKey ignore keys and lets openChatInput run again.
     */
    private void hideChatInput()
    {
        chatInputLayout.setOnTouchListener(null);
        chatInputLayout.setAnimation(AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.slide_down_out_1));
        chatInputLayout.setVisibility(View.GONE);
        keyboardView.setAnimation(AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.slide_down_out_1));
        keyboardView.setVisibility(View.GONE);
        keyboardView.setEnabled(false);
        chatInput = null;
    }

    private boolean isChatInputVisible()
    {
        // The keyboard is set up once the table is laid out; back may be pressed before that.
        return keyboardView != null && keyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     * SoundPool plays up to 10 streams at once on the music stream. The load-complete flag flips
     * on the first sample that finishes, and the four ids returned here are what playSound is
     * later given.
     */
    private void loadSounds()
    {
        // Makes the hardware volume keys control the music stream, the same stream that playSound
        // uses for its volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status)
            {
                soundsLoaded = true;
            }
        });
        putCoinSoundId = soundPool.load(this, R.raw.put_coin, 1);
        getCoinSoundId = soundPool.load(this, R.raw.get_coin, 2);
        flipSoundId = soundPool.load(this, R.raw.flip, 3);
        popupSoundId = soundPool.load(this, R.raw.popup, 4);
    }

    /**
     * Returns the first candidate that, in getDoublePips terms, is not a double and shares a value
     * with a double the opponent holds, where that value already shows five times on the table.
     * Example: five played tiles show a 4 and the opponent holds 4-4, so 4-2 is chosen. Returns
     * null when no candidate qualifies.
     */
    private Card findBlockingCard(PlayerSeat opponent, ArrayList<Card> cards)
    {
        for (Card tile : cards)
            if (tile.getDoublePips() == -1
                    && (opponent.hasDouble(tile.getFirstPips()) && countValueOnBoard(tile.getFirstPips()) == 5
                    || opponent.hasDouble(tile.getSecondPips()) && countValueOnBoard(tile.getSecondPips()) == 5))
                return tile;
        return null;
    }

    /**
     * Matches x to the first pips and y to the second, so a Point must give the halves in the same
     * order the tile was built with. Returns null when nothing matches.
     */
    private Card findCard(Point pips)
    {
        for (Card card : allCards)
            if (card.getFirstPips() == pips.x
                    && card.getSecondPips() == pips.y)
                return card;
        return null;
    }

    /**
     * Animates one tile from the pile to a seat. For seat 0 it lands in the first empty hand slot.
     * When the animation ends, the tile is added to the seat's model and the callback runs. A seat
     * index outside 0 to playerCount - 1 does nothing at all, so the callback never runs and a
     * deal or draw chain would stop there.
     */
    private void animateDealTo(final int seatIndex, final Card card,
                               final OnDoneListener doneCallback)
    {
        if (seatIndex > -1 && seatIndex < playerCount)
        {
            int startXY[];
            int endXY[];
            int flyXY[];
            Animation ani;
            CardView freeSlot = null;
            startXY = new int[2];
            // Shows the pile image for the current count and then counts down. Example: the first
            // deal of a round shows DECK_IMG[27] and leaves deckRemaining at 26. Below 0 the image
            // is left as it was.
            if (deckRemaining > -1)
                deckImageView.setImageResource(DECK_IMG[deckRemaining]);
            deckRemaining--;
            deckImageView.getLocationOnScreen(startXY);
            flyXY = new int[2];
            deckCardFlyView.getLocationOnScreen(flyXY);
            endXY = new int[2];
            if (seatIndex == 0)
            {
                // The -1000 pair marks "first slot not read yet". The first slot's screen position
                // and width are read once and used for every later slot.
                int handX = -1000;
                int handY = -1000;
                int cardWidth = 0;
                int cardIndex = 0;
                for (CardView handCard : handCards)
                {
                    if (handX == -1000 && handY == -1000)
                    {
                        int handXY[] = new int[2];
                        handCard.getLocationOnScreen(handXY);
                        handX = handXY[0];
                        handY = handXY[1];
                        cardWidth = handCard.getWidth();
                        // getWidth is 0 before layout, so the measured width is used instead.
                        if (cardWidth < 1)
                            cardWidth = handCard.getMeasuredWidth();
                    }
                    if (handCard.getCard() != null)
                    {
                        // cardIndex counts the filled slots before the free one. The target x is
                        // the first slot's x plus one width per filled slot. Example: first slot
                        // at x=100 with width 60 and three slots filled gives x=280.
                        cardIndex++;
                        continue;
                    }
                    handCard.setVisibility(View.VISIBLE);
                    if (cardWidth < 1)
                        cardWidth = handCard.getWidth();
                    endXY[0] = cardIndex * (cardWidth < 1 ? handCard.getMeasuredWidth() : cardWidth) + handX;
                    endXY[1] = handY;
                    freeSlot = handCard;
                    break;
                }
                // All 21 hand slots are full, so the tile goes straight into the model and play
                // continues without a flight.
                if (freeSlot == null)
                {
                    // No free slot in the hand: add the tile without animation
                    players[seatIndex].addTile(card);
                    players[seatIndex].refresh();
                    if (doneCallback != null)
                        doneCallback.onDone();
                    return;
                }
            }
            else
                switch (playerCount)
                {
                    case 2:
                        opponentCardViewA.getLocationOnScreen(endXY);
                        break;
                    case 3:
                        switch (seatIndex)
                        {
                            case 1:
                                opponentCardViewA.getLocationOnScreen(endXY);
                                break;
                            case 2:
                                opponentCardViewB.getLocationOnScreen(endXY);
                                break;
                        }
                        break;
                    default:
                        switch (seatIndex)
                        {
                            case 1:
                                opponentCardViewA.getLocationOnScreen(endXY);
                                break;
                            case 2:
                                opponentCardViewB.getLocationOnScreen(endXY);
                                break;
                            case 3:
                                opponentCardViewC.getLocationOnScreen(endXY);
                                break;
                        }
                        break;
                }
            ani = new TranslateAnimation(startXY[0] - flyXY[0],
                    endXY[0] - flyXY[0], startXY[1]
                    - flyXY[1], endXY[1] - flyXY[1]);
            ani.setDuration(gameConfig.getCardDeckToPlayerTime());
            // Effectively-final copy for the listener. It is null for opponent seats, which have
            // no slot to show the tile in.
            final CardView landingView = freeSlot;
            ani.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The tile only becomes part of the seat's hand here, when the flight ends, so
                    // any call made earlier still sees the old hand.
                    playFlipSound();
                    deckCardFlyView.setVisibility(View.GONE);
                    players[seatIndex].addTile(card);
                    if (landingView != null)
                    {
                        landingView.showCard(card, false);
                        landingView.setVisibility(View.VISIBLE);
                    }
                    players[seatIndex].refresh();
                    if (doneCallback != null)
                        doneCallback.onDone();
                }
            });
            deckCardFlyView.setVisibility(View.VISIBLE);
            deckCardFlyView.startAnimation(ani);
        }
    }

    /**
     * One coin image per seat flies from the pot to the winner's coin icon. Durations are
     * staggered: coin i takes total - i * step, where step is total / playerCount. Example: 1000
     * ms and four seats gives 250, 500, 750 and 1000 ms. Coin 0, the longest, fires the sound and
     * the callback. When the time is 0 or less, there is no animation and the callback runs at
     * once.
     */
    private void animateCoinCollect(final int winnerIndex,
                                    final OnDoneListener doneCallback)
    {
        int startXY[];
        int endXY[];
        int coinXYN[][];
        int stepDelay;
        Animation ani;
        if (gameConfig.getCoinDeckToPlayerTime() > 0)
        {
            startXY = new int[2];
            coinImageView.getLocationOnScreen(startXY);
            endXY = new int[2];
            playerCoinImages[winnerIndex].getLocationOnScreen(endXY);
            coinXYN = new int[getPlayerCount()][2];
            stepDelay = gameConfig.getCoinDeckToPlayerTime() / getPlayerCount();
            // Starts with the highest index, so the shortest flights are started first and coin 0
            // is always the last to land.
            for (int i = getPlayerCount() - 1; i >= 0; i--)
            {
                coinFlyImages[i].getLocationOnScreen(coinXYN[i]);
                ani = new TranslateAnimation(startXY[0] - coinXYN[i][0],
                        endXY[0] - coinXYN[i][0], startXY[1]
                        - coinXYN[i][1], endXY[1] - coinXYN[i][1]);
                ani.setDuration(gameConfig.getCoinDeckToPlayerTime() - i
                        * stepDelay);
                final int seatIndex = i;
                ani.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        coinFlyImages[seatIndex].setVisibility(View.GONE);
                        if (seatIndex == 0
                                && doneCallback != null)
                        {
                            playGetCoinSound();
                            doneCallback.onDone();
                        }
                    }
                });
                coinFlyImages[i].setVisibility(View.VISIBLE);
                coinFlyImages[i].startAnimation(ani);
            }
        }
        else
        {
            playGetCoinSound();
            if (doneCallback != null)
                doneCallback.onDone();
        }
    }

    /**
     * Adds a round-result chat entry: the seat's text, a title, and the image ids of the tiles it
     * still holds. An empty seat, one with no player id, posts under the first occupied seat from
     * index 1 upward, and nothing is posted if there is none. An index out of range is ignored,
     * and JSON errors are dropped.
     */
    private void postRoundResult(int index, String message, String title)
    {
        if (index > -1 && index < playerCount)
            if (players[index].getPlayerId() == null)
                for (int i = 1; i < playerCount; i++)
                {
                    if (players[i].getPlayerId() != null)
                    {
                        try
                        {
                            JSONObject chatJSON = new JSONObject();
                            chatJSON.put("color", players[i].getNameColor());
                            chatJSON.put("me", i == 0);
                            chatJSON.put("image_url", players[i].getAvatarUrl());
                            chatJSON.put("image_res", players[i].getAvatarResId());
                            chatJSON.put("name", players[i].getDisplayName());
                            chatJSON.put("message", message);
                            chatJSON.put("end_game", true);
                            chatJSON.put("title", title);
                            JSONArray resArray = new JSONArray();
                            // The chat binder shows one small tile image per entry here, in up to
                            // 21 image containers.
                            for (Card tile : players[i].getTiles())
                                resArray.put(tile.getResourceId());
                            chatJSON.put("res_cards", resArray);
                            appendChatMessage(chatJSON);
                        }
                        catch (Exception e)
                        {
                            e.getMessage();
                        }
                        break;
                    }
                }
            else
            {
                try
                {
                    JSONObject chatJSON = new JSONObject();
                    chatJSON.put("color", players[index].getNameColor());
                    chatJSON.put("me", index == 0);
                    chatJSON.put("image_url", players[index].getAvatarUrl());
                    chatJSON.put("image_res", players[index].getAvatarResId());
                    chatJSON.put("name", players[index].getDisplayName());
                    chatJSON.put("message", message);
                    chatJSON.put("end_game", true);
                    chatJSON.put("title", title);
                    JSONArray resArray = new JSONArray();
                    for (Card tile : players[index].getTiles())
                        resArray.put(tile.getResourceId());
                    chatJSON.put("res_cards", resArray);
                    appendChatMessage(chatJSON);
                }
                catch (Exception e)
                {
                    e.getMessage();
                }
            }
    }

    /**
     * Opens the custom input only for an EditText and only when it is not already open. It binds
     * that field as chatInput, slides in the bar and keyboard, and closes any system keyboard that
     * opened.
     */
    private void openChatInput(View v)
    {
        if (v instanceof EditText && chatInput == null)
        {
            chatInputLayout.setOnTouchListener(chatInputTouchListener);
            chatInputLayout.setAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.slide_down_in_1));
            chatInputLayout.setVisibility(View.VISIBLE);
            chatInput = (EditText) v;
            keyboardView.setAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.slide_down_in_1));
            keyboardView.setVisibility(View.VISIBLE);
            keyboardView.setEnabled(true);
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Keeps the system keyboard away from the chat field while still letting the user place the
     * cursor. Both listeners consume their events.
     */
    private void bindChatInput(final EditText editText)
    {
        editText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openChatInput(v);
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                Layout editTextLayout;
                float posX;
                int charPos;
                if (!isChatInputVisible())
                {
                    // Let the field handle the touch without raising the system keyboard
                    int textType = editText.getInputType();
                    editText.setInputType(InputType.TYPE_NULL);
                    editText.onTouchEvent(event);
                    editText.setInputType(textType);
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    editTextLayout = editText.getLayout();
                    posX = event.getX() + editText.getScrollX();
                    charPos = editTextLayout.getOffsetForHorizontal(0, posX);
                    // Inside the text the cursor goes one character before the nearest offset, and
                    // past the end of the line it goes at that offset. Example: offset 3 inside
                    // the text puts the cursor at 2. Offset 0 leaves the selection alone.
                    if (charPos > 0)
                        if (posX > editTextLayout.getLineMax(0))
                            editText.setSelection(charPos);
                        else
                            editText.setSelection(charPos - 1);
                }
                return true;
            }
        });
    }

    /**
     * Only tells the listener which tile was dropped on the right-hand line, with a null Point for
     * a null tile. The table changes only when the host then calls playRightCard.
     */
    private void notifyCardAddedRight(Card card)
    {
        Point move;
        move = null;
        if (card != null)
        {
            move = new Point();
            move.x = card.getFirstPips();
            move.y = card.getSecondPips();
        }
        if (cardActionListener != null)
            cardActionListener.onCardAddedRight(move);
    }

    /**
     * Flies every seat's coin to the pot with the same duration. Each landing increments
     * coinFlyCount, and when it reaches playerCount the coin sound plays and the callback runs
     * once.
     */
    private void animateCoinsToPot(final OnDoneListener doneCallback)
    {
        // Reset here because the counter is shared by all the listeners created below.
        coinFlyCount = 0;
        int potXY[] = new int[2];
        coinImageView.getLocationOnScreen(potXY);
        for (int j = 0; j < playerCount; j++)
        {
            int seatXY[] = new int[2];
            playerCoinImages[j].getLocationOnScreen(seatXY);
            int flyXY[] = new int[2];
            coinFlyImages[j].getLocationOnScreen(flyXY);
            Animation ani = new TranslateAnimation(seatXY[0] - flyXY[0], potXY[0]
                    - flyXY[0], seatXY[1] - flyXY[1],
                    potXY[1] - flyXY[1]);
            ani.setDuration(gameConfig.getCoinPlayerToDeckTime());
            final int seatIndex = j;
            ani.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    coinFlyImages[seatIndex].setVisibility(View.GONE);
                    coinFlyCount++;
                    if (coinFlyCount == playerCount && doneCallback != null) {
                        playPutCoinSound();
                        doneCallback.onDone();
                    }
                }
            });
            coinFlyImages[j].setVisibility(View.VISIBLE);
            coinFlyImages[j].startAnimation(ani);
        }
    }

    /**
     * Handles a tap, and also any drop that does not make a move. A null view or an empty slot is
     * ignored.
     */
    private void handleCardTap(CardView cardView)
    {
        Point move;
        if (cardView != null)
        {
            Card card = cardView.getCard();
            if (card != null)
            {
                // Turns the tapped tile half a turn, then tells the listener which tile
                // was chosen.
                cardView.showCard(card, !cardView.isFlipped());
                if (moveListener != null)
                {
                    move = new Point();
                    move.x = card.getFirstPips();
                    move.y = card.getSecondPips();
                    playFlipSound();
                    moveListener.onCardSelected(move);
                    // A drag hid the source slot. Every filled slot is shown again after the
                    // listener hears of the selection.
                    for (CardView handCard : handCards)
                        if (handCard.getCard() != null)
                            handCard.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Runs when one hand slot is dropped on another. Nothing happens unless both slots hold tiles,
     * so a drop onto an empty slot changes nothing.
     */
    private void swapCards(CardView source, CardView target)
    {
        Point targetMove;
        Point sourceMove;
        if (source != null && target != null)
        {
            Card sourceCard = source.getCard();
            Card targetCard = target.getCard();
            if (sourceCard != null && targetCard != null)
            {
                // Swaps the two tiles together with their flipped state. The listener gets
                // target's new tile as the first point and source's as the second.
                boolean cardUp = source.isFlipped();
                source.showCard(targetCard, target.isFlipped());
                target.showCard(sourceCard, cardUp);
                if (moveListener != null)
                {
                    // Read again after the swap so the Points describe the new layout.
                    targetCard = target.getCard();
                    sourceCard = source.getCard();
                    targetMove = null;
                    sourceMove = null;
                    if (targetCard != null)
                    {
                        targetMove = new Point();
                        targetMove.x = targetCard.getFirstPips();
                        targetMove.y = targetCard.getSecondPips();
                    }
                    if (sourceCard != null)
                    {
                        sourceMove = new Point();
                        sourceMove.x = sourceCard.getFirstPips();
                        sourceMove.y = sourceCard.getSecondPips();
                    }
                    playFlipSound();
                    moveListener.onCardSwapped(targetMove, sourceMove);
                    for (CardView handCard : handCards)
                        if (handCard.getCard() != null)
                            handCard.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Keys come from the ever-growing counter, so each message gets its own entry. The list is
     * then scrolled to the newest row.
     */
    private void appendChatMessage(JSONObject json)
    {
        chatMessageCount++;
        chatAdapter.put(String.valueOf(chatMessageCount), json);
        chatAdapter.notifyDataSetChanged();
        chatListView.setSelection(chatListView.getAdapter().getCount() - 1);
    }

    /**
     * Example: ends 3 and 5, candidate 3-1. The new ends would be 1 and 5, so the tile is chosen
     * only if the opponent holds no 1 and no 5. The ternary chain tests the A end first, in both
     * tile orientations, then the B end, and returns the first match or null.
     */
    private Card findSafeCard(PlayerSeat opponent, ArrayList<Card> cards)
    {
        // A tile whose new open end and the other open end are both missing from the opponent's hand
        for (Card tile : cards)
            if (tile.getFirstPips() == openEndA ? opponent.getValueCount(tile.getSecondPips()) == 0
                    && opponent.getValueCount(openEndB) == 0
                    : tile.getSecondPips() == openEndA ? opponent.getValueCount(tile.getFirstPips()) == 0
                    && opponent.getValueCount(openEndB) == 0
                    : tile.getFirstPips() == openEndB ? opponent.getValueCount(tile.getSecondPips()) == 0
                    && opponent.getValueCount(openEndA) == 0
                    : tile.getSecondPips() == openEndB && opponent.getValueCount(tile.getFirstPips()) == 0
                    && opponent.getValueCount(openEndA) == 0)
                return tile;
        return null;
    }

    /**
     * Returns the candidate with the highest pip total. On a tie, a later double, in getDoublePips
     * terms, replaces the current pick. Example: 6-2 and then 4-4, both 8, gives 4-4. An empty
     * list gives null.
     */
    private Card findHighestCard(ArrayList<Card> cards)
    {
        Card best = null;
        int total = -1;
        for (Card tile : cards)
            if (tile.getTotalPips() > total)
            {
                best = tile;
                total = tile.getTotalPips();
            }
            else if (tile.getTotalPips() == total && tile.getDoublePips() > -1)
                best = tile;
        return best;
    }

    /**
     * Left-line version of notifyCardAddedRight. It only reports, and the table changes only
     * through playLeftCard.
     */
    private void notifyCardAddedLeft(Card card)
    {
        Point move;
        move = null;
        if (card != null)
        {
            move = new Point();
            move.x = card.getFirstPips();
            move.y = card.getSecondPips();
        }
        if (cardActionListener != null)
            cardActionListener.onCardAddedLeft(move);
    }

    /**
     * Handles a drop on the first move. classifyCardAction decides which listener callback runs:
     * -4 falls through to onDoubleZeroSixForbidden, and -1 does nothing.
     */
    private void handleCardDrop(CardView cardView)
    {
        Point move;
        if (cardView != null)
        {
            Card card = cardView.getCard();
            if (card != null)
            {
                move = new Point();
                move.x = card.getFirstPips();
                move.y = card.getSecondPips();
                // Example: round 1, rule 2, four seats, dropping 3-4 returns 0, so the listener
                // gets onDoubleValueRequired(move, 0). Dropping 0-0 returns -2, giving
                // onCardAddedCenter.
                final int action = classifyCardAction(card);
                switch (action)
                {
                    case -5:
                        if (cardActionListener != null)
                            cardActionListener.onDoubleForbidden(move);
                        return;
                    case -4:
                        break;
                    case -3:
                        if (cardActionListener != null)
                            cardActionListener.onDoubleRequired(move);
                        return;
                    case -2:
                        if (cardActionListener != null)
                            cardActionListener.onCardAddedCenter(move);
                        return;
                    case -1:
                        return;
                    default:
                        if (cardActionListener != null)
                            cardActionListener.onDoubleValueRequired(move, action);
                        return;
                }
                if (cardActionListener != null)
                    cardActionListener.onDoubleZeroSixForbidden(move);
            }
            else
                handleCardTap(cardView);
        }
    }

    // Result for a first tile: -1 when not the first move, -2..-5 for the rule outcomes, or a required pip value
    private int classifyCardAction(Card card)
    {
        if (playedCount == 0)
        {
            if (round == 1)
            {
                switch (gameRules.getStartCardRound1())
                {
                    case 1:
                        return -2;
                    case 2:
                        // The double requirement applies only at four seats. With two or three
                        // seats any tile opens the round.
                        return playerCount == 4 && card.getDoublePips() != 0 ? 0 : -2;
                    case 3:
                        return playerCount == 4 && card.getDoublePips() != 6 ? 6 : -2;
                    case 4:
                        // Rule 4 forbids opening with double 0 or double 6, and -4 leads to
                        // onDoubleZeroSixForbidden.
                        return card.getDoublePips() != 0 && card.getDoublePips() != 6 ? -2 : -4;
                    case 5:
                        // Rule 5 forbids opening with any double.
                        return card.getDoublePips() != -1 ? -5 : -2;
                    case 6:
                        // Here rule 6 only requires that the opening tile is some double, at four
                        // seats. In the gaple branch below, the same rule number requires the
                        // double of forcedValue.
                        return playerCount == 4 && card.getDoublePips() == -1 ? -3 : -2;
                    default:
                        break;
                }
            }
            else if (forcedValue != -1)
            {
                switch (gameRules.getStartCardRoundGaple())
                {
                    case 1:
                        return -2;
                    case 2:
                        return playerCount == 4 && card.getDoublePips() != 0 ? 0 : -2;
                    case 3:
                        return playerCount == 4 && card.getDoublePips() != 6 ? 6 : -2;
                    case 4:
                        return card.getDoublePips() != 0 && card.getDoublePips() != 6 ? -2 : -4;
                    case 5:
                        return card.getDoublePips() != -1 ? -5 : -2;
                    case 6:
                        return playerCount == 4 && card.getDoublePips() != forcedValue ? forcedValue : -2;
                    default:
                        break;
                }
            }
            else
            {
                switch (gameRules.getStartCardRound())
                {
                    case 1:
                        return -2;
                    case 2:
                        return playerCount == 4 && card.getDoublePips() != 0 ? 0 : -2;
                    case 3:
                        return playerCount == 4 && card.getDoublePips() != 6 ? 6 : -2;
                    case 4:
                        return card.getDoublePips() != 0 && card.getDoublePips() != 6 ? -2 : -4;
                    case 5:
                        return card.getDoublePips() != -1 ? -5 : -2;
                    case 6:
                        return playerCount == 4 && card.getDoublePips() == -1 ? -3 : -2;
                    default:
                        break;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first candidate with getDoublePips other than -1 where one of its values already
     * shows five times on the table. Example: five played tiles show a 6 and 6-6 is a candidate,
     * so 6-6 is returned. Otherwise it returns null.
     */
    private Card findFiveCard(ArrayList<Card> cards)
    {
        for (Card tile : cards)
            if (tile.getDoublePips() != -1 && (countValueOnBoard(tile.getFirstPips()) == 5 || countValueOnBoard(tile.getSecondPips()) == 5))
                return tile;
        return null;
    }

    /**
     * Only the opening tile of a round can be centre-playable. Once any tile is on the table this
     * is always false, and play continues on the two ends.
     */
    private boolean isCenterPlayable(Card card)
    {
        if (playedCount == 0)
        {
            if (round == 1)
            {
                switch (gameRules.getStartCardRound1())
                {
                    case 1:
                        return true;
                    case 2:
                        return !(playerCount == 4 && card.getDoublePips() != 0);
                    case 3:
                        return !(playerCount == 4 && card.getDoublePips() != 6);
                    case 4:
                        return card.getDoublePips() != 0 && card.getDoublePips() != 6;
                    case 5:
                        return card.getDoublePips() == -1;
                    case 6:
                        return !(playerCount == 4 && card.getDoublePips() == -1);
                    default:
                        break;
                }
            }
            else if (forcedValue != -1)
            {
                switch (gameRules.getStartCardRoundGaple())
                {
                    case 1:
                        return true;
                    case 2:
                        return !(playerCount == 4 && card.getDoublePips() != 0);
                    case 3:
                        return !(playerCount == 4 && card.getDoublePips() != 6);
                    case 4:
                        return card.getDoublePips() != 0 && card.getDoublePips() != 6;
                    case 5:
                        return card.getDoublePips() == -1;
                    case 6:
                        return !(playerCount == 4 && card.getDoublePips() != forcedValue);
                    default:
                        break;
                }
            }
            else
            {
                switch (gameRules.getStartCardRound())
                {
                    case 1:
                        return true;
                    case 2:
                        return !(playerCount == 4 && card.getDoublePips() != 0);
                    case 3:
                        return !(playerCount == 4 && card.getDoublePips() != 6);
                    case 4:
                        return card.getDoublePips() != 0 && card.getDoublePips() != 6;
                    case 5:
                        return card.getDoublePips() == -1;
                    case 6:
                        return !(playerCount == 4 && card.getDoublePips() == -1);
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * A tile fits the right-hand end when either half equals openEndA. Before the first tile
     * playedCount is 0, so this is false.
     */
    private boolean isOnEndA(Card card)
    {
        return playedCount > 0
                && (openEndA == card.getFirstPips() || openEndA == card
                .getSecondPips());
    }

    private boolean isOnEndB(Card card)
    {
        return playedCount > 0
                && (openEndB == card.getFirstPips() || openEndB == card
                .getSecondPips());
    }

    /**
     * Empties and hides the first hand slot showing the tile and returns it. Null means seat 0
     * does not show the tile, and the play methods then refuse the move.
     */
    private CardView removeCardFromHand(Card card)
    {
        for (CardView view : handCards)
            if (card.matches(view.getCard()))
            {
                view.showCard(null, false);
                view.setVisibility(View.GONE);
                return view;
            }
        return null;
    }

    /**
     * Reads the raw resource byte by byte and decodes it with the platform default charset. A read
     * error returns null, and the stream is then left open.
     */
    private String readRawResource(int resourceId)
    {
        InputStream inputStream;
        ByteArrayOutputStream buffer;
        int i;
        inputStream = getResources().openRawResource(resourceId);
        buffer = new ByteArrayOutputStream();
        try
        {
            i = inputStream.read();
            while (i != -1)
            {
                buffer.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        }
        catch (Exception e)
        {
            return null;
        }
        return buffer.toString();
    }

    /**
     * Applies the opening tile: shows it in the centre, sets both open ends from its halves (for
     * example 2-5 gives A=2 and B=5), records it as played, and takes it from the seat's hand. It
     * returns false, and changes nothing on the table, when the tile may not open the round or
     * seat 0 does not show it.
     */
    private boolean playOnCenter(Card card)
    {
        if (isCenterPlayable(card))
        {
            if (currentPlayer < 0 || currentPlayer >= playerCount)
                for (int i = 0; i < playerCount; i++)
                {
                    for (Card tile : players[i].getTiles())
                        if (tile.matches(card))
                        {
                            currentPlayer = i;
                            break;
                        }
                    if (currentPlayer < 0
                            || currentPlayer >= playerCount)
                        return false;
                }
            if (currentPlayer == 0)
            {
                if (removeCardFromHand(card) == null)
                    return false;
                // Once seat 0 has played, drops are no longer reported. Passing null also moves
                // the drop listeners to the slots around the next free position.
                setCardActionListener(null);
            }
            centerCardView.showCard(card, false);
            openEndA = card.getFirstPips();
            openEndB = card.getSecondPips();
            playedCards.add(card);
            playedCount++;
            players[currentPlayer].removeTile(card);
            players[currentPlayer].refresh();
            playFlipSound();
            return true;
        }
        return false;
    }

    /**
     * Counts played tiles that show the value on either half. A double counts once. Example: 3-3,
     * 3-5 and 1-2 on the table give 2 for value 3. Seven tiles carry each value, so 6 means every
     * other tile with that value is on the table.
     */
    private int countValueOnBoard(int value)
    {
        int count = 0;
        for (Card tile : playedCards)
            if (tile.getFirstPips() == value)
                count++;
            else if (tile.getSecondPips() == value)
                count++;
        return count;
    }

    /**
     * Adds the tile to the first empty right-hand slot when one of its halves equals openEndA.
     * Example: A=4 and 4-6 give A=6 with the tile unflipped, while 2-4 gives A=2 with the tile
     * flipped. It returns false when the tile does not fit, when seat 0 does not show it, or when
     * all 27 slots are full.
     */
    private boolean playOnRightEnd(Card card)
    {
        if (isOnEndA(card))
        {
            if (currentPlayer < 0 || currentPlayer >= playerCount)
                for (int i = 0; i < playerCount; i++)
                {
                    for (Card tile : players[i].getTiles())
                        if (tile.matches(card))
                        {
                            currentPlayer = i;
                            break;
                        }
                    if (currentPlayer < 0
                            || currentPlayer >= playerCount)
                        return false;
                }
            if (currentPlayer == 0)
            {
                if (removeCardFromHand(card) == null)
                    return false;
                setCardActionListener(null);
            }
            for (CardView view : rightCards)
                if (view.getCard() == null)
                {
                    // The tile's other half becomes the new open end. The flipped flag sets which
                    // half faces the line.
                    if (openEndA == card.getFirstPips())
                    {
                        openEndA = card.getSecondPips();
                        view.showCard(card, false);
                    }
                    else
                    {
                        openEndA = card.getFirstPips();
                        view.showCard(card, true);
                    }
                    playedCards.add(card);
                    playedCount++;
                    players[currentPlayer].removeTile(card);
                    players[currentPlayer].refresh();
                    playFlipSound();
                    return true;
                }
            return false;
        }
        return false;
    }

    /**
     * Left-line version of playOnRightEnd. The flip also depends on the slot type: the meeting
     * half faces the line in a vertical slot (type 0) through the opposite flip of a horizontal
     * one. Example: B=3 and 3-5 give B=5, flipped in a type-0 slot and unflipped in a horizontal
     * slot.
     */
    private boolean playOnLeftEnd(Card card)
    {
        if (isOnEndB(card))
        {
            if (currentPlayer < 0 || currentPlayer >= playerCount)
                for (int i = 0; i < playerCount; i++)
                {
                    for (Card tile : players[i].getTiles())
                        if (tile.matches(card))
                        {
                            currentPlayer = i;
                            break;
                        }
                    if (currentPlayer < 0
                            || currentPlayer >= playerCount)
                        return false;
                }
            if (currentPlayer == 0)
            {
                if (removeCardFromHand(card) == null)
                    return false;
                setCardActionListener(null);
            }
            for (CardView view : leftCards)
                if (view.getCard() == null)
                {
                    if (openEndB == card.getFirstPips())
                    {
                        openEndB = card.getSecondPips();
                        if (view.getType() == 0)
                            view.showCard(card, true);
                        else
                            view.showCard(card, false);
                    }
                    else
                    {
                        openEndB = card.getFirstPips();
                        if (view.getType() == 0)
                            view.showCard(card, false);
                        else
                            view.showCard(card, true);
                    }
                    playedCards.add(card);
                    playedCount++;
                    players[currentPlayer].removeTile(card);
                    players[currentPlayer].refresh();
                    playFlipSound();
                    return true;
                }
            return false;
        }
        return false;
    }

    // winnerIndex is -1 when the round is blocked and the winner must be chosen here
    private void endRound(int winnerIndex)
    {
        // Scores each hand. A tile that is not a double adds its pips. Double 0 adds
        // getValueGaple0Dead only when all six other 0 tiles are on the table, and otherwise adds
        // nothing. Double 6 adds getValueGaple6Dead when dead, or its 12 pips otherwise. Other
        // doubles add their pips. doubleTotals keeps only what the doubles added.
        int[] scores = new int[playerCount];
        int[] doubleTotals = new int[playerCount];
        // 99999 is a starting value above any reachable score, so the first seat always replaces
        // it.
        int lowestDoubleTotal = 99999;
        int lowestScore = 99999;
        int totalScore = 0;
        for (int i = 0; i < playerCount; i++)
        {
            doubleTotals[i] = 0;
            int score = 0;
            for (Card tile : players[i].getTiles())
            {
                if (tile.getDoublePips() == -1)
                    score += tile.getTotalPips();
                else if (tile.getDoublePips() == 0)
                {
                    int count = 0;
                    for (Card played : playedCards)
                        if (played.getFirstPips() == 0)
                            count++;
                        else if (played.getSecondPips() == 0)
                            count++;
                    boolean dead0 = count == 6;
                    if (dead0)
                    {
                        score += gameRules.getValueGaple0Dead();
                        doubleTotals[i] += gameRules.getValueGaple0Dead();
                    }
                }
                else if (tile.getDoublePips() == 6)
                {
                    int count = 0;
                    for (Card played : playedCards)
                        if (played.getFirstPips() == 6)
                            count++;
                        else if (played.getSecondPips() == 6)
                            count++;
                    boolean dead6 = count == 6;
                    if (dead6)
                    {
                        score += gameRules.getValueGaple6Dead();
                        doubleTotals[i] += gameRules.getValueGaple6Dead();
                    }
                    else
                    {
                        score += tile.getTotalPips();
                        doubleTotals[i] += tile.getTotalPips();
                    }
                }
                else
                {
                    score += tile.getTotalPips();
                    doubleTotals[i] += tile.getTotalPips();
                }
            }
            if (score < lowestScore)
                lowestScore = score;
            // Using <= means equal double totals still end up as the smallest value.
            if (doubleTotals[i] <= lowestDoubleTotal)
                lowestDoubleTotal = doubleTotals[i];
            scores[i] = score;
            totalScore += score;
        }
        int nextIndex;
        int prevIndex;
        if (winnerIndex == -1)
        {
            switch (gameRules.getGapleCalculation())
            {
                // Rule 9 compares every seat in this order: lowest score, then fewest tiles,
                // fewest doubles and lowest double total, and finally a random pick.
                case 9:
                {
                    // Seats are matched back to their index with equals, and each stage keeps only
                    // the seats tied on that stage's measure.
                    ArrayList<PlayerSeat> lowestScoreList = new ArrayList<PlayerSeat>();
                    for (int i = 0; i < playerCount; i++)
                        if (scores[i] == lowestScore)
                            lowestScoreList.add(players[i]);
                    if (lowestScoreList.size() == 1)
                    {
                        for (int i = 0; i < playerCount; i++)
                            if (players[i].equals(lowestScoreList.get(0)))
                            {
                                winnerIndex = i;
                                break;
                            }
                    }
                    else
                    {
                        int fewest = 99999;
                        for (PlayerSeat seat : lowestScoreList)
                            if (seat.getTiles().size() <= fewest)
                                fewest = seat.getTiles().size();
                        ArrayList<PlayerSeat> fewestList = new ArrayList<PlayerSeat>();
                        for (PlayerSeat seat : lowestScoreList)
                            if (seat.getTiles().size() == fewest)
                                fewestList.add(seat);
                        if (fewestList.size() == 1)
                        {
                            for (int i = 0; i < playerCount; i++)
                                if (players[i].equals(fewestList.get(0)))
                                {
                                    winnerIndex = i;
                                    break;
                                }
                        }
                        else
                        {
                            int fewestDoubles = 99999;
                            for (PlayerSeat seat : fewestList)
                            {
                                int count = 0;
                                for (Card tile : seat.getTiles())
                                    if (tile.getDoublePips() != -1)
                                        count++;
                                if (count <= fewestDoubles)
                                    fewestDoubles = count;
                            }
                            ArrayList<PlayerSeat> doublesList = new ArrayList<PlayerSeat>();
                            for (PlayerSeat seat : fewestList)
                            {
                                int count = 0;
                                for (Card tile : seat.getTiles())
                                    if (tile.getDoublePips() != -1)
                                        count++;
                                if (count == fewestDoubles)
                                    doublesList.add(seat);
                            }
                            if (doublesList.size() == 1)
                            {
                                for (int i = 0; i < playerCount; i++)
                                    if (players[i].equals(doublesList.get(0)))
                                    {
                                        winnerIndex = i;
                                        break;
                                    }
                            }
                            else
                            {
                                ArrayList<PlayerSeat> doubleTotalList = new ArrayList<PlayerSeat>();
                                lowestDoubleTotal = 99999;
                                for (int i = 0; i < playerCount; i++)
                                    if (doublesList.contains(players[i]) && doubleTotals[i] <= lowestDoubleTotal)
                                        lowestDoubleTotal = doubleTotals[i];
                                for (int i = 0; i < playerCount; i++)
                                    if (doublesList.contains(players[i]) && doubleTotals[i] == lowestDoubleTotal)
                                        doubleTotalList.add(players[i]);
                                if (doubleTotalList.size() == 1)
                                {
                                    for (int i = 0; i < playerCount; i++)
                                        if (players[i].equals(doubleTotalList.get(0)))
                                        {
                                            winnerIndex = i;
                                            break;
                                        }
                                }
                                else
                                {
                                    // After a full tie, one of the tied seats is picked at random.
                                    int randomIndex = new Random().nextInt(doubleTotalList.size());
                                    for (int i = 0; i < playerCount; i++)
                                        if (players[i].equals(doubleTotalList.get(randomIndex)))
                                            winnerIndex = i;
                                }
                            }
                        }
                    }
                    if (winnerIndex == -1)
                        winnerIndex = 0;
                    // Both markers stay -1, so every seat is drawn at full opacity and a runner-up
                    // is still reported.
                    nextIndex = -1;
                    prevIndex = -1;
                    break;
                }
                default:
                    // Only the last player and the neighbour on the rule's side compete
                    prevIndex = currentPlayer;
                    // Rule 7 compares the last player with the seat before it in play order. Every
                    // other rule compares it with the next seat. Example: four seats, clockwise,
                    // last player 3: rule 7 compares 3 with 2, the others compare 3 with 0.
                    if (gameRules.getGapleCalculation() == 7)
                    {
                        if (clockwise)
                        {
                            nextIndex = prevIndex - 1;
                            if (nextIndex < 0)
                                nextIndex = playerCount - 1;
                        }
                        else
                        {
                            nextIndex = prevIndex + 1;
                            if (nextIndex > playerCount - 1)
                                nextIndex = 0;
                        }
                    }
                    else if (clockwise)
                    {
                        nextIndex = prevIndex + 1;
                        if (nextIndex > playerCount - 1)
                            nextIndex = 0;
                    }
                    else
                    {
                        nextIndex = prevIndex - 1;
                        if (nextIndex < 0)
                            nextIndex = playerCount - 1;
                    }
                    // Tie-breaks in order: lower score, fewer tiles, fewer doubles, lower double
                    // total, then a coin flip.
                    if (scores[prevIndex] < scores[nextIndex])
                        winnerIndex = prevIndex;
                    else if (scores[prevIndex] > scores[nextIndex])
                        winnerIndex = nextIndex;
                    else if (players[prevIndex].getTiles().size() < players[nextIndex].getTiles().size())
                        winnerIndex = prevIndex;
                    else if (players[prevIndex].getTiles().size() > players[nextIndex].getTiles().size())
                        winnerIndex = nextIndex;
                    else
                    {
                        int prevDoubles = 0;
                        for (Card tile : players[prevIndex].getTiles())
                            if (tile.getDoublePips() != -1)
                                prevDoubles++;
                        int nextDoubles = 0;
                        for (Card tile : players[nextIndex].getTiles())
                            if (tile.getDoublePips() != -1)
                                nextDoubles++;
                        if (prevDoubles < nextDoubles)
                            winnerIndex = prevIndex;
                        else if (prevDoubles > nextDoubles)
                            winnerIndex = nextIndex;
                        else if (doubleTotals[prevIndex] < doubleTotals[nextIndex])
                            winnerIndex = prevIndex;
                        else if (doubleTotals[prevIndex] > doubleTotals[nextIndex])
                            winnerIndex = nextIndex;
                        else if (new Random().nextBoolean())
                            winnerIndex = prevIndex;
                        else
                            winnerIndex = nextIndex;
                    }
                    if (winnerIndex == -1)
                        winnerIndex = 0;
                    break;
            }
        }
        else
        {
            nextIndex = -1;
            prevIndex = -1;
        }
        // The winner becomes currentPlayer so that settleRound pays them and the next round can
        // start from them. round moves on at once, which is why later titles use round - 1.
        currentPlayer = winnerIndex;
        round++;
        int secondIndex = -1;
        int secondScore = 9999;
        for (int i = 0; i < playerCount; i++)
        {
            // In a two-seat comparison the seats outside it are faded to 30% opacity. Every other
            // case shows all seats at full opacity.
            if (prevIndex != -1 && nextIndex != -1)
            {
                if (i != nextIndex && i != prevIndex)
                {
                    players[i].setLayoutAlpha(0.3f);
                    playerLayouts[i].setAlpha(0.3f);
                }
                else
                {
                    players[i].setLayoutAlpha(1.0f);
                    playerLayouts[i].setAlpha(1.0f);
                }
            }
            else
            {
                players[i].setLayoutAlpha(1.0f);
                playerLayouts[i].setAlpha(1.0f);
            }
            players[i].clearMessage();
            // showResult returns the seat's result text, and that text is what goes into the chat
            // entry.
            String resultText = players[i].showResult(scores[i]);
            // The runner-up is the non-winner with the lowest score. Equal scores go to fewer
            // tiles, then to the hasDouble(-1) checks, which compare the highest tile totals when
            // both seats report true and the highest getDoublePips values when both report false.
            if (i != winnerIndex)
                if (scores[i] < secondScore)
                {
                    secondScore = scores[i];
                    secondIndex = i;
                }
                else if (scores[i] == secondScore
                        && secondIndex != -1
                        && secondIndex != i)
                {
                    int secondCount = players[secondIndex].getTiles().size();
                    int thisCount = players[i].getTiles().size();
                    if (secondCount > thisCount)
                    {
                        secondScore = scores[i];
                        secondIndex = i;
                    }
                    else if (secondCount == thisCount)
                    {
                        boolean secondHasDouble = players[secondIndex].hasDouble(-1);
                        boolean thisHasDouble = players[i].hasDouble(-1);
                        if (secondHasDouble && !thisHasDouble)
                        {
                            secondScore = scores[i];
                            secondIndex = i;
                        }
                        else if (secondHasDouble && thisHasDouble)
                        {
                            secondScore = scores[i];
                            int secondHigh = 0;
                            for (Card tile : players[secondIndex].getTiles())
                                secondHigh = tile.getTotalPips() > secondHigh ? tile
                                        .getTotalPips() : secondHigh;
                            int thisHigh = 0;
                            for (Card tile : players[i].getTiles())
                                thisHigh = tile.getTotalPips() > thisHigh ? tile
                                        .getTotalPips() : thisHigh;
                            if (secondHigh > thisHigh)
                            {
                                secondScore = scores[i];
                                secondIndex = i;
                            }
                        }
                        else if (!secondHasDouble && !thisHasDouble)
                        {
                            int secondHigh = 0;
                            for (Card tile : players[secondIndex].getTiles())
                                secondHigh = tile.getDoublePips() > secondHigh ? tile
                                        .getDoublePips() : secondHigh;
                            int thisHigh = 0;
                            for (Card tile : players[i].getTiles())
                                thisHigh = tile.getDoublePips() > thisHigh ? tile
                                        .getDoublePips() : thisHigh;
                            if (secondHigh > thisHigh)
                            {
                                secondScore = scores[i];
                                secondIndex = i;
                            }
                        }
                    }
                }
            // Only seat 0's entry gets the round title. Example: when round 1 ends, round is
            // already 2, so the title shows 1.
            postRoundResult(i, resultText, i == 0
                    ? getResources().getString(R.string.game_chat_title_end_game_round)
                    .replace("[NUMBER]", String.valueOf(round - 1)) : "");
        }
        // A blocked round decided between two seats reports no runner-up.
        if (prevIndex != -1 && nextIndex != -1)
            secondIndex = -1;
        if (gameEventListener != null)
            gameEventListener.onRoundEnd(totalScore, -1, secondIndex);
    }

    /**
     * The type and the tile must be set before animateCardFlight, which reads both at once and
     * again when the flight ends.
     */
    private void startCenterAnimation(Card card)
    {
        animationType = 0;
        pendingCard = card;
        animateCardFlight();
    }

    private void playSound(int soundId)
    {
        // Plays only when sound is on in SoundStore and a sample has loaded.
        if (SoundStore.isSoundEnabled(this) && soundsLoaded)
        {
            // Volume is the music stream's current level as a fraction of its maximum. Example: 7
            // of 15 gives about 0.47 on both channels. The sample plays once, at normal rate, with
            // priority 1.
            float streamVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            soundPool.play(soundId, streamVolume, streamVolume, 1, 0, 1f);
        }
    }

    /**
     * Uses the system key-click effects rather than SoundPool: delete, return for Done and code
     * 10, space for 32, and the standard click for every other key.
     */
    private void playKeySound(int primaryCode)
    {
        AudioManager am;
        if (SoundStore.isSoundEnabled(this))
        {
            am = (AudioManager) getSystemService(AUDIO_SERVICE);
            switch (primaryCode)
            {
                case Keyboard.KEYCODE_DELETE:
                    am.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
                    break;
                case Keyboard.KEYCODE_DONE:
                case 10:
                    am.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
                    break;
                case 32:
                    am.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR);
                    break;
                default:
                    am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
                    break;
            }
        }
    }

    /**
     * Type 2 sends the tile to the right-hand line, which playOnRightEnd handles against openEndA.
     */
    private void startRightAnimation(Card card)
    {
        animationType = 2;
        pendingCard = card;
        animateCardFlight();
    }

    /**
     * Type 1 sends the tile to the left-hand line, which playOnLeftEnd handles against openEndB.
     */
    private void startLeftAnimation(Card card)
    {
        animationType = 1;
        pendingCard = card;
        animateCardFlight();
    }

    public void playFlipSound()
    {
        playSound(flipSoundId);
    }

    public void playPopupSound()
    {
        playSound(popupSoundId);
    }

    /**
     * Clears every slot and seat and wires the two sound buttons. Slot types are taken from each
     * slot's measured shape, so this must run after layout, which is why onCreate calls it only
     * from the layout-ready runnable.
     */
    protected void resetTable()
    {
        // Horizontal slots alternate their direction after every vertical slot
        boolean vertical = false;
        boolean alternate = false;
        // Example for the right-hand line: horizontal slots get type 2 until the first vertical
        // slot, which gets 0 and flips alternate, and the horizontal slots after it get 1. A
        // vertical slot right after another vertical slot keeps its old type. The left-hand line
        // uses the opposite pair.
        for (CardView view : rightCards)
            if (view.getWidth() > view.getHeight())
            {
                view.setType(alternate ? 1 : 2);
                vertical = false;
            }
            else if (!vertical)
            {
                view.setType(0);
                alternate = !alternate;
                vertical = true;
            }
        vertical = false;
        alternate = false;
        for (CardView view : leftCards)
            if (view.getWidth() > view.getHeight())
            {
                view.setType(alternate ? 2 : 1);
                vertical = false;
            }
            else if (!vertical)
            {
                view.setType(0);
                alternate = !alternate;
                vertical = true;
            }
        centerCardView.showCard(null, false);
        for (CardView view : handCards)
        {
            view.showCard(null, false);
            view.setVisibility(View.GONE);
        }
        for (CardView view : rightCards)
            view.showCard(null, false);
        for (CardView view : leftCards)
            view.showCard(null, false);
        for (PlayerSeat seat : players)
        {
            seat.setProgressEnabled(false);
            seat.clearTiles();
            seat.clearMessage();
            seat.resetMessageViews();
            seat.refresh();
        }
        // Stores the new sound preference and updates both sound icons, the one in the drawer and
        // the one on the table.
        View.OnClickListener soundToggle = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (SoundStore.isSoundEnabled(GameActivity.this))
                {
                    SoundStore.setSoundEnabled(GameActivity.this, false);
                    navSoundButton.setImageResource(R.mipmap.ic_sound_mute);
                    tableSoundButton.setImageResource(R.mipmap.ic_sound_mute);
                }
                else
                {
                    SoundStore.setSoundEnabled(GameActivity.this, true);
                    navSoundButton.setImageResource(R.mipmap.ic_sound);
                    tableSoundButton.setImageResource(R.mipmap.ic_sound);
                }
            }
        };
        navSoundButton.setOnClickListener(soundToggle);
        tableSoundButton.setOnClickListener(soundToggle);
        if (SoundStore.isSoundEnabled(this))
        {
            navSoundButton.setImageResource(R.mipmap.ic_sound);
            tableSoundButton.setImageResource(R.mipmap.ic_sound);
        }
        else
        {
            navSoundButton.setImageResource(R.mipmap.ic_sound_mute);
            tableSoundButton.setImageResource(R.mipmap.ic_sound_mute);
        }
    }

    /**
     * Indexes outside the table are ignored.
     */
    public void setCurrentPlayer(int index)
    {
        if (index > -1 && index < playerCount)
            currentPlayer = index;
    }

    /**
     * Updates seat 0 only. Negative values are raised to 0.
     */
    public void setLocalPlayerScore(int level, int exp)
    {
        if (level < 0)
            level = 0;
        if (exp < 0)
            exp = 0;
        players[0].setLevel(level);
        players[0].setExp(exp);
        players[0].refresh();
    }

    /**
     * Posts a chat entry like postPlayerMessage does, and also plays the popup sound and shows the
     * message as a bubble at the seat. An empty seat posts under the first occupied seat from
     * index 1.
     */
    public void sendChatMessage(int index, String message)
    {
        if (index > -1 && index < playerCount)
            if (players[index].getPlayerId() == null)
                for (int i = 1; i < playerCount; i++)
                {
                    if (players[i].getPlayerId() != null)
                    {
                        try
                        {
                            JSONObject chatJSON = new JSONObject();
                            chatJSON.put("color", players[i].getNameColor());
                            chatJSON.put("me", i == 0);
                            chatJSON.put("image_url", players[i].getAvatarUrl());
                            chatJSON.put("image_res", players[i].getAvatarResId());
                            chatJSON.put("name", players[i].getDisplayName());
                            chatJSON.put("message", message);
                            chatJSON.put("end_game", false);
                            chatJSON.put("title", "");
                            appendChatMessage(chatJSON);
                            playPopupSound();
                            players[i].showMessage(message);
                        }
                        catch (Exception e)
                        {
                            e.getMessage();
                        }
                        break;
                    }
                }
            else
            {
                try
                {
                    JSONObject chatJSON = new JSONObject();
                    chatJSON.put("color", players[index].getNameColor());
                    chatJSON.put("me", index == 0);
                    chatJSON.put("image_url", players[index].getAvatarUrl());
                    chatJSON.put("image_res", players[index].getAvatarResId());
                    chatJSON.put("name", players[index].getDisplayName());
                    chatJSON.put("message", message);
                    chatJSON.put("end_game", false);
                    chatJSON.put("title", "");
                    appendChatMessage(chatJSON);
                    playPopupSound();
                    players[index].showMessage(message);
                }
                catch (Exception e)
                {
                    e.getMessage();
                }
            }
    }

    /**
     * Like showConfirmDialog, but the text keeps its spans and its links can be tapped. Back
     * cannot dismiss it.
     */
    public void showSpannedDialog(Spanned message, String yes, String no,
                                  View.OnClickListener yesListener, View.OnClickListener noListener)
    {
        dialog.setCancelable(false);
        dialog.setOnCancelListener(null);
        dialogText.setText(message);
        dialogText.setMovementMethod(LinkMovementMethod.getInstance());
        dialogYesButton.setText(yes);
        dialogNoButton.setText(no);
        dialogYesButton.setVisibility(View.VISIBLE);
        dialogNoButton.setVisibility(View.VISIBLE);
        dialogYesButton.setOnClickListener(yesListener);
        dialogNoButton.setOnClickListener(noListener);
        if (!dialog.isShowing())
            dialog.show();
    }

    public void setMoveListener(MoveListener moveListener)
    {
        this.moveListener = moveListener;
    }

    public void setGameEventListener(GameEventListener gameEventListener)
    {
        this.gameEventListener = gameEventListener;
    }

    /**
     * Example: if the first empty right-hand slot is index 5, slots 4 to 6 get the drop listener
     * and the rest get null. An empty index 0 arms 0 and 1, and an empty last slot, 26, arms 24 to
     * 26. When every slot is full, the listeners are left as they were.
     */
    public void setCardActionListener(CardActionListener cardActionListener)
    {
        // Only the three table slots around the next free one accept drops
        int start = -1;
        int end = -1;
        int count = 0;
        for (CardView cardView : rightCards)
        {
            if (start == -1 && end == -1 && cardView.getCard() == null)
                if (count == 0)
                {
                    end = 1;
                    start = 0;
                }
                else if (count < rightCards.size() - 1)
                {
                    end = count + 1;
                    start = count - 1;
                }
                else
                {
                    end = count;
                    start = count - 2;
                }
            count++;
        }
        if (start > -1 && end > -1)
            for (int i = 0; i < rightCards.size(); i++)
                if (i >= start && i <= end)
                    rightCards.get(i).setOnDragListener(rightCardsDragListener);
                else
                    rightCards.get(i).setOnDragListener(null);
        start = -1;
        end = -1;
        count = 0;
        for (CardView view : leftCards)
        {
            if (start == -1 && end == -1
                    && view.getCard() == null)
                if (count == 0)
                {
                    end = 1;
                    start = 0;
                }
                else if (count < leftCards.size() - 1)
                {
                    end = count + 1;
                    start = count - 1;
                }
                else
                {
                    end = count;
                    start = count - 2;
                }
            count++;
        }
        if (start > -1 && end > -1)
            for (int i = 0; i < leftCards.size(); i++)
                if (i >= start && i <= end)
                    leftCards.get(i).setOnDragListener(leftCardsDragListener);
                else
                    leftCards.get(i).setOnDragListener(null);
        // The new listener is stored even when it is null. The armed slots then still receive
        // drops, but treat them as taps.
        this.cardActionListener = cardActionListener;
    }

    /**
     * One Toast is reused, so each call replaces the text shown.
     */
    public void showToast(final String message)
    {
        toastText.setText(message);
        toast.show();
    }

    /**
     * Shows a yes and no prompt. Back cannot dismiss it, and the caller's listeners decide whether
     * it closes.
     */
    public void showConfirmDialog(String message, String yes, String no,
                                  View.OnClickListener yesListener, View.OnClickListener noListener)
    {
        dialog.setCancelable(false);
        dialog.setOnCancelListener(null);
        dialogText.setText(message);
        dialogYesButton.setText(yes);
        dialogNoButton.setText(no);
        dialogYesButton.setVisibility(View.VISIBLE);
        dialogNoButton.setVisibility(View.VISIBLE);
        dialogYesButton.setOnClickListener(yesListener);
        dialogNoButton.setOnClickListener(noListener);
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Accepted only for the current seat, and only for a tile that seat holds and that may open
     * the round. With animation it returns true at once, and the tile is applied and processTurn
     * runs when the flight ends. Without animation the tile is applied here and the turn is not
     * advanced.
     */
    public boolean playCenterCard(int index, Point pips, boolean animation)
    {
        if (index == currentPlayer && pips != null)
        {
            for (Card card : players[currentPlayer].getTiles())
                if (card.getFirstPips() == pips.x
                        && card.getSecondPips() == pips.y
                        && isCenterPlayable(card))
                {
                    if (animation)
                    {
                        startCenterAnimation(card);
                        return true;
                    }
                    return playOnCenter(card);
                }
        }
        return false;
    }

    public boolean seatPlayer(int playerIndex, String id, String name,
                              int resImage, int level, int exp, int coin)
    {
        // A player is only seated when they have at least one ante's worth of coins. Negative
        // level and exp values are raised to 0.
        if (playerIndex > -1 && playerIndex < playerCount
                && !Validator.isEmpty(id)
                && !Validator.isEmpty(name)
                && coin >= gameConfig.getCoin())
        {
            if (level < 0)
                level = 0;
            if (exp < 0)
                exp = 0;
            // Each new occupant gets a new random name colour, which is used for their chat
            // entries.
            players[playerIndex].setPlayerId(id);
            players[playerIndex].setDisplayName(name);
            players[playerIndex].setAvatarResId(resImage);
            players[playerIndex].setLevel(level);
            players[playerIndex].setExp(exp);
            players[playerIndex].setCoins(coin);
            players[playerIndex].setNameColor(randomColor());
            players[playerIndex].refresh();
            postPlayerMessage(playerIndex, getResources().getString(R.string.game_player_join));
            return true;
        }
        return false;
    }

    /**
     * Same as seatPlayer, except the avatar comes from an image URL instead of a resource.
     */
    public boolean seatPlayerWithImage(int playerPos, String playerId,
                                       String playerName, String playerImage, int level, int exp,
                                       int coin)
    {
        if (playerPos > -1 && playerPos < playerCount
                && !Validator.isEmpty(playerId)
                && !Validator.isEmpty(playerName)
                && coin >= gameConfig.getCoin())
        {
            if (level < 0)
                level = 0;
            if (exp < 0)
                exp = 0;
            players[playerPos].setPlayerId(playerId);
            players[playerPos].setDisplayName(playerName);
            players[playerPos].setAvatarUrl(playerImage);
            players[playerPos].setLevel(level);
            players[playerPos].setExp(exp);
            players[playerPos].setCoins(coin);
            players[playerPos].setNameColor(randomColor());
            players[playerPos].refresh();
            postPlayerMessage(playerPos, getResources().getString(R.string.game_player_join));
            return true;
        }
        return false;
    }

    /**
     * Loads a deal supplied by the host instead of shuffling. It is accepted before any deal this
     * round, or after a deal whose animations have not started yet. The first playerCount * 7
     * Points form the deal queue, and the rest become the pile in the given order, so drawFromPile
     * takes the next Point after the hands.
     */
    public boolean setDeck(ArrayList<Point> moves)
    {
        if ((!dealt || !deckReady) && moves != null)
        {
            int count = moves.size();
            int doubles = 0;
            int tiles = 0;
            // Reject a deck that would give any hand more than four doubles
            for (int i = 0; i < count; i++)
            {
                Point move = moves.get(i);
                if (move.x == move.y)
                    doubles++;
                if (doubles > 4)
                    return false;
                tiles++;
                if (tiles == 7)
                {
                    doubles = 0;
                    tiles = 0;
                }
            }
            deckCards.clear();
            // One step against the dealing direction, as in dealCards, so the first tile goes to currentPlayer.
            dealIndex = (currentPlayer + (clockwise ? playerCount - 1 : 1)) % playerCount;
            dealQueue.clear();
            int dealCount = playerCount * 7;
            for (int i = 0; i < count; i++)
                if (i < dealCount)
                    dealQueue.add(findCard(moves.get(i)));
                else
                    deckCards.add(findCard(moves.get(i)));
            // The state now matches a prepared deal: startDeal will not shuffle again, and
            // startFirstTurn may start the animations.
            dealt = true;
            deckReady = false;
            return true;
        }
        return false;
    }

    /**
     * Sets destroyed first so the layout-polling thread stops, then finishes with a fade instead
     * of the default transition.
     */
    public void closeGame()
    {
        destroyed = true;
        finish();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    /**
     * Empties the seat's player data and redraws it. There is no range check, so the index must be
     * a valid seat.
     */
    public void clearPlayerSeat(int playerIndex)
    {
        players[playerIndex].setPlayerId(null);
        players[playerIndex].setDisplayName(null);
        players[playerIndex].setAvatarUrl(null);
        players[playerIndex].setLevel(0);
        players[playerIndex].setExp(0);
        players[playerIndex].setCoins(0);
        players[playerIndex].refresh();
    }

    public void setPlayerProgress(int index, int progress)
    {
        if (index > -1 && index < getPlayerCount())
            players[index].setProgress(progress);
    }

    /**
     * Adds a plain chat entry under the seat's name, colour and avatar, with "me" true only for
     * seat 0. An empty seat posts under the first occupied seat from index 1.
     */
    public void postPlayerMessage(int index, String message)
    {
        if (index > -1 && index < playerCount)
            if (players[index].getPlayerId() == null)
                for (int i = 1; i < playerCount; i++)
                {
                    if (players[i].getPlayerId() != null)
                    {
                        try
                        {
                            JSONObject chatJSON = new JSONObject();
                            chatJSON.put("color", players[i].getNameColor());
                            chatJSON.put("me", i == 0);
                            chatJSON.put("image_url", players[i].getAvatarUrl());
                            chatJSON.put("image_res", players[i].getAvatarResId());
                            chatJSON.put("name", players[i].getDisplayName());
                            chatJSON.put("message", message);
                            chatJSON.put("end_game", false);
                            chatJSON.put("title", "");
                            appendChatMessage(chatJSON);
                        }
                        catch (Exception e)
                        {
                            e.getMessage();
                        }
                        break;
                    }
                }
            else
            {
                try
                {
                    JSONObject chatJSON = new JSONObject();
                    chatJSON.put("color", players[index].getNameColor());
                    chatJSON.put("me", index == 0);
                    chatJSON.put("image_url", players[index].getAvatarUrl());
                    chatJSON.put("image_res", players[index].getAvatarResId());
                    chatJSON.put("name", players[index].getDisplayName());
                    chatJSON.put("message", message);
                    chatJSON.put("end_game", false);
                    chatJSON.put("title", "");
                    appendChatMessage(chatJSON);
                }
                catch (Exception e)
                {
                    e.getMessage();
                }
            }
    }

    public void setChatTitle(String title)
    {
        // Titles that are numeric are ignored and the old title stays.
        if (!Validator.isNumeric(title))
            chatTitleView.setText(title);
    }

    /**
     * Right-line version of playCenterCard: the tile must fit openEndA. Only the animated path
     * lets processTurn run afterwards.
     */
    public boolean playRightCard(int index, Point pips,
                                    boolean animation)
    {
        if (index == currentPlayer && pips != null)
        {
            for (Card card : players[currentPlayer].getTiles())
                if (card.getFirstPips() == pips.x
                        && card.getSecondPips() == pips.y
                        && isOnEndA(card))
                {
                    if (animation)
                    {
                        startRightAnimation(card);
                        return true;
                    }
                    return playOnRightEnd(card);
                }
        }
        return false;
    }

    public int getCurrentPlayer()
    {
        return currentPlayer;
    }

    /**
     * Returns a new snapshot of the seat's data, or null for an index outside the table.
     */
    public RoomInfo getPlayerInfo(int index)
    {
        RoomInfo info = null;
        if (index > -1 && index < playerCount)
        {
            PlayerSeat player = players[index];
            info = new RoomInfo();
            info.playerId = player.getPlayerId();
            info.displayName = player.getDisplayName();
            info.avatarUrl = player.getAvatarUrl();
            info.level = player.getLevel();
            info.exp = player.getExp();
            info.coins = player.getCoins();
        }
        return info;
    }

    /**
     * Pays the whole pot to currentPlayer, which endRound or finishRound set to the winner.
     * Example: four seats with an ante of 100 pays 400. The coins animate to the winner, and then
     * every other seat left with less than one ante is cleared. Finally onRoundSettled reports the
     * seat snapshots and the cleared seat indexes as strings.
     */
    public void settleRound(final int totalScore,
                            final int secondIndex)
    {
        final RoomInfo userInfos[] = new RoomInfo[playerCount];
        for (int i = 0; i < playerCount; i++)
        {
            PlayerSeat seat = players[i];
            userInfos[i] = new RoomInfo();
            userInfos[i].playerId = seat.getPlayerId();
            userInfos[i].displayName = seat.getDisplayName();
            userInfos[i].avatarUrl = seat.getAvatarUrl();
            userInfos[i].level = seat.getLevel();
            userInfos[i].exp = seat.getExp();
            players[i].setLayoutAlpha(1.0f);
            playerLayouts[i].setAlpha(1.0f);
            if (i == currentPlayer)
            {
                // The winner takes the whole pot
                userInfos[i].coins = seat.getCoins() + playerCount * gameConfig.getCoin();
                players[i].setProgressEnabled(true);
                players[i].setCoins(players[i].getCoins() + playerCount * gameConfig.getCoin());
            }
            else
            {
                userInfos[i].coins = seat.getCoins();
                players[i].setProgressEnabled(false);
                players[i].resetMessageViews();
            }
        }
        // The pot shows 0 while the coins fly to the winner.
        coinCountView.setText("0");
        animateCoinCollect(currentPlayer, new OnDoneListener()
        {
            @Override
            public void onDone()
            {
                ArrayList<String> removedSeats = new ArrayList<String>();
                for (int i = 0; i < playerCount; i++)
                {
                    // The winner is never removed, even with fewer coins than the ante.
                    if (i != currentPlayer && players[i].getCoins() < gameConfig.getCoin())
                    {
                        removedSeats.add(String.valueOf(i));
                        postPlayerMessage(i, getResources()
                                .getString(R.string.game_player_out));
                        players[i].setPlayerId(null);
                        players[i].setAvatarUrl(null);
                        players[i].setLevel(0);
                        players[i].setExp(0);
                        players[i].setCoins(0);
                        players[i].displayPlayer(getResources()
                                .getString(R.string.game_player_out));
                    }
                    else
                        players[i].displayPlayer(null);
                }
                if (gameEventListener != null)
                    gameEventListener.onRoundSettled(currentPlayer, secondIndex, round - 1,
                            forcedValue, totalScore, userInfos, removedSeats);
            }
        });
    }

    /**
     * Left-line version of playCenterCard: the tile must fit openEndB. The animated path returns
     * true, and the direct path returns playOnLeftEnd's result.
     */
    public boolean playLeftCard(int index, Point pips,
                                         boolean animation)
    {
        if (index == currentPlayer && pips != null)
        {
            for (Card card : players[currentPlayer].getTiles())
                if (card.getFirstPips() == pips.x
                        && card.getSecondPips() == pips.y
                        && isOnEndB(card))
                {
                    if (animation)
                        startLeftAnimation(card);
                    else
                        return playOnLeftEnd(card);
                    return true;
                }
        }
        return false;
    }

    /**
     * Clears the first seat whose id matches. The leave message is posted before clearing, so the
     * chat entry still carries the seat's name and avatar. An empty id or an id that is not seated
     * returns false.
     */
    public boolean removePlayer(String playerId)
    {
        if (!Validator.isEmpty(playerId))
        {
            for (int i = 0; i < playerCount; i++)
                if (playerId.equals(players[i].getPlayerId()))
                {
                    postPlayerMessage(i, getResources().getString(
                            R.string.game_player_out));
                    players[i].setPlayerId(null);
                    players[i].setDisplayName(null);
                    players[i].setAvatarUrl(null);
                    players[i].setLevel(0);
                    players[i].setExp(0);
                    players[i].setCoins(0);
                    players[i].refresh();
                    return true;
                }
            return false;
        }
        return false;
    }

    public String getRulesJson()
    {
        return gameRules.toJson();
    }

    public void clearPlayerMessage(int index)
    {
        if (index > -1 && index < playerCount)
            players[index].clearMessage();
    }

    // Ends a round won by emptying a hand; the player at leaveIndex is removed afterwards
    public void finishRound(int winnerIndex, int leaveIndex)
    {
        // The hand scoring is the same as in endRound. The winnerIndex argument is then replaced
        // by the result of the same lowest-score chain that rule 9 uses there.
        int[] scores = new int[playerCount];
        int[] doubleTotals = new int[playerCount];
        int lowestDoubleTotal = 99999;
        int lowestScore = 99999;
        int totalScore = 0;
        for (int i = 0; i < playerCount; i++)
        {
            doubleTotals[i] = 0;
            int score = 0;
            for (Card tile : players[i].getTiles())
            {
                if (tile.getDoublePips() == -1)
                    score += tile.getTotalPips();
                else if (tile.getDoublePips() == 0)
                {
                    int count = 0;
                    for (Card played : playedCards)
                        if (played.getFirstPips() == 0)
                            count++;
                        else if (played.getSecondPips() == 0)
                            count++;
                    boolean dead0 = count == 6;
                    if (dead0)
                    {
                        score += gameRules.getValueGaple0Dead();
                        doubleTotals[i] += gameRules.getValueGaple0Dead();
                    }
                }
                else if (tile.getDoublePips() == 6)
                {
                    int count = 0;
                    for (Card played : playedCards)
                        if (played.getFirstPips() == 6)
                            count++;
                        else if (played.getSecondPips() == 6)
                            count++;
                    boolean dead6 = count == 6;
                    if (dead6)
                    {
                        score += gameRules.getValueGaple6Dead();
                        doubleTotals[i] += gameRules.getValueGaple6Dead();
                    }
                    else
                    {
                        score += tile.getTotalPips();
                        doubleTotals[i] += tile.getTotalPips();
                    }
                }
                else
                {
                    score += tile.getTotalPips();
                    doubleTotals[i] += tile.getTotalPips();
                }
            }
            if (score < lowestScore)
                lowestScore = score;
            if (doubleTotals[i] <= lowestDoubleTotal)
                lowestDoubleTotal = doubleTotals[i];
            scores[i] = score;
            totalScore += score;
        }
        ArrayList<PlayerSeat> lowestScoreList = new ArrayList<PlayerSeat>();
        for (int i = 0; i < playerCount; i++)
            if (scores[i] == lowestScore)
                lowestScoreList.add(players[i]);
        if (lowestScoreList.size() == 1)
        {
            for (int i = 0; i < playerCount; i++)
                if (players[i].equals(lowestScoreList.get(0)))
                {
                    winnerIndex = i;
                    break;
                }
        }
        else
        {
            int fewest = 99999;
            for (PlayerSeat seat : lowestScoreList)
                if (seat.getTiles().size() <= fewest)
                    fewest = seat.getTiles().size();
            ArrayList<PlayerSeat> fewestList = new ArrayList<PlayerSeat>();
            for (PlayerSeat seat : lowestScoreList)
                if (seat.getTiles().size() == fewest)
                    fewestList.add(seat);
            if (fewestList.size() == 1)
            {
                for (int i = 0; i < playerCount; i++)
                    if (players[i].equals(fewestList.get(0)))
                    {
                        winnerIndex = i;
                        break;
                    }
            }
            else
            {
                int fewestDoubles = 99999;
                for (PlayerSeat seat : fewestList)
                {
                    int count = 0;
                    for (Card tile : seat.getTiles())
                        if (tile.getDoublePips() != -1)
                            count++;
                    if (count <= fewestDoubles)
                        fewestDoubles = count;
                }
                ArrayList<PlayerSeat> doublesList = new ArrayList<PlayerSeat>();
                for (PlayerSeat seat : fewestList)
                {
                    int count = 0;
                    for (Card tile : seat.getTiles())
                        if (tile.getDoublePips() != -1)
                            count++;
                    if (count == fewestDoubles)
                        doublesList.add(seat);
                }
                if (doublesList.size() == 1)
                {
                    for (int i = 0; i < playerCount; i++)
                        if (players[i].equals(doublesList.get(0)))
                        {
                            winnerIndex = i;
                            break;
                        }
                }
                else
                {
                    ArrayList<PlayerSeat> doubleTotalList = new ArrayList<PlayerSeat>();
                    lowestDoubleTotal = 99999;
                    for (int i = 0; i < playerCount; i++)
                        if (doublesList.contains(players[i]) && doubleTotals[i] <= lowestDoubleTotal)
                            lowestDoubleTotal = doubleTotals[i];
                    for (int i = 0; i < playerCount; i++)
                        if (doublesList.contains(players[i]) && doubleTotals[i] == lowestDoubleTotal)
                            doubleTotalList.add(players[i]);
                    if (doubleTotalList.size() == 1)
                    {
                        for (int i = 0; i < playerCount; i++)
                            if (players[i].equals(doubleTotalList.get(0)))
                            {
                                winnerIndex = i;
                                break;
                            }
                    }
                    else
                    {
                        int randomIndex = new Random().nextInt(doubleTotalList.size());
                        for (int i = 0; i < playerCount; i++)
                            if (players[i].equals(doubleTotalList.get(randomIndex)))
                                winnerIndex = i;
                    }
                }
            }
        }
        currentPlayer = winnerIndex;
        round++;
        int secondIndex = -1;
        int secondScore = 9999;
        for (int i = 0; i < playerCount; i++)
        {
            // Every seat is drawn at full opacity, since this path has no two-seat comparison.
            players[i].setLayoutAlpha(1.0f);
            playerLayouts[i].setAlpha(1.0f);
            players[i].clearMessage();
            postRoundResult(i, players[i].showResult(scores[i]), i == 0
                    ? getResources().getString(R.string.game_chat_title_end_game_round)
                    .replace("[NUMBER]", String.valueOf(round - 1)) : "");
            if (i != winnerIndex)
                if (scores[i] < secondScore)
                {
                    secondScore = scores[i];
                    secondIndex = i;
                }
                else if (scores[i] == secondScore
                        && secondIndex != -1
                        && secondIndex != i)
                {
                    int secondCount = players[secondIndex].getTiles().size();
                    int thisCount = players[i].getTiles().size();
                    if (secondCount > thisCount)
                    {
                        secondScore = scores[i];
                        secondIndex = i;
                    }
                    else if (secondCount == thisCount)
                    {
                        boolean secondHasDouble = players[secondIndex].hasDouble(-1);
                        boolean thisHasDouble = players[i].hasDouble(-1);
                        if (secondHasDouble && !thisHasDouble)
                        {
                            secondScore = scores[i];
                            secondIndex = i;
                        }
                        else if (secondHasDouble)
                        {
                            secondScore = scores[i];
                            int secondHigh = 0;
                            for (Card tile : players[secondIndex].getTiles())
                                secondHigh = tile.getTotalPips() > secondHigh ? tile
                                        .getTotalPips() : secondHigh;
                            int thisHigh = 0;
                            for (Card tile : players[i].getTiles())
                                thisHigh = tile.getTotalPips() > thisHigh ? tile
                                        .getTotalPips() : thisHigh;
                            if (secondHigh > thisHigh)
                            {
                                secondScore = scores[i];
                                secondIndex = i;
                            }
                        }
                        else if (!thisHasDouble)
                        {
                            int secondHigh = 0;
                            for (Card tile : players[secondIndex].getTiles())
                                secondHigh = tile.getDoublePips() > secondHigh ? tile
                                        .getDoublePips() : secondHigh;
                            int thisHigh = 0;
                            for (Card tile : players[i].getTiles())
                                thisHigh = tile.getDoublePips() > thisHigh ? tile
                                        .getDoublePips() : thisHigh;
                            if (secondHigh > thisHigh)
                            {
                                secondScore = scores[i];
                                secondIndex = i;
                            }
                        }
                    }
                }
        }
        // The leaving seat is cleared only after the results are posted, so its result entry still
        // shows its name.
        removePlayer(players[leaveIndex].getPlayerId());
        if (gameEventListener != null)
            gameEventListener.onRoundEnd(totalScore, leaveIndex, secondIndex);
    }

    public void setDialogYesText(String text)
    {
        dialogYesButton.setText(text);
    }

    public String getConfigJson()
    {
        return gameConfig.toJson();
    }

    public void hidePlayerProgress(int index)
    {
        if (index > -1 && index < getPlayerCount())
            players[index].hideProgress();
    }

    public int getMinCoins()
    {
        return gameConfig.getCoin();
    }

    /**
     * Values above 999 use US grouping. Example: 12500 gives "12,500", while 999 stays "999".
     */
    public String formatCoins(int coins)
    {
        return coins > 999 ? NumberFormat.getNumberInstance(Locale.US).format(coins) : String.valueOf(coins);
    }

    public int getPlayerCount()
    {
        return playerCount;
    }

    /**
     * Picks and starts a move for the seat whose turn it is. The candidates are the tiles that may
     * open the round or that fit either end. With no candidates nothing happens, and a single
     * candidate is played directly. Otherwise the level picks a strategy, and the listener hears
     * of the move after the flight has started, whose end calls processTurn.
     */
    public void playComputerMove(int level)
    {
        ArrayList<Card> candidates;
        Card card;
        int nextIndex;
        PlayerSeat nextPlayer;
        Card computerCard;
        // Does nothing unless play has been started by startPlay.
        if (playStarted)
        {
            PlayerSeat player = players[currentPlayer];
            candidates = new ArrayList<Card>();
            for (Card tile : player.getTiles())
                if (isCenterPlayable(tile))
                    candidates.add(tile);
                else if (isOnEndA(tile))
                    candidates.add(tile);
                else if (isOnEndB(tile))
                    candidates.add(tile);
            if (candidates.size() == 1)
            {
                card = candidates.get(0);
                if (isCenterPlayable(card))
                {
                    startCenterAnimation(card);
                    if (moveListener != null)
                    {
                        Point pips = new Point();
                        pips.x = card.getFirstPips();
                        pips.y = card.getSecondPips();
                        moveListener.onCardPlacedCenter(currentPlayer, pips);
                    }
                }
                else if (isOnEndA(card))
                {
                    startRightAnimation(card);
                    if (moveListener != null)
                    {
                        Point pips = new Point();
                        pips.x = card.getFirstPips();
                        pips.y = card.getSecondPips();
                        moveListener.onCardPlacedRight(currentPlayer, pips);
                    }
                }
                else if (isOnEndB(card))
                {
                    startLeftAnimation(card);
                    if (moveListener != null)
                    {
                        Point pips = new Point();
                        pips.x = card.getFirstPips();
                        pips.y = card.getSecondPips();
                        moveListener.onCardPlacedLeft(currentPlayer, pips);
                    }
                }
            }
            else if (!candidates.isEmpty())
            {
                // The opponent examined is the next seat in play order, using the same step as
                // processTurn.
                nextIndex = currentPlayer;
                if (clockwise)
                {
                    nextIndex++;
                    if (nextIndex >= playerCount)
                        nextIndex = 0;
                }
                else
                {
                    nextIndex--;
                    if (nextIndex < 0)
                        nextIndex = playerCount - 1;
                }
                nextPlayer = players[nextIndex];
                computerCard = null;
                // Level 2 plays the highest tile. Level 3 tries blocking, then highest. Level 4
                // tries five, then blocking, then highest. Levels 5 and 6 try five, safe,
                // blocking, then highest. Any other level leaves the choice to chance.
                switch (level)
                {
                    case 2:
                        computerCard = findHighestCard(candidates);
                        break;
                    case 3:
                        computerCard = findBlockingCard(nextPlayer, candidates);
                        if (computerCard == null)
                            computerCard = findHighestCard(candidates);
                        break;
                    case 4:
                        computerCard = findFiveCard(candidates);
                        if (computerCard == null)
                            computerCard = findBlockingCard(nextPlayer, candidates);
                        if (computerCard == null)
                            computerCard = findHighestCard(candidates);
                        break;
                    case 5:
                        computerCard = findFiveCard(candidates);
                        if (computerCard == null)
                            computerCard = findSafeCard(nextPlayer, candidates);
                        if (computerCard == null)
                            computerCard = findBlockingCard(nextPlayer, candidates);
                        if (computerCard == null)
                            computerCard = findHighestCard(candidates);
                        break;
                    case 6:
                        computerCard = findFiveCard(candidates);
                        if (computerCard == null)
                            computerCard = findSafeCard(nextPlayer, candidates);
                        if (computerCard == null)
                            computerCard = findBlockingCard(nextPlayer, candidates);
                        if (computerCard == null)
                            computerCard = findHighestCard(candidates);
                        break;
                    default:
                        break;
                }
                // With no strategy pick, a random candidate is taken by shuffling the list and
                // using its first entry.
                if (computerCard == null)
                {
                    Collections.shuffle(candidates,
                            new Random(System.nanoTime()));
                    computerCard = candidates.get(0);
                }
                // A tile that fits both ends always goes right, because the openEndA test comes
                // first.
                if (isCenterPlayable(computerCard))
                {
                    startCenterAnimation(computerCard);
                    if (moveListener != null)
                    {
                        Point pips = new Point();
                        pips.x = computerCard.getFirstPips();
                        pips.y = computerCard.getSecondPips();
                        moveListener.onCardPlacedCenter(currentPlayer, pips);
                    }
                }
                else if (isOnEndA(computerCard))
                {
                    startRightAnimation(computerCard);
                    if (moveListener != null)
                    {
                        Point pips = new Point();
                        pips.x = computerCard.getFirstPips();
                        pips.y = computerCard.getSecondPips();
                        moveListener.onCardPlacedRight(currentPlayer, pips);
                    }
                }
                else if (isOnEndB(computerCard))
                {
                    startLeftAnimation(computerCard);
                    if (moveListener != null)
                    {
                        Point pips = new Point();
                        pips.x = computerCard.getFirstPips();
                        pips.y = computerCard.getSecondPips();
                        moveListener.onCardPlacedLeft(currentPlayer, pips);
                    }
                }
            }
        }
    }

    public int getRound()
    {
        return round;
    }

    public boolean isClockwise()
    {
        return clockwise;
    }

    public int getOpenEndA()
    {
        return openEndA;
    }

    public int getOpenEndB()
    {
        return openEndB;
    }

    public int randomColor()
    {
        // Random colour mixed with white to keep it light
        int red = Color.red(Color.WHITE);
        int green = Color.green(Color.WHITE);
        int blue = Color.blue(Color.WHITE);
        // Each channel is the average of 255 and a random 0 to 255, so it stays between 127 and
        // 255. Example: a random 100 gives 177.
        return Color.rgb((red + random.nextInt(256)) / 2, (green + random.nextInt(256)) / 2,
                (blue + random.nextInt(256)) / 2);
    }

    /**
     * Filled hand slots are shown unless they are INVISIBLE, which means being dragged or in
     * flight, and empty slots are hidden. It also hides the deal fly view, sets the pile picture
     * from the real pile size clamped to 0 to 28 (for example, 13 tiles left show DECK_IMG[13]),
     * and redraws every seat.
     */
    public void refreshTable()
    {
        for (CardView handCard : handCards)
            if (handCard.getCard() != null)
            {
                if (handCard.getVisibility() != View.INVISIBLE)
                    handCard.setVisibility(View.VISIBLE);
            }
            else
                handCard.setVisibility(View.GONE);
        findViewById(R.id.kartu_tumpukan).setVisibility(View.GONE);
        deckRemaining = deckCards.size();
        if (deckRemaining < 0)
            deckRemaining = 0;
        else if (deckRemaining >= DECK_IMG.length)
            deckRemaining = DECK_IMG.length - 1;
        ((ImageView) findViewById(R.id.kartu_deck)).setImageResource(DECK_IMG[deckRemaining]);
        for (PlayerSeat seat : players)
            seat.refresh();
    }

    /**
     * Above 50 entries, the oldest 25 are removed. All their keys are collected first, so removing
     * them cannot shift the positions still being read.
     */
    public void trimChatLog()
    {
        if (chatAdapter.getCount() > 50)
        {
            ArrayList<String> keys = new ArrayList<String>();
            for (int i = 0; i < 25; i++)
                keys.add(chatAdapter.getKey(i));
            for (String key : keys)
                chatAdapter.remove(key);
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Safe to call at any time: it does nothing when the dialog is not showing.
     */
    public void dismissGameDialog()
    {
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Back closes the chat drawer first, then the custom input, then asks before leaving once the
     * layout is ready. It does not open a second prompt while any dialog is showing, and before
     * the layout is ready it closes the game at once.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(chatDrawer))
            drawerLayout.closeDrawer(chatDrawer);
        else if (isChatInputVisible())
            closeChatInput();
        else if (layoutReady)
        {
            if (!dialog.isShowing())
                showConfirmDialog(getResources().getString(
                        R.string.game_popup_exit_message), getResources()
                        .getString(R.string.game_popup_exit_yes), getResources()
                        .getString(R.string.game_popup_exit_no), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismissGameDialog();
                        closeGame();
                    }
                }, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismissGameDialog();
                    }
                });
        }
        else
            closeGame();
    }

    /**
     * Builds the table: it applies the stored locale, loads the rules and timings from the extras,
     * chooses a layout by screen aspect ratio, creates the 28 tiles, wires each seat's views and
     * every drag target, and then starts a thread that waits for layout before scaling and
     * revealing the table. Without extras the activity finishes at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LayoutInflater layoutInflater;
        View toastLayout;
        Bundle bundle;
        Display display;
        float screenRatio;
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bundle = getIntent().getExtras();
        if (bundle == null)
        {
            finish();
            return;
        }
        // The stored locale is applied to the base resources before any layout is inflated, so
        // every string loaded after this uses it.
        Locale locale = new Locale(LocaleStore.getLocaleCode(getBaseContext()));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        layoutInflater = getLayoutInflater();
        // A custom toast layout, reused by showToast, is centred on screen and shown for the short
        // duration.
        toastLayout = layoutInflater.inflate(R.layout.layout_toast, null);
        toastText = (TextView) toastLayout.findViewById(R.id.toast_text);
        toast = new Toast(getBaseContext());
        toast.setView(toastLayout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        gameRules = new RuleSettings();
        gameConfig = new TimingSettings();
        if (!gameRules.loadJson(bundle.getString("game_rules")))
            finish();
        if (!gameConfig.loadJson(bundle.getString("game_config")))
            finish();
        // The remaining extras are read without checks: missing values give 0, and a player count
        // outside 2 to 4 is clamped below.
        dialogScale = bundle.getFloat("scale_dialog");
        imageLoader = new ImageLoader(this, R.string.cache_folder);
        playerCount = bundle.getInt("total_player");
        currentPlayer = 0;
        round = 1;
        forcedValue = -1;
        clockwise = true;
        // Player counts below 2 become 2 and above 4 become 4. Only 2, 3 and 4 have seat layouts.
        if (playerCount < 2)
            playerCount = 2;
        else if (playerCount > 4)
            playerCount = 4;
        // Sides are sorted by length, so the aspect ratio does not depend on orientation.
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display.getWidth() < display.getHeight())
        {
            screenLong = display.getHeight();
            screenShort = display.getWidth();
        }
        else
        {
            screenLong = display.getWidth();
            screenShort = display.getHeight();
        }
        screenRatio = screenLong / screenShort;
        // Example: 1280 by 800 gives 1.6, which selects the 16:10 layout, and 1024 by 768 gives
        // 1.33, which falls through to 4:3.
        if (screenRatio >= 1.7777778F)
            setContentView(R.layout.game_screen_16_9);
        else if (screenRatio >= 1.6666666F)
            setContentView(R.layout.game_screen_5_3);
        else if (screenRatio >= 1.6F)
            setContentView(R.layout.game_screen_16_10);
        else if (screenRatio >= 1.5F)
            setContentView(R.layout.game_screen_3_2);
        else
            setContentView(R.layout.game_screen_4_3);
        // Every pair from 0-0 to 6-6 with the first value no greater than the second, which is the
        // order findCard expects in Points.
        allCards.add(new Card(this, 0, 0, R.drawable.card_0_0));
        allCards.add(new Card(this, 0, 1, R.drawable.card_0_1));
        allCards.add(new Card(this, 0, 2, R.drawable.card_0_2));
        allCards.add(new Card(this, 0, 3, R.drawable.card_0_3));
        allCards.add(new Card(this, 0, 4, R.drawable.card_0_4));
        allCards.add(new Card(this, 0, 5, R.drawable.card_0_5));
        allCards.add(new Card(this, 0, 6, R.drawable.card_0_6));
        allCards.add(new Card(this, 1, 1, R.drawable.card_1_1));
        allCards.add(new Card(this, 1, 2, R.drawable.card_1_2));
        allCards.add(new Card(this, 1, 3, R.drawable.card_1_3));
        allCards.add(new Card(this, 1, 4, R.drawable.card_1_4));
        allCards.add(new Card(this, 1, 5, R.drawable.card_1_5));
        allCards.add(new Card(this, 1, 6, R.drawable.card_1_6));
        allCards.add(new Card(this, 2, 2, R.drawable.card_2_2));
        allCards.add(new Card(this, 2, 3, R.drawable.card_2_3));
        allCards.add(new Card(this, 2, 4, R.drawable.card_2_4));
        allCards.add(new Card(this, 2, 5, R.drawable.card_2_5));
        allCards.add(new Card(this, 2, 6, R.drawable.card_2_6));
        allCards.add(new Card(this, 3, 3, R.drawable.card_3_3));
        allCards.add(new Card(this, 3, 4, R.drawable.card_3_4));
        allCards.add(new Card(this, 3, 5, R.drawable.card_3_5));
        allCards.add(new Card(this, 3, 6, R.drawable.card_3_6));
        allCards.add(new Card(this, 4, 4, R.drawable.card_4_4));
        allCards.add(new Card(this, 4, 5, R.drawable.card_4_5));
        allCards.add(new Card(this, 4, 6, R.drawable.card_4_6));
        allCards.add(new Card(this, 5, 5, R.drawable.card_5_5));
        allCards.add(new Card(this, 5, 6, R.drawable.card_5_6));
        allCards.add(new Card(this, 6, 6, R.drawable.card_6_6));
        gameLayout = findViewById(R.id.layout);
        menuLayout = findViewById(R.id.layout_menu);
        // Both layers stay hidden until they have been scaled, and are then faded in.
        gameLayout.setVisibility(View.INVISIBLE);
        menuLayout.setVisibility(View.INVISIBLE);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        chatDrawer = (LinearLayout) findViewById(R.id.navigation_left);
        findViewById(R.id.button_left).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                drawerLayout.openDrawer(chatDrawer);
            }
        });
        findViewById(R.id.button_left2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                drawerLayout.openDrawer(chatDrawer);
            }
        });
        final LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.game_chat, chatDrawer, false);
        chatDrawer.addView(view, view.getLayoutParams());
        chatListView = (ListView) findViewById(R.id.list_view_chat_log);
        // Binds the JSON chat entries made by appendChatMessage. Entries with "me" true go on the
        // right without a name, and others go on the left with a coloured name. Result entries
        // show the score text and the tile images. An image_res of -1 means the avatar comes from
        // image_url, or the default picture when there is no URL. A JSON error leaves the row
        // partly bound.
        chatAdapter = new KeyedAdapter(li, R.layout.game_chat_list, new KeyedAdapter.ViewBinder()
        {
            // Shows the default profile picture while an avatar loads and when loading fails.
            private ImageLoader.LoadCallback imageCallback = new ImageLoader.LoadCallback()
            {
                @Override
                public void onLoading(View v)
                {
                    if (v != null)
                        ((ImageView) v).setImageResource(R.mipmap.user_profile);
                }

                @Override
                public void onLoaded(View v, Bitmap bitmap)
                {
                    if (v != null)
                        ((ImageView) v).setImageBitmap(bitmap);
                }

                @Override
                public void onFailed(View v)
                {
                    if (v != null)
                        ((ImageView) v).setImageResource(R.mipmap.user_profile);
                }
            };

            // 21 tile image slots, the same as the most tiles a hand can show.
            private final int[] leftContainerIds = new int[] {
                    R.id.cl1, R.id.cl2, R.id.cl3, R.id.cl4, R.id.cl5,
                    R.id.cl6, R.id.cl7, R.id.cl8, R.id.cl9, R.id.cl10,
                    R.id.cl11, R.id.cl12, R.id.cl13, R.id.cl14, R.id.cl15,
                    R.id.cl16, R.id.cl17, R.id.cl18, R.id.cl19, R.id.cl20,
                    R.id.cl21
            };

            private final int[] rightContainerIds = new int[] {
                    R.id.cr1, R.id.cr2, R.id.cr3, R.id.cr4, R.id.cr5,
                    R.id.cr6, R.id.cr7, R.id.cr8, R.id.cr9, R.id.cr10,
                    R.id.cr11, R.id.cr12, R.id.cr13, R.id.cr14, R.id.cr15,
                    R.id.cr16, R.id.cr17, R.id.cr18, R.id.cr19, R.id.cr20,
                    R.id.cr21
            };

            @Override
            public View bind(View v, String key, Object data, int position)
            {
                try
                {
                    JSONObject json = (JSONObject) data;
                    String title = json.getString("title");
                    if (Validator.isEmpty(title))
                        v.findViewById(R.id.chat_text_title).setVisibility(View.GONE);
                    else
                    {
                        TextView titleView = (TextView) v.findViewById(R.id.chat_text_title);
                        titleView.setText(title);
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (json.getBoolean("me"))
                    {
                        if (json.getBoolean("end_game"))
                        {
                            ((TextView) v.findViewById(
                                    R.id.chat_text_message_right_score)).setText(json
                                    .getString("message"));
                            // All containers are hidden first because rows are reused. Then one
                            // container per tile id is filled.
                            for (int containerId : rightContainerIds)
                                v.findViewById(containerId).setVisibility(View.GONE);
                            JSONArray resArray = json.getJSONArray("res_cards");
                            for (int i = 0; i < resArray.length(); i++)
                            {
                                ImageView iv = (ImageView) v.findViewById(rightContainerIds[i]);
                                iv.setImageResource(resArray.getInt(i));
                                iv.setVisibility(View.VISIBLE);
                            }
                            v.findViewById(R.id.chat_text_message_right).setVisibility(View.GONE);
                            v.findViewById(R.id.chat_layout_message_right_score).setVisibility(
                                    View.VISIBLE);
                        }
                        else
                        {
                            ((TextView) v.findViewById(R.id.chat_text_message_right)).setText(json
                                    .getString("message"));
                            v.findViewById(R.id.chat_text_message_right).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.chat_layout_message_right_score).setVisibility(
                                    View.GONE);
                        }
                        v.findViewById(R.id.chat_text_name_right).setVisibility(View.GONE);
                        v.findViewById(R.id.chat_layout_message_left).setVisibility(View.GONE);
                        v.findViewById(R.id.chat_layout_message_right).setVisibility(View.VISIBLE);
                        ImageView image = (ImageView) v.findViewById(R.id.chat_image_right);
                        int imageRes = json.getInt("image_res");
                        if (imageRes == -1)
                        {
                            String imageUrl = json.getString("image_url");
                            if (Validator.isEmpty(imageUrl))
                                image.setImageResource(R.mipmap.user_profile);
                            else
                                imageLoader.displayDefault(imageUrl, image, imageCallback);
                        }
                        else
                            image.setImageResource(imageRes);
                    }
                    else
                    {
                        if (json.getBoolean("end_game"))
                        {
                            ((TextView) v.findViewById(R.id.chat_text_message_left_score))
                                    .setText(json.getString("message"));
                            for (int containerId : leftContainerIds)
                                v.findViewById(containerId).setVisibility(View.GONE);
                            JSONArray resArray = json.getJSONArray("res_cards");
                            for (int i = 0; i < resArray.length(); i++)
                            {
                                ImageView iv = (ImageView) v.findViewById(leftContainerIds[i]);
                                iv.setImageResource(resArray.getInt(i));
                                iv.setVisibility(View.VISIBLE);
                            }
                            v.findViewById(R.id.chat_text_message_left).setVisibility(View.GONE);
                            v.findViewById(R.id.chat_layout_message_left_score).setVisibility(
                                    View.VISIBLE);
                        }
                        else
                        {
                            ((TextView) v.findViewById(R.id.chat_text_message_left)).setText(json
                                    .getString("message"));
                            v.findViewById(R.id.chat_text_message_left).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.chat_layout_message_left_score).setVisibility(
                                    View.GONE);
                        }
                        ((TextView) v.findViewById(R.id.chat_text_name_left)).setTextColor(json
                                .getInt("color"));
                        ((TextView) v.findViewById(R.id.chat_text_name_left)).setText(json
                                .getString("name"));
                        v.findViewById(R.id.chat_layout_message_left).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.chat_layout_message_right).setVisibility(View.GONE);
                        ImageView image = (ImageView) v.findViewById(R.id.chat_image_left);
                        int imageRes = json.getInt("image_res");
                        if (imageRes == -1)
                        {
                            String imageUrl = json.getString("image_url");
                            if (Validator.isEmpty(imageUrl))
                                image.setImageResource(R.mipmap.user_profile);
                            else
                                imageLoader.displayDefault(imageUrl, image, imageCallback);
                        }
                        else
                            image.setImageResource(imageRes);
                    }
                }
                catch (Exception e)
                {
                    e.getMessage();
                }
                return v;
            }
        });
        chatListView.setAdapter(chatAdapter);
        chatTitleView = (TextView) findViewById(R.id.header_chat_text_title);
        chatSubtitleView = (TextView) findViewById(R.id.header_chat_text_sub_title);
        chatSubtitleView.setText(getResources().getString(R.string.game_round) + " "
                + String.valueOf(round));
        coinCountView = (TextView) findViewById(R.id.text_game_coin);
        navSoundButton = (ImageView) findViewById(R.id.navigation_button_sound);
        tableSoundButton = (ImageView) findViewById(R.id.button_sound_on_table);
        // One seat object per player, created before the layout switch wires the seat views.
        players = new PlayerSeat[playerCount];
        for (int i = 0; i < playerCount; i++)
            players[i] = new PlayerSeat(this, i, imageLoader);
        playerLayouts = new LinearLayout[playerCount];
        playerCoinImages = new ImageView[playerCount];
        coinFlyImages = new ImageView[playerCount];
        coinImageView = (ImageView) findViewById(R.id.image_game_coin);
        deckImageView = (ImageView) findViewById(R.id.kartu_deck);
        deckCardFlyView = (ImageView) findViewById(R.id.kartu_tumpukan);
        verticalCardFlyView = (ImageView) findViewById(R.id.kartu_tumpukan_vertical);
        horizontalCardFlyView = (ImageView) findViewById(R.id.kartu_tumpukan_horizontal);
        // Maps seat indexes to profile views: two seats use profiles 1 and 3, three seats use 1, 2
        // and 4, and four seats use all of them. Coin fly images for used seats are made INVISIBLE
        // rather than GONE so they keep a laid-out position that the coin animations read. The
        // table view is also positioned differently for each count.
        switch (playerCount)
        {
            case 2:
            {
                playerLayouts[0] = (LinearLayout) findViewById(R.id.layout_profile_1);
                playerLayouts[1] = (LinearLayout) findViewById(R.id.layout_profile_3);
                playerCoinImages[0] = (ImageView) findViewById(R.id.profile_1_image_coin);
                playerCoinImages[1] = (ImageView) findViewById(R.id.profile_3_image_coin);
                coinFlyImages[0] = (ImageView) findViewById(R.id.image_game_coin_fly_1);
                coinFlyImages[1] = (ImageView) findViewById(R.id.image_game_coin_fly_2);
                opponentCardViewA = (ImageView) findViewById(R.id.profile_3_image_card);
                findViewById(R.id.layout_profile_2).setVisibility(View.GONE);
                findViewById(R.id.layout_profile_4).setVisibility(View.GONE);
                findViewById(R.id.layout_message_player_2).setVisibility(View.GONE);
                findViewById(R.id.layout_message_player_4).setVisibility(View.GONE);
                findViewById(R.id.image_game_coin_fly_1).setVisibility(View.INVISIBLE);
                findViewById(R.id.image_game_coin_fly_2).setVisibility(View.INVISIBLE);
                findViewById(R.id.image_game_coin_fly_3).setVisibility(View.GONE);
                findViewById(R.id.image_game_coin_fly_4).setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.kartu_table).getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                findViewById(R.id.kartu_table).setLayoutParams(lp);
                findViewById(R.id.kartu_table_center)
                        .setBackgroundResource(
                                R.drawable.game_table_deck_background);
                break;
            }
            case 3:
            {
                playerLayouts[0] = (LinearLayout) findViewById(R.id.layout_profile_1);
                playerLayouts[1] = (LinearLayout) findViewById(R.id.layout_profile_2);
                playerLayouts[2] = (LinearLayout) findViewById(R.id.layout_profile_4);
                playerCoinImages[0] = (ImageView) findViewById(R.id.profile_1_image_coin);
                playerCoinImages[1] = (ImageView) findViewById(R.id.profile_2_image_coin);
                playerCoinImages[2] = (ImageView) findViewById(R.id.profile_4_image_coin);
                coinFlyImages[0] = (ImageView) findViewById(R.id.image_game_coin_fly_1);
                coinFlyImages[1] = (ImageView) findViewById(R.id.image_game_coin_fly_2);
                coinFlyImages[2] = (ImageView) findViewById(R.id.image_game_coin_fly_3);
                opponentCardViewA = (ImageView) findViewById(R.id.profile_2_image_card);
                opponentCardViewB = (ImageView) findViewById(R.id.profile_4_image_card);
                findViewById(R.id.layout_profile_3).setVisibility(View.GONE);
                findViewById(R.id.layout_message_player_3).setVisibility(View.GONE);
                findViewById(R.id.image_game_coin_fly_1).setVisibility(View.INVISIBLE);
                findViewById(R.id.image_game_coin_fly_2).setVisibility(View.INVISIBLE);
                findViewById(R.id.image_game_coin_fly_3).setVisibility(View.INVISIBLE);
                findViewById(R.id.image_game_coin_fly_4).setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.kartu_table).getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                findViewById(R.id.kartu_table).setLayoutParams(lp);
                findViewById(R.id.kartu_table_center)
                        .setBackgroundResource(
                                R.drawable.game_table_deck_background);
                break;
            }
            case 4:
            {
                playerLayouts[0] = (LinearLayout) findViewById(R.id.layout_profile_1);
                playerLayouts[1] = (LinearLayout) findViewById(R.id.layout_profile_2);
                playerLayouts[2] = (LinearLayout) findViewById(R.id.layout_profile_3);
                playerLayouts[3] = (LinearLayout) findViewById(R.id.layout_profile_4);
                playerCoinImages[0] = (ImageView) findViewById(R.id.profile_1_image_coin);
                playerCoinImages[1] = (ImageView) findViewById(R.id.profile_2_image_coin);
                playerCoinImages[2] = (ImageView) findViewById(R.id.profile_3_image_coin);
                playerCoinImages[3] = (ImageView) findViewById(R.id.profile_4_image_coin);
                coinFlyImages[0] = (ImageView) findViewById(R.id.image_game_coin_fly_1);
                coinFlyImages[1] = (ImageView) findViewById(R.id.image_game_coin_fly_2);
                coinFlyImages[2] = (ImageView) findViewById(R.id.image_game_coin_fly_3);
                coinFlyImages[3] = (ImageView) findViewById(R.id.image_game_coin_fly_4);
                opponentCardViewA = (ImageView) findViewById(R.id.profile_2_image_card);
                opponentCardViewB = (ImageView) findViewById(R.id.profile_3_image_card);
                opponentCardViewC = (ImageView) findViewById(R.id.profile_4_image_card);
                findViewById(R.id.image_game_coin_fly_1).setVisibility(View.INVISIBLE);
                findViewById(R.id.image_game_coin_fly_2).setVisibility(View.INVISIBLE);
                findViewById(R.id.image_game_coin_fly_3).setVisibility(View.INVISIBLE);
                findViewById(R.id.image_game_coin_fly_4).setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.kartu_table)
                        .getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                findViewById(R.id.kartu_table).setLayoutParams(lp);
                findViewById(R.id.kartu_table).setBackgroundResource(
                        android.R.color.transparent);
                findViewById(R.id.kartu_table_center).setBackgroundDrawable(null);
                break;
            }
            default:
                break;
        }
        // Seat 0's 21 hand slots, in the order deals fill them.
        int[] handIds = new int[] {
                R.id.card_on_deck_1,
                R.id.card_on_deck_2,
                R.id.card_on_deck_3,
                R.id.card_on_deck_4,
                R.id.card_on_deck_5,
                R.id.card_on_deck_6,
                R.id.card_on_deck_7,
                R.id.card_on_deck_8,
                R.id.card_on_deck_9,
                R.id.card_on_deck_10,
                R.id.card_on_deck_11,
                R.id.card_on_deck_12,
                R.id.card_on_deck_13,
                R.id.card_on_deck_14,
                R.id.card_on_deck_15,
                R.id.card_on_deck_16,
                R.id.card_on_deck_17,
                R.id.card_on_deck_18,
                R.id.card_on_deck_19,
                R.id.card_on_deck_20,
                R.id.card_on_deck_21 };
        int[] rightTableIds = new int[] { R.id.card_kanan_1, R.id.card_kanan_2,
                R.id.card_kanan_3, R.id.card_kanan_4,
                R.id.card_kanan_5, R.id.card_kanan_6,
                R.id.card_kanan_7, R.id.card_kanan_8,
                R.id.card_kanan_9, R.id.card_kanan_10,
                R.id.card_kanan_11, R.id.card_kanan_12,
                R.id.card_kanan_13, R.id.card_kanan_14,
                R.id.card_kanan_15, R.id.card_kanan_16,
                R.id.card_kanan_17, R.id.card_kanan_18,
                R.id.card_kanan_19, R.id.card_kanan_20,
                R.id.card_kanan_21, R.id.card_kanan_22,
                R.id.card_kanan_23, R.id.card_kanan_24,
                R.id.card_kanan_25, R.id.card_kanan_26,
                R.id.card_kanan_27 };
        int[] leftTableIds = new int[] { R.id.card_kiri_1, R.id.card_kiri_2,
                R.id.card_kiri_3, R.id.card_kiri_4,
                R.id.card_kiri_5, R.id.card_kiri_6,
                R.id.card_kiri_7, R.id.card_kiri_8,
                R.id.card_kiri_9, R.id.card_kiri_10,
                R.id.card_kiri_11, R.id.card_kiri_12,
                R.id.card_kiri_13, R.id.card_kiri_14,
                R.id.card_kiri_15, R.id.card_kiri_16,
                R.id.card_kiri_17, R.id.card_kiri_18,
                R.id.card_kiri_19, R.id.card_kiri_20,
                R.id.card_kiri_21, R.id.card_kiri_22,
                R.id.card_kiri_23, R.id.card_kiri_24,
                R.id.card_kiri_25, R.id.card_kiri_26,
                R.id.card_kiri_27 };
        // Pressing a visible hand slot starts a system drag that carries the slot itself as local
        // state, and hides the slot. Lifting the finger shows every hidden slot again. Returning
        // false leaves the touch to any other handling.
        View.OnTouchListener dragStartListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent e)
            {
                if (e.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (v.getVisibility() == View.VISIBLE)
                    {
                        v.startDrag(ClipData.newPlainText("", ""),
                                new View.DragShadowBuilder(v), v, 0);
                        v.setVisibility(View.INVISIBLE);
                    }
                }
                else if (e.getAction() == MotionEvent.ACTION_UP)
                {
                    for (CardView cardView : handCards)
                        if (cardView.getVisibility() == View.INVISIBLE)
                            cardView.setVisibility(View.VISIBLE);
                }
                return false;
            }
        };
        // A drop onto another hand slot swaps the two tiles. A drop onto anything else that uses
        // this listener counts as a tap. Returning true keeps drag events coming.
        View.OnDragListener handDragListener = new View.OnDragListener()
        {
            @Override
            public boolean onDrag(View v, DragEvent event)
            {
                if (event.getAction() == DragEvent.ACTION_DROP)
                {
                    View sv = (View) event.getLocalState();
                    sv.setVisibility(View.VISIBLE);
                    if (sv instanceof CardView)
                    {
                        CardView sourceView = (CardView) sv;
                        if (v instanceof CardView)
                            swapCards(sourceView, (CardView) v);
                        else
                            handleCardTap(sourceView);
                    }
                }
                return true;
            }
        };
        for (int handId : handIds)
        {
            CardView handCard = (CardView) findViewById(handId);
            handCards.add(handCard);
            handCard.setOnTouchListener(dragStartListener);
            handCard.setOnDragListener(handDragListener);
        }
        // The table centre area accepts only seat 0's tiles. Before any tile is played a drop is
        // checked as an opening move, and otherwise it counts as a tap.
        findViewById(R.id.layout_table_center).setOnDragListener(new View.OnDragListener()
        {
            @Override
            public boolean onDrag(View v, DragEvent event)
            {
                if (event.getAction() == DragEvent.ACTION_DROP)
                {
                    View sv = (View) event.getLocalState();
                    if (sv != null)
                    {
                        sv.setVisibility(View.VISIBLE);
                        if (sv instanceof CardView)
                        {
                            CardView sourceView = (CardView) sv;
                            if (handCards.indexOf(sourceView) != -1 && sourceView.getCard() != null)
                            {
                                if (cardActionListener != null)
                                {
                                    if (playedCards.size() == 0)
                                        handleCardDrop(sourceView);
                                    else
                                        handleCardTap(sourceView);
                                }
                                else
                                    handleCardTap(sourceView);
                            }
                        }
                    }
                }
                return true;
            }
        });
        centerCardView = (CardView) findViewById(R.id.card_awal);
        // The centre tile also accepts drops, choosing a side from the open ends. Example: A=4 and
        // B=2 with 4-1 goes right. A tile that matches both ends through different halves, such as
        // 4-2 here, meets none of the tests and counts as a tap.
        centerCardView.setOnDragListener(new View.OnDragListener()
        {
            @Override
            public boolean onDrag(View v, DragEvent event)
            {
                if (event.getAction() == DragEvent.ACTION_DROP)
                {
                    View sv = (View) event.getLocalState();
                    sv.setVisibility(View.VISIBLE);
                    if (sv instanceof CardView)
                    {
                        CardView sourceView = (CardView) sv;
                        Card card = sourceView.getCard();
                        if (handCards.indexOf(sourceView) != -1 && card != null)
                        {
                            if (cardActionListener != null)
                            {
                                if (playedCards.size() == 0)
                                    handleCardDrop(sourceView);
                                else if (openEndA == openEndB)
                                {
                                    if (card.getFirstPips() != openEndA
                                            && card.getSecondPips() != openEndA)
                                        handleCardTap(sourceView);
                                    else
                                    {
                                        // Both ends match: extend the shorter line
                                        int rightCount = 0;
                                        for (CardView tableCard : rightCards)
                                        {
                                            if (tableCard.getCard() == null)
                                                break;
                                            rightCount++;
                                        }
                                        int leftCount = 0;
                                        for (CardView tableCard : leftCards)
                                        {
                                            if (tableCard.getCard() == null)
                                                break;
                                            leftCount++;
                                        }
                                        if (rightCount > leftCount)
                                        {
                                            if (isOnEndB(card))
                                                notifyCardAddedLeft(card);
                                            else
                                                handleCardTap(sourceView);
                                        }
                                        else if (isOnEndA(card))
                                            notifyCardAddedRight(card);
                                        else
                                            handleCardTap(sourceView);
                                    }
                                }
                                else if (openEndA == card.getDoublePips())
                                {
                                    if (isOnEndA(card))
                                        notifyCardAddedRight(card);
                                    else
                                        handleCardTap(sourceView);
                                }
                                else if (openEndB == card.getDoublePips())
                                {
                                    if (isOnEndB(card))
                                        notifyCardAddedLeft(card);
                                    else
                                        handleCardTap(sourceView);
                                }
                                else if (openEndA == card.getFirstPips()
                                        && openEndB != card.getSecondPips())
                                {
                                    if (isOnEndA(card))
                                        notifyCardAddedRight(card);
                                    else
                                        handleCardTap(sourceView);
                                }
                                else if (openEndA == card.getSecondPips()
                                        && openEndB != card.getFirstPips())
                                {
                                    if (isOnEndA(card))
                                        notifyCardAddedRight(card);
                                    else
                                        handleCardTap(sourceView);
                                }
                                else if (openEndB == card.getFirstPips()
                                        && openEndA != card.getSecondPips())
                                {
                                    if (isOnEndB(card))
                                        notifyCardAddedLeft(card);
                                    else
                                        handleCardTap(sourceView);
                                }
                                else if (openEndB == card.getSecondPips()
                                        && openEndA != card.getFirstPips())
                                {
                                    if (isOnEndB(card))
                                        notifyCardAddedLeft(card);
                                    else
                                        handleCardTap(sourceView);
                                }
                                else
                                    handleCardTap(sourceView);
                            }
                            else
                                handleCardTap(sourceView);
                        }
                    }
                }
                return true;
            }
        });
        // Drops on the armed right-hand slots: before the first tile they are checked as an
        // opening move, later they are reported only if the tile fits openEndA, and anything else
        // counts as a tap.
        rightCardsDragListener = new View.OnDragListener()
        {
            @Override
            public boolean onDrag(View v, DragEvent event)
            {
                if (event.getAction() == DragEvent.ACTION_DROP)
                {
                    View sv = (View) event.getLocalState();
                    sv.setVisibility(View.VISIBLE);
                    if (sv instanceof CardView)
                    {
                        CardView sourceView = (CardView) sv;
                        Card card = sourceView.getCard();
                        if (handCards.indexOf(sourceView) != -1 && card != null)
                        {
                            if (cardActionListener != null)
                            {
                                if (playedCards.size() == 0)
                                    handleCardDrop(sourceView);
                                else if (isOnEndA(card))
                                    notifyCardAddedRight(card);
                                else
                                    handleCardTap(sourceView);
                            }
                            else
                                handleCardTap(sourceView);
                        }
                    }
                }
                return true;
            }
        };
        for (int tableId : rightTableIds)
            rightCards.add((CardView) findViewById(tableId));
        // Left-hand version of the right-hand drop listener, checked against openEndB.
        leftCardsDragListener = new View.OnDragListener()
        {
            @Override
            public boolean onDrag(View v, DragEvent event)
            {
                if (event.getAction() == DragEvent.ACTION_DROP)
                {
                    View sv = (View) event.getLocalState();
                    sv.setVisibility(View.VISIBLE);
                    if (sv instanceof CardView)
                    {
                        CardView sourceView = (CardView) sv;
                        Card card = sourceView.getCard();
                        if (handCards.indexOf(sourceView) != -1 && card != null)
                        {
                            if (cardActionListener != null)
                            {
                                if (playedCards.size() == 0)
                                    handleCardDrop(sourceView);
                                else if (isOnEndB(card))
                                    notifyCardAddedLeft(card);
                                else
                                    handleCardTap(sourceView);
                            }
                            else
                                handleCardTap(sourceView);
                        }
                    }
                }
                return true;
            }
        };
        for (int tableId : leftTableIds)
            leftCards.add((CardView) findViewById(tableId));
        // Catches drags that no target handled. A drop on the background, or a drag that ended
        // without a result, puts the tile back and counts as a tap. Every other drag event is
        // accepted so the drag keeps going.
        findViewById(R.id.main_screen).setOnDragListener(new View.OnDragListener()
        {
            @Override
            public boolean onDrag(View v, DragEvent event)
            {
                switch (event.getAction())
                {
                    case DragEvent.ACTION_DROP:
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        if (!event.getResult())
                            break;
                        return true;
                    default:
                        return true;
                }
                // Dropped outside any target: return the tile to the hand
                View sv = (View) event.getLocalState();
                sv.setVisibility(View.VISIBLE);
                if (sv instanceof CardView)
                    handleCardTap((CardView) sv);
                return true;
            }
        });
        // The shared dialog sits at the bottom of the screen without dimming the table, and back
        // cannot cancel it unless the tutorial allows it.
        layoutReady = false;
        dialog = new Dialog(this, R.style.ActivityDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.game_dialog);
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
        attributes.gravity = Gravity.BOTTOM;
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialogWindow.setAttributes(attributes);
        dialogText = (TextView) dialog.findViewById(R.id.dialog_text);
        dialogYesButton = (TextView) dialog.findViewById(R.id.dialog_button_yes);
        dialogNoButton = (TextView) dialog.findViewById(R.id.dialog_button_no);
        // Created on the UI thread, so the delayed reveal posted through it also runs there.
        final Handler handler = new Handler();
        // Polls every 50 ms until the table and the chat drawer have been measured, then applies
        // the scaling on the UI thread. The loop ends when the activity is destroyed or after the
        // scaling has been posted.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final long startTime = System.currentTimeMillis();
                // Wait until the layout is measured, then scale it to the screen
                do
                {
                    if (gameLayout.getWidth() > 0
                            && gameLayout.getHeight() > 0
                            && chatDrawer.getWidth() > 0)
                    {
                        // Uses the smaller of the width and height ratios so the whole table fits.
                        // Example: screen 1920 by 1080 and a layout of 960 by 600 give min(2.0,
                        // 1.8) = 1.8.
                        final float scale = Math.min(screenLong
                                / gameLayout.getWidth(), screenShort
                                / gameLayout.getHeight());
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ViewScaler.scale(toastText, scale);
                                ViewScaler.scale(gameLayout, scale);
                                ViewScaler.scale(menuLayout, scale);
                                ViewScaler.scale(dialog.findViewById(R.id.dialog_layout),
                                        dialogScale);
                                layoutReady = true;
                                // The keyboard and sounds are set up only now, after the layout
                                // has been scaled.
                                setupKeyboard();
                                loadSounds();
                                long timePassed = System.currentTimeMillis() - startTime;
                                // The table appears no sooner than 500 ms after polling began.
                                // Example: measuring took 120 ms, so the reveal waits another 380
                                // ms.
                                int delay = timePassed < 500L ? 500 - (int) timePassed : 0;
                                if (delay == 0)
                                {
                                    resetTable();
                                    gameLayout.setAnimation(AnimationUtils.loadAnimation(
                                            GameActivity.this, R.anim.fade_in));
                                    gameLayout.setVisibility(View.VISIBLE);
                                    menuLayout.setAnimation(AnimationUtils.loadAnimation(
                                            GameActivity.this, R.anim.fade_in));
                                    menuLayout.setVisibility(View.VISIBLE);
                                    showFirstTimeTutorial();
                                }
                                else
                                {
                                    handler.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            resetTable();
                                            gameLayout.setAnimation(AnimationUtils.loadAnimation(
                                                    GameActivity.this, R.anim.fade_in));
                                            gameLayout.setVisibility(View.VISIBLE);
                                            menuLayout.setAnimation(AnimationUtils.loadAnimation(
                                                    GameActivity.this, R.anim.fade_in));
                                            menuLayout.setVisibility(View.VISIBLE);
                                            showFirstTimeTutorial();
                                        }
                                    }, delay);
                                }
                            }
                        });
                        return;
                    }
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch (Exception ex)
                    {
                        ex.getMessage();
                    }
                }
                while (!destroyed);
            }
        }).start();
    }

    /**
     * Sets destroyed before tearing down so the polling thread stops, then releases the tiles,
     * which were created once for the whole activity.
     */
    @Override
    protected void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
        for (Card card : allCards)
            card.release();
    }

    /**
     * Starts a new game: round 1, no blocked value, clockwise, and then a normal new round.
     */
    public void resetGame()
    {
        round = 1;
        forcedValue = -1;
        clockwise = true;
        startNewRound();
    }

    /**
     * Clears the table and every seat, puts all 28 tiles back in the pile, and takes one ante from
     * each seat. The flags are reset so that only startDeal or setDeck may follow. The antes fly
     * to the pot, and onRoundStart fires when they land.
     */
    public void startNewRound()
    {
        openEndA = -1;
        openEndB = -1;
        playedCards.clear();
        deckCards.clear();
        centerCardView.showCard(null, false);
        for (CardView handCard : handCards)
        {
            handCard.showCard(null, false);
            handCard.setVisibility(View.GONE);
        }
        for (CardView rightCard : rightCards)
            rightCard.showCard(null, false);
        for (CardView leftCard : leftCards)
            leftCard.showCard(null, false);
        for (Card card : allCards)
            deckCards.add(card);
        for (PlayerSeat seat : players)
        {
            seat.setProgressEnabled(false);
            seat.clearTiles();
            seat.clearMessage();
            seat.resetMessageViews();
            seat.setCoins(seat.getCoins() - gameConfig.getCoin());
            seat.refresh();
        }
        // The full-pile picture, matching the constructor's starting count.
        deckRemaining = 27;
        deckImageView.setImageResource(DECK_IMG[deckRemaining]);
        playedCount = 0;
        deckReady = true;
        dealFinished = false;
        playStarted = false;
        dealt = false;
        for (int i = 0; i < playerCount; i++)
            players[i].setLayoutAlpha(1.0f);
        for (LinearLayout ll : playerLayouts)
            ll.setAlpha(1.0f);
        chatSubtitleView.setText(getResources().getString(R.string.game_round)
                + " " + String.valueOf(round));
        coinCountView.setText("0");
        animateCoinsToPot(new OnDoneListener()
        {
            @Override
            public void onDone()
            {
                String coinText = formatCoins(gameConfig.getCoin()
                        * playerCount);
                coinCountView.setText(coinText);
                if (gameEventListener != null)
                    gameEventListener.onRoundStart();
            }
        });
    }

    /**
     * Deals only once per round, after startNewRound. A second call, or a call after setDeck, does
     * nothing.
     */
    public void startDeal()
    {
        if (!dealt && deckReady)
        {
            dealt = true;
            dealCards();
        }
    }

    /**
     * Starts the deal animation chain for a prepared deal: startDeal or setDeck must come first,
     * and the chain ends in onDealFinished.
     */
    public void startFirstTurn()
    {
        if (!deckReady && dealt)
        {
            deckReady = true;
            dealNextCard();
        }
    }

    /**
     * Starts play once the deal has finished, and only once per round.
     */
    public void startPlay()
    {
        if (dealFinished && !playStarted)
        {
            playStarted = true;
            // Step back once so that processTurn moves on to the starting player
            if (clockwise)
            {
                currentPlayer--;
                if (currentPlayer < 0)
                    currentPlayer = playerCount - 1;
            }
            else
            {
                currentPlayer++;
                if (currentPlayer >= playerCount)
                    currentPlayer = 0;
            }
            processTurn();
        }
    }

    /**
     * Moves the game on after each move. If the seat that just moved has no tiles left, it wins.
     * Otherwise the turn passes to the next seat, and every seat is checked for a tile that fits.
     * The round ends blocked, the seat draws, passes, or gets its turn, in that order of checks.
     */
    public void processTurn()
    {
        if (playStarted)
        {
            // Checked before advancing, so this is the seat that has just played.
            if (players[currentPlayer].getTiles().size() == 0)
            {
                forcedValue = -1;
                endRound(currentPlayer);
            }
            else
            {
                if (clockwise)
                {
                    currentPlayer++;
                    if (currentPlayer >= playerCount)
                        currentPlayer = 0;
                }
                else
                {
                    currentPlayer--;
                    if (currentPlayer < 0)
                        currentPlayer = playerCount - 1;
                }
                // A seat is stuck when none of its tiles may open the round or fit either end.
                // stuckCount counts those seats, and currentStuck records whether the seat to move
                // is one of them.
                int stuckCount = 0;
                boolean currentStuck = false;
                for (int i = 0; i < playerCount; i++)
                {
                    boolean stuck = true;
                    for (Card tile : players[i].getTiles())
                        if (isCenterPlayable(tile) || isOnEndA(tile) || isOnEndB(tile))
                        {
                            stuck = false;
                            break;
                        }
                    if (stuck)
                    {
                        if (i == currentPlayer)
                            currentStuck = true;
                        stuckCount++;
                    }
                }
                if (stuckCount == playerCount && openEndB == openEndA
                        && openEndB > -1 && deckCards.size() == 0)
                {
                    // Nobody can play and both ends show the same value: blocked round
                    forcedValue = openEndA;
                    // Steps back so that the last seat to play is currentPlayer again, which
                    // endRound then uses as one side of its two-seat comparison.
                    if (clockwise)
                    {
                        currentPlayer--;
                        if (currentPlayer < 0)
                            currentPlayer = playerCount - 1;
                    }
                    else
                    {
                        currentPlayer++;
                        if (currentPlayer >= playerCount)
                            currentPlayer = 0;
                    }
                    endRound(-1);
                }
                else if (currentStuck && deckCards.size() > 0)
                    drawFromPile();
                else if (currentStuck)
                    passTurn();
                else
                    startTurn();
            }
        }
    }

    /**
     * Swaps the top chat bar for the table sound button, closing the custom input first. It does
     * nothing when the bar is already hidden.
     */
    public void hideChatMenu()
    {
        View chatView = findViewById(R.id.layout_menu_chat_top);
        if (chatView.getVisibility() == View.VISIBLE)
        {
            hideChatInput();
            chatView.setAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.slide_up_out));
            chatView.setVisibility(View.GONE);
            View soundView = findViewById(R.id.layout_button_sound_on_table);
            soundView.setAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.slide_up_in));
            soundView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverse of hideChatMenu: the chat bar slides in and the sound button goes. It does nothing
     * when the bar is already showing.
     */
    public void showChatMenu()
    {
        View chatView = findViewById(R.id.layout_menu_chat_top);
        if (chatView.getVisibility() == View.GONE)
        {
            chatView.setAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.slide_up_in));
            chatView.setVisibility(View.VISIBLE);
            View soundView = findViewById(R.id.layout_button_sound_on_table);
            soundView.setAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.slide_up_out));
            soundView.setVisibility(View.GONE);
        }
    }

    /**
     * Public entry for hiding the custom chat input, for example from onBackPressed.
     */
    public void closeChatInput()
    {
        hideChatInput();
    }

    /**
     * Played when all the antes have reached the pot.
     */
    public void playPutCoinSound()
    {
        playSound(putCoinSoundId);
    }

    /**
     * Played when the pot's coins reach the winner.
     */
    public void playGetCoinSound()
    {
        playSound(getCoinSoundId);
    }
}
