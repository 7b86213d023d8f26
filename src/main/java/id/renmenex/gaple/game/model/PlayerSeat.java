/*
 * Keeps one player's seat at the gaple table: profile data such as name, avatar, coins, level and
 * exp, the tiles held, and the Android views that show them. The constructor picks view ids from
 * the seat position and the activity's player count. It binds 21, 14 or 7 card slots for 2, 3 or 4
 * players, and in several layouts it hides the slots left over. Tiles enter and leave through
 * addTile, removeTile and clearTiles, which keep per-value counts and held-double flags in step
 * for hasDouble and getValueCount. displayPlayer, refresh, showResult and the message methods copy
 * stored fields onto the views, so setters must run before them for a change to be seen.
 */
package id.renmenex.gaple.game.model;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import id.renmenex.gaple.R;
import id.renmenex.gaple.game.GameActivity;
import id.renmenex.gaple.game.view.GapleCircleProgressView;
import id.jaltavik.library.util.Validator;
import id.jaltavik.library.image.ImageLoader;

import java.util.ArrayList;

public class PlayerSeat {
    private String playerId = "";
    private String displayName = "";
    private String avatarUrl = "";

    /**
     * Formatted copy of coins, set together with it in setCoins. The views show this text, so
     * coins is not formatted again on each redraw.
     */
    private String coinsText = "0";

    /**
     * Starts at 1, but setLevel can lower it to 0; no view in this class shows it.
     */
    private int level = 1;

    private int exp = 0;
    private int coins = 0;
    /**
     * -1 by default; it is only stored and returned here, and no view colour is set from it.
     */
    private int nameColor = -1;
    /**
     * -1 means no bundled avatar. setAvatarUrl resets this to -1 and setAvatarResId clears the
     * URL, so only one avatar source is set at a time.
     */
    private int avatarResId = -1;
    /**
     * 0 is the local seat. Other values pick profile 2, 3 or 4 views by player count; for example,
     * with 4 players positions 1, 2 and 3 map to profiles 2, 3 and 4, while with 2 players any
     * other position maps to profile 3.
     */
    private int position;
    /**
     * Gates setProgress: while false, setProgress stores nothing and hides a visible timer ring.
     */
    private boolean progressEnabled = false;

    /**
     * Held tiles. heldDoubles and valueCounts must stay in step with this list, so change it only
     * through addTile, removeTile or clearTiles.
     */
    private ArrayList<Card> tiles = new ArrayList<Card>();

    /**
     * Indexed by pip value 0 to 6. heldDoubles[p] is true while the double of p is held.
     */
    private boolean[] heldDoubles = { false, false, false, false, false, false, false };
    /**
     * Counts how many held tile ends show each pip value 0 to 6. A double adds one to its value,
     * and a non-double adds one to each of its two values.
     */
    private int[] valueCounts = { 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Last timer value given while progress was enabled. hideProgress sets it to 100, and refresh
     * redraws it only while the ring is visible.
     */
    private int progress = 0;

    /**
     * Card slot views in layout order. showResult fills slot i with tile i, so a hand must not
     * hold more tiles than there are slots (21, 14 or 7 by player count).
     */
    private ArrayList<ImageView> cardViews = new ArrayList<ImageView>();
    /**
     * seatView is looked up only for position 0. It is read only under position == 0 checks, where
     * the message bubble is aligned to its x.
     */
    private View seatView, messageLayout;
    public TextView nameView, coinView, cardCountView;
    private TextView messageText, scoreText;
    /**
     * An empty string means no pending message. showResult and resetMessageViews read it to decide
     * whether the message text or the whole bubble stays shown.
     */
    private String message = "";

    public ImageView avatarView;
    public View imageLayout;
    private GapleCircleProgressView progressView;
    /**
     * Face-down deck view. showResult shows it only when tiles remain, and resetMessageViews hides
     * it again.
     */
    private View cardDeck;

    private GameActivity game;
    private ImageLoader imageLoader;
    /**
     * One callback shared by every avatar load for this seat, built once in the constructor.
     */
    private ImageLoader.LoadCallback imageCallback;

    /**
     * Binds this seat to views in the activity by position and game.getPlayerCount(), so the
     * activity's layout must already be inflated when a seat is built.
     */
    public PlayerSeat(GameActivity game, int position, ImageLoader imageLoader) {
        this.game = game;
        // game is assigned first because setDisplayName reads its resources to fill in the waiting
        // placeholder.
        setDisplayName(null);
        this.position = position;
        this.imageLoader = imageLoader;

        // A loaded bitmap goes straight into the target view. A failed load falls back to the
        // default user_profile image instead of leaving the earlier picture.
        imageCallback = new ImageLoader.LoadCallback() {
            @Override
            public void onLoading(View view) {

            }

            @Override
            public void onLoaded(View view, Bitmap loadedImage) {
                if (view != null && view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onFailed(View view) {
                if (view != null && view instanceof ImageView) {
                    ((ImageView) view).setImageResource(R.mipmap.user_profile);
                }
            }
        };

        // The local seat always uses the profile 1 views. It has no card-count text, so cardCountView
        // stays null here and is null-checked wherever it is used.
        if (position == 0) {
            seatView = game.findViewById(R.id.profile_1_layout);
            imageLayout = game.findViewById(R.id.profile_1_image_layout);
            avatarView = (ImageView) game.findViewById(R.id.profile_1_image);
            nameView = (TextView) game.findViewById(R.id.profile_1_text_name);
            coinView = (TextView) game.findViewById(R.id.profile_1_text_coin);
            cardCountView = null;
            messageLayout = game.findViewById(R.id.layout_message_player_1);
            messageText = (TextView) game.findViewById(R.id.text_message_player_1);
            scoreText = (TextView) game.findViewById(R.id.text_message_score_player_1);
            cardDeck = game.findViewById(R.id.table_profile_1_card_deck);
            progressView = (GapleCircleProgressView) game.findViewById(R.id.profile_1_progress);
            // Player count sets how many slots the local hand uses: 21 with 2 players, 14 with 3
            // and 7 with 4. Slots beyond that are set GONE so they take no layout space.
            switch (game.getPlayerCount()) {
                case 2:
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_1));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_2));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_3));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_4));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_5));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_6));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_7));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_8));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_9));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_10));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_11));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_12));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_13));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_14));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_15));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_16));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_17));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_18));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_19));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_20));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_21));
                    break;
                case 3:
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_1));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_2));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_3));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_4));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_5));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_6));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_7));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_8));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_9));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_10));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_11));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_12));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_13));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_14));
                    game.findViewById(R.id.table_profile_1_card_15).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_16).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_17).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_18).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_19).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_20).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_21).setVisibility(View.GONE);
                    break;
                case 4:
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_1));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_2));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_3));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_4));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_5));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_6));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_1_card_7));
                    game.findViewById(R.id.table_profile_1_card_8).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_9).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_10).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_11).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_12).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_13).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_14).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_15).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_16).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_17).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_18).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_19).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_20).setVisibility(View.GONE);
                    game.findViewById(R.id.table_profile_1_card_21).setVisibility(View.GONE);
                    break;
            }
        } else {
            // In a 2-player game the single opponent uses profile 3, across the table. Otherwise
            // position 1 uses profile 2 and the last seat uses profile 4, with profile 3 used only
            // at position 2 of a 4-player game.
            switch (game.getPlayerCount()) {
                case 2:
                    progressView = (GapleCircleProgressView) game.findViewById(R.id.profile_3_progress);
                    imageLayout = game.findViewById(R.id.profile_3_image_layout);
                    avatarView = (ImageView) game.findViewById(R.id.profile_3_image);
                    nameView = (TextView) game.findViewById(R.id.profile_3_text_name);
                    coinView = (TextView) game.findViewById(R.id.profile_3_text_coin);
                    cardCountView = (TextView) game.findViewById(R.id.profile_3_text_card);
                    messageLayout = game.findViewById(R.id.layout_message_player_3);
                    messageText = (TextView) game.findViewById(R.id.text_message_player_3);
                    scoreText = (TextView) game.findViewById(R.id.text_message_score_player_3);
                    cardDeck = game.findViewById(R.id.table_profile_3_card_deck);

                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_1));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_2));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_3));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_4));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_5));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_6));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_7));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_8));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_9));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_10));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_11));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_12));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_13));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_14));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_15));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_16));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_17));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_18));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_19));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_20));
                    cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_21));
                    break;
                case 3:
                    // With 3 players each opponent gets 14 slots, and no slots are hidden in this
                    // branch.
                    if (position == 1) {
                        progressView = (GapleCircleProgressView) game.findViewById(R.id.profile_2_progress);
                        imageLayout = game.findViewById(R.id.profile_2_image_layout);
                        avatarView = (ImageView) game.findViewById(R.id.profile_2_image);
                        nameView = (TextView) game.findViewById(R.id.profile_2_text_name);
                        coinView = (TextView) game.findViewById(R.id.profile_2_text_coin);
                        cardCountView = (TextView) game.findViewById(R.id.profile_2_text_card);
                        messageLayout = game.findViewById(R.id.layout_message_player_2);
                        messageText = (TextView) game.findViewById(R.id.text_message_player_2);
                        scoreText = (TextView) game.findViewById(R.id.text_message_score_player_2);
                        cardDeck = game.findViewById(R.id.table_profile_2_card_deck);

                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_1));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_2));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_3));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_4));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_5));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_6));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_7));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_8));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_9));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_10));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_11));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_12));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_13));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_14));
                    } else {
                        progressView = (GapleCircleProgressView) game.findViewById(R.id.profile_4_progress);
                        imageLayout = game.findViewById(R.id.profile_4_image_layout);
                        avatarView = (ImageView) game.findViewById(R.id.profile_4_image);
                        nameView = (TextView) game.findViewById(R.id.profile_4_text_name);
                        coinView = (TextView) game.findViewById(R.id.profile_4_text_coin);
                        cardCountView = (TextView) game.findViewById(R.id.profile_4_text_card);
                        messageLayout = game.findViewById(R.id.layout_message_player_4);
                        messageText = (TextView) game.findViewById(R.id.text_message_player_4);
                        scoreText = (TextView) game.findViewById(R.id.text_message_score_player_4);
                        cardDeck = game.findViewById(R.id.table_profile_4_card_deck);

                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_1));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_2));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_3));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_4));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_5));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_6));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_7));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_8));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_9));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_10));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_11));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_12));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_13));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_14));
                    }
                    break;
                case 4:
                    // With 4 players each seat keeps 7 slots. Profiles 2 and 4 hide slots 8 to 14,
                    // and profile 3 hides slots 8 to 21.
                    if (position == 1) {
                        progressView = (GapleCircleProgressView) game.findViewById(R.id.profile_2_progress);
                        imageLayout = game.findViewById(R.id.profile_2_image_layout);
                        avatarView = (ImageView) game.findViewById(R.id.profile_2_image);
                        nameView = (TextView) game.findViewById(R.id.profile_2_text_name);
                        coinView = (TextView) game.findViewById(R.id.profile_2_text_coin);
                        cardCountView = (TextView) game.findViewById(R.id.profile_2_text_card);
                        messageLayout = game.findViewById(R.id.layout_message_player_2);
                        messageText = (TextView) game.findViewById(R.id.text_message_player_2);
                        scoreText = (TextView) game.findViewById(R.id.text_message_score_player_2);
                        cardDeck = game.findViewById(R.id.table_profile_2_card_deck);

                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_1));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_2));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_3));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_4));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_5));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_6));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_2_card_7));
                        game.findViewById(R.id.table_profile_2_card_8).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_2_card_9).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_2_card_10).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_2_card_11).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_2_card_12).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_2_card_13).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_2_card_14).setVisibility(View.GONE);
                    } else if (position == 2) {
                        progressView = (GapleCircleProgressView) game.findViewById(R.id.profile_3_progress);
                        imageLayout = game.findViewById(R.id.profile_3_image_layout);
                        avatarView = (ImageView) game.findViewById(R.id.profile_3_image);
                        nameView = (TextView) game.findViewById(R.id.profile_3_text_name);
                        coinView = (TextView) game.findViewById(R.id.profile_3_text_coin);
                        cardCountView = (TextView) game.findViewById(R.id.profile_3_text_card);
                        messageLayout = game.findViewById(R.id.layout_message_player_3);
                        messageText = (TextView) game.findViewById(R.id.text_message_player_3);
                        scoreText = (TextView) game.findViewById(R.id.text_message_score_player_3);
                        cardDeck = game.findViewById(R.id.table_profile_3_card_deck);

                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_1));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_2));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_3));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_4));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_5));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_6));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_3_card_7));
                        game.findViewById(R.id.table_profile_3_card_8).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_3_card_9).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_3_card_10).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_3_card_11).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_3_card_12).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_3_card_13).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_3_card_14).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_3_card_15).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_3_card_16).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_3_card_17).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_3_card_18).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_3_card_19).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_3_card_20).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_3_card_21).setVisibility(View.GONE);
                    } else {
                        progressView = (GapleCircleProgressView) game.findViewById(R.id.profile_4_progress);
                        imageLayout = game.findViewById(R.id.profile_4_image_layout);
                        avatarView = (ImageView) game.findViewById(R.id.profile_4_image);
                        nameView = (TextView) game.findViewById(R.id.profile_4_text_name);
                        coinView = (TextView) game.findViewById(R.id.profile_4_text_coin);
                        cardCountView = (TextView) game.findViewById(R.id.profile_4_text_card);
                        messageLayout = game.findViewById(R.id.layout_message_player_4);
                        messageText = (TextView) game.findViewById(R.id.text_message_player_4);
                        scoreText = (TextView) game.findViewById(R.id.text_message_score_player_4);
                        cardDeck = game.findViewById(R.id.table_profile_4_card_deck);

                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_1));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_2));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_3));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_4));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_5));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_6));
                        cardViews.add((ImageView) game.findViewById(R.id.table_profile_4_card_7));
                        game.findViewById(R.id.table_profile_4_card_8).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_4_card_9).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_4_card_10).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_4_card_11).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_4_card_12).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_4_card_13).setVisibility(View.GONE);
                        game.findViewById(R.id.table_profile_4_card_14).setVisibility(View.GONE);
                    }
                    break;
            }
        }
        // Every seat starts with its message bubble, face-down deck and score text hidden. These
        // three views are used here and in the message methods without null checks, so every
        // layout branch must assign all three.
        messageLayout.setVisibility(View.GONE);
        cardDeck.setVisibility(View.GONE);
        scoreText.setVisibility(View.GONE);
    }

    // returns the last held tile equal to the given one, or null
    private Card findTile(Card card) {
        Card foundCard = null;

        if (card != null) {
            // The loop does not stop at the first match, so the last equal tile wins. While tiles
            // only change through addTile, which refuses duplicates, at most one tile matches.
            for (Card tile : tiles) {
                if (tile.equals(card)) {
                    foundCard = tile;
                }
            }
        }

        return foundCard;
    }

    public String getPlayerId() {
        return playerId;
    }

    /**
     * Fades only the message bubble, not the avatar or the name views.
     */
    public void setLayoutAlpha(float alpha) {
        messageLayout.setAlpha(alpha);
    }

    /**
     * Picking a bundled avatar clears the URL, because the redraw methods try the URL first and
     * would otherwise never use this id.
     */
    public void setAvatarResId(int avatarResId) {
        this.avatarResId = avatarResId;
        this.avatarUrl = "";
    }

    public void setPlayerId(String playerId) {
        // Input that Validator.isEmpty rejects is stored as an empty string instead.
        this.playerId = Validator.isEmpty(playerId) ? "" : playerId;
    }

    /**
     * Takes effect on the next setProgress call; on its own it neither shows nor hides the ring.
     */
    public void setProgressEnabled(boolean progressEnabled) {
        this.progressEnabled = progressEnabled;
    }

    /**
     * Returns true only when a non-null tile that is not already held (by equals) is added.
     * Example: adding 2|5 raises valueCounts[2] and valueCounts[5] by one each, while adding 4|4
     * sets heldDoubles[4] and raises valueCounts[4] by one only.
     */
    public boolean addTile(Card card) {
        boolean result = false;

        if (card != null) {
            // The duplicate check runs before any count changes, so a refused tile leaves
            // heldDoubles and valueCounts untouched.
            if (findTile(card) == null) {
                if (card.getDoublePips() != -1) {
                    heldDoubles[card.getDoublePips()] = true;
                    valueCounts[card.getDoublePips()]++;
                } else {
                    valueCounts[card.getFirstPips()]++;
                    valueCounts[card.getSecondPips()]++;
                }

                result = tiles.add(card);
            }
        }

        return result;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setLevel(int level) {
        // Negative levels are clamped to 0.
        if (level > -1) {
            this.level = level;
        } else {
            this.level = 0;
        }
    }

    public void setDisplayName(String displayName) {
        // A missing name becomes the localized waiting placeholder, which is what the name view
        // shows for an empty seat on the next refresh or showResult.
        this.displayName = Validator.isEmpty(displayName) ? game.getResources().getString(R.string.game_player_wait) : displayName;
    }

    /**
     * The counts are undone the same way addTile applied them, so add and remove must stay
     * symmetric. Removing a double clears heldDoubles for that value.
     */
    public boolean removeTile(Card card) {
        boolean result = false;

        if (card != null) {
            // Counts are adjusted from the argument's pips, while the object taken out of the list
            // is the held tile that matched it by equals.
            Card matchedCard = findTile(card);
            if (matchedCard != null) {
                if (card.getDoublePips() != -1) {
                    heldDoubles[card.getDoublePips()] = false;
                    valueCounts[card.getDoublePips()]--;
                } else {
                    valueCounts[card.getFirstPips()]--;
                    valueCounts[card.getSecondPips()]--;
                }

                // ArrayList.remove(Object) removes the first element equal to matchedCard; with no
                // duplicates held, that is the matched tile itself.
                result = tiles.remove(matchedCard);
            }
        }

        return result;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setExp(int exp) {
        // Negative exp values are clamped to 0.
        if (exp > -1) {
            this.exp = exp;
        } else {
            this.exp = 0;
        }
    }

    /**
     * Sets the URL and drops any bundled id, so the redraw methods load this URL through
     * imageLoader. An empty URL leaves neither source set, and they then show the default image.
     */
    public void setAvatarUrl(String avatarUrl) {
        this.avatarResId = -1;
        this.avatarUrl = Validator.isEmpty(avatarUrl) ? "" : avatarUrl;
    }

    public int getAvatarResId() {
        return avatarResId;
    }

    /**
     * A negative amount is stored as 0 with the text "0", and game.formatCoins is not called for
     * it. Only the stored text reaches coinView, on the next displayPlayer, refresh or showResult.
     */
    public void setCoins(int coins) {
        if (coins > -1) {
            this.coins = coins;
            this.coinsText = game.formatCoins(coins);
        } else {
            this.coins = 0;
            this.coinsText = "0";
        }
    }

    public void showMessage(String message) {
        // An empty message is ignored, so the earlier message and bubble stay as they were;
        // clearMessage is what removes one.
        if (!Validator.isEmpty(message)) {
            this.message = message;
            // The local seat's bubble is moved to the seat layout's current x each time a message
            // is shown.
            if (position == 0) {
                messageLayout.setX(seatView.getX());
            }
            messageText.setText(this.message);
            messageText.setVisibility(View.VISIBLE);
            if (messageLayout.getVisibility() == View.GONE) {
                messageLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public int getLevel() {
        return level;
    }

    public void setNameColor(int nameColor) {
        this.nameColor = nameColor;
    }

    /**
     * Redraws the avatar and coins, and can put a status text in place of the name. The timer ring
     * is hidden first and the message views are reset at the end. When status is null the name
     * view keeps whatever it showed before.
     */
    public void displayPlayer(String status) {
        hideProgress();

        // Avatar choice: a non-empty URL is loaded through imageLoader with the shared callback;
        // otherwise the bundled id is used, or the default user_profile image when there is none.
        // showResult and refresh repeat this same chain.
        if (Validator.isEmpty(avatarUrl)) {
            if (avatarResId == -1) {
                if (avatarView != null) {
                    avatarView.setImageResource(R.mipmap.user_profile);
                }
            } else {
                if (avatarView != null) {
                    avatarView.setImageResource(avatarResId);
                }
            }
        } else {
            if (avatarView != null) {
                imageLoader.displayDefault(avatarUrl, avatarView, imageCallback);
            }
        }

        // When a status is given it is put in the name view, and the stored name is reset to the
        // placeholder.
        if (status != null) {
            if (nameView != null) {
                nameView.setText(status);
            }
            setDisplayName(null);
        }
        if (coinView != null) {
            coinView.setText(coinsText);
        }
        // This also hides any score text and deck left visible by showResult.
        resetMessageViews();
    }

    public int getExp() {
        return exp;
    }

    /**
     * Values 0 to 6 are answered from heldDoubles without scanning. Any value other than -1
     * outside that range falls back to scanning the held tiles and comparing getDoublePips.
     */
    public boolean hasDouble(int pips) {
        boolean result = false;

        if (pips > -1 && pips < 7) {
            result = heldDoubles[pips];
        } else if (pips == -1) {
            // -1 asks whether any double tile is held
            for (Card card : tiles) {
                if (card.getDoublePips() != -1) {
                    result = true;
                    break;
                }
            }
        } else {
            for (Card card : tiles) {
                if (card.getDoublePips() == pips) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public int getCoins() {
        return coins;
    }

    /**
     * Returns 0 for values outside 0 to 6. Example: holding 2|5 and 5|5 gives getValueCount(5) ==
     * 2 and getValueCount(2) == 1.
     */
    public int getValueCount(int pips) {
        if (pips > -1 && pips < 7) {
            return valueCounts[pips];
        }
        return 0;
    }

    public int getNameColor() {
        return nameColor;
    }

    /**
     * While enabled, the value is stored even when negative, but only a value of 0 or more makes
     * the ring visible and updates it. While disabled, the value is dropped and a visible ring is
     * hidden.
     */
    public void setProgress(int progress) {
        if (progressEnabled) {
            this.progress = progress;

            if (progressView != null && progress >= 0) {
                if (progressView.getVisibility() == View.GONE) {
                    progressView.setVisibility(View.VISIBLE);
                }
                progressView.setProgress(progress);
            }
        } else {
            if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
                progressView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reveals the hand for the round result. It redraws the profile, shows each held tile's face
     * in slot order and hides the leftover slots, then shows the score and returns the same score
     * text.
     */
    public String showResult(int score) {
        hideProgress();

        if (Validator.isEmpty(avatarUrl)) {
            if (avatarResId == -1) {
                if (avatarView != null) {
                    avatarView.setImageResource(R.mipmap.user_profile);
                }
            } else {
                if (avatarView != null) {
                    avatarView.setImageResource(avatarResId);
                }
            }
        } else {
            if (avatarView != null) {
                imageLoader.displayDefault(avatarUrl, avatarView, imageCallback);
            }
        }

        if (nameView != null) {
            nameView.setText(displayName);
        }
        if (coinView != null) {
            coinView.setText(coinsText);
        }
        // Example: three tiles left gives "3x". The local seat has no count view, so there the
        // text is built but not shown.
        String cardCountText = tiles.size() + "x";
        if (cardCountView != null) {
            cardCountView.setText(cardCountText);
        }
        // i is kept after the first loop so the second loop hides exactly the slots past the last
        // tile. For example, 3 tiles with 7 slots shows slots 0 to 2 and hides slots 3 to 6.
        int i = 0;
        for (i = 0; i < tiles.size(); i++) {
            cardViews.get(i).setVisibility(View.VISIBLE);
            cardViews.get(i).setImageResource(tiles.get(i).getResourceId());
        }
        for (; i < cardViews.size(); i++) {
            cardViews.get(i).setVisibility(View.GONE);
        }

        String result = "";
        // The win text appears only with score 0 and an empty hand. Otherwise the number is shown,
        // so score 0 with tiles left still prints "0" and score 12 prints "12".
        if (score == 0 && tiles.size() == 0) {
            result += game.getResources().getString(R.string.game_player_win);
        } else {
            result += score;
        }
        this.scoreText.setText(result);
        this.scoreText.setVisibility(View.VISIBLE);
        // With no pending message only the score shows in the bubble; resetMessageViews makes the
        // message text visible again.
        if (message.equals("")) {
            messageText.setVisibility(View.GONE);
        }
        if (tiles.size() == 0) {
            cardDeck.setVisibility(View.GONE);
        } else {
            cardDeck.setVisibility(View.VISIBLE);
        }
        // The bubble is shown even when no message is pending, because it also carries the score
        // text.
        messageLayout.setVisibility(View.VISIBLE);
        // Aligns the local seat's bubble to its seat layout, as showMessage does.
        if (position == 0 && messageLayout.getVisibility() == View.VISIBLE) {
            messageLayout.setX(seatView.getX());
        }

        return result;
    }

    /**
     * This is the live list. Changing it directly bypasses heldDoubles and valueCounts.
     */
    public ArrayList<Card> getTiles() {
        return tiles;
    }

    /**
     * Resets both lookup tables along with the list, so afterwards hasDouble reports no doubles
     * and getValueCount returns 0 for every value.
     */
    public void clearTiles() {
        for (int i = 0; i < 7; i++) {
            heldDoubles[i] = false;
            valueCounts[i] = 0;
        }

        tiles.clear();
    }

    /**
     * Called first by displayPlayer and showResult, so the turn timer disappears whenever the seat
     * is redrawn that way.
     */
    public void hideProgress() {
        progress = 100;
        if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Forgets the stored message, so showResult and resetMessageViews treat the seat as having
     * none, then hides the bubble and blanks its text.
     */
    public void clearMessage() {
        message = "";
        if (messageLayout.getVisibility() == View.VISIBLE) {
            messageLayout.setVisibility(View.GONE);
        }
        if (messageText != null) {
            messageText.setText("");
        }
    }

    /**
     * Redraws stored state without touching card slots, score text or the deck. Unlike
     * displayPlayer, it always writes displayName into the name view.
     */
    public void refresh() {
        // The ring is redrawn only while it is visible, so a hidden ring stays hidden here even
        // when progress is enabled.
        if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
            setProgress(progress);
        }

        if (Validator.isEmpty(avatarUrl)) {
            if (avatarResId == -1) {
                if (avatarView != null) {
                    avatarView.setImageResource(R.mipmap.user_profile);
                }
            } else {
                if (avatarView != null) {
                    avatarView.setImageResource(avatarResId);
                }
            }
        } else {
            if (avatarView != null) {
                imageLoader.displayDefault(avatarUrl, avatarView, imageCallback);
            }
        }

        if (nameView != null) {
            nameView.setText(displayName);
        }
        if (coinView != null) {
            coinView.setText(coinsText);
        }
        String cardCountText = tiles.size() + "x";
        if (cardCountView != null) {
            cardCountView.setText(cardCountText);
        }
        // Re-aligns the local seat's bubble to the seat's current x whenever the bubble is
        // showing.
        if (position == 0 && messageLayout.getVisibility() == View.VISIBLE) {
            messageLayout.setX(seatView.getX());
        }
    }

    /**
     * Undoes what showResult changed: the message text becomes visible again, and the score and
     * deck are hidden. The bubble itself stays only while a message is pending.
     */
    public void resetMessageViews() {
        messageText.setVisibility(View.VISIBLE);
        this.scoreText.setVisibility(View.GONE);
        cardDeck.setVisibility(View.GONE);
        if (Validator.isEmpty(message)) {
            messageLayout.setVisibility(View.GONE);
        }
    }
}
