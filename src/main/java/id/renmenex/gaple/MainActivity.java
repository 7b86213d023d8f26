/*
 * Switches one set of shared views between the menu screens: the same header, six row tiles,
 * profile and utility bars, settings panel, server list and chat panel are rebound for each
 * screen. A hide half slides the visible panels out and, once animationsDone reaches
 * animationsTotal, calls a show half that rewrites tile texts and listeners and slides GONE panels
 * in; screenState names the target for onBackPressed and onResume. The chat panel shows rooms and
 * rankings decrypted from HTTP responses, server rows come from reassembled UDP announcements, and
 * games open in other activities after a loading header and an ad.
 */
package id.renmenex.gaple;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import id.jaltavik.library.dialog.google.GoogleLoginHelper;
import id.jaltavik.library.image.ImageLoader;
import id.jaltavik.library.network.WifiUtils;
import id.jaltavik.library.network.broadcast.UdpListener;
import id.jaltavik.library.view.CircleProgressBarView;
import java.lang.reflect.Array;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import id.renmenex.gaple.ads.InterstitialAdManager;
import id.renmenex.gaple.ads.SessionManager;
import android.content.Context;
import java.net.InetAddress;
import android.app.Dialog;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import id.jaltavik.library.dialog.DialogListener;
import id.jaltavik.library.dialog.UserInfo;
import id.jaltavik.library.facebook.FacebookLogin;
import id.jaltavik.library.util.Validator;
import id.renmenex.gaple.game.RoomInfo;
import id.renmenex.gaple.game.model2.RuleSettings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import id.renmenex.gaple.game.model2.TimingSettings;
import id.jaltavik.library.util.Crypto;
import java.net.DatagramPacket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import id.jaltavik.library.network.NetworkUtils;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import android.content.SharedPreferences;
import id.jaltavik.library.util.HttpRequester;
import java.util.Random;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import id.renmenex.gaple.game.model2.SoundStore;
import id.jaltavik.library.view.ViewScaler;

/**
 * Main menu activity. Its screens switch through panel animations that are counted and guarded by
 * the transitioning flag, so that a second tap cannot start another switch while one is running.
 * <p>
 * Menu screen of the game: signs in through Facebook or Google, lists servers found on the local
 * network and moves between menu panels with counted animations.
 * <p>
 * Main screen that switches between the loading, settings and chat-room panels with slide
 * animations, and keeps the settings the user picks in fields until they are saved.
 */
public class MainActivity extends Activity {


    private View menuLayout;
    private View singlePlayerLayout;
    private View multiplayerLayout;
    private View hostLayout;
    private View joinLayout;
    private ImageView menuPlayButton;
    private ImageView menuMultiplayerButton;
    private ImageView menuHelpButton;
    private ImageView menuExitButton;
    private ImageView menuSettingsButton;
    private ImageView singleTwoPlayerButton;
    private ImageView singleThreePlayerButton;
    private ImageView singleFourPlayerButton;
    private ImageView singleBackButton;
    private ImageView multiHostButton;
    private ImageView multiJoinButton;
    private ImageView multiBackButton;
    private ImageView hostTwoPlayerButton;
    private ImageView hostThreePlayerButton;
    private ImageView hostFourPlayerButton;
    private ImageView hostBackButton;
    private ImageView joinRefreshButton;
    private ImageView joinBackButton;
    private ImageView settingsSaveButton;
    private ImageView settingsBackButton;
    private ImageView settingsResetButton;
    private float scale;
    // Toast support
    private Toast currentToast;
    private TextView toastTextView;
    private ImageView avatarImage;
    private ImageView levelStarImage;
    private ImageView coinImage;
    private ImageView womenChatImage;
    /**
     * Bound in onCreate, but its click listener is attached only inside the runnable that runs
     * after the first layout pass, so taps before the menu has appeared do nothing.
     */
    private ImageView videoRewardImage;
    private ImageView helpImage;
    private ImageView settingsImage;
    private ImageView soundImage;
    private TextView playerNameText;
    private TextView playerCoinText;
    private TextView playerLevelText;
    private TextView playerExpText;
    private TextView menuTitleText;
    private TextView singleTitleText;
    private TextView multiTitleText;
    private TextView hostTitleText;
    private TextView joinTitleText;
    private TextView settingsTitleText;
    private TextView serverStatusText;
    private TextView serverCountText;
    private TextView connectedCountText;
    private TextView ipAddressText;
    private TextView versionText;
    private TextView womenChatMessageText;
    private TextView videoRewardText;
    private TextView helpContentText;
    private TextView womenChatTitleText;
    /**
     * One TextView serves as the back button under the room list, the help list, the first-launch
     * help and the connection menu; each of those screens sets its text and listener again before
     * showing it.
     */
    private TextView chatRoomBackButton;
    private TextView confirmButton;
    private View.OnClickListener womenChatListener;
    private View.OnClickListener topUserListener;
    private View.OnClickListener chatRoomListener;
    /**
     * Built in bindWomenChatViews; every use ends in hideWomenChat, which fades the chat panel and
     * its background out and resets the help flags.
     */
    private View.OnClickListener closeWomenChatListener;
    private View.OnClickListener helpCloseListener;
    private JSONArray chatRoomArray;
    /**
     * Created in onCreate with the cache folder resource; it loads the profile avatar, the ranking
     * pictures and the seat pictures of discovered servers, and onDestroy trims its cache down to
     * the current avatar.
     */
    private ImageLoader imageLoader;
    private View womenChatHeader;
    private View womenChatFooter;
    /**
     * The single message line at the top of the chat panel; greetings, loading texts, errors and
     * room or ranking messages all write over it, so it shows only the latest screen's text.
     */
    private TextView chatMessageText;
    /**
     * The chat screens assign a visibility to each of these eight sub-views, so parts of one
     * screen are not left behind by another; startRewardLoadingCycle is the exception and hides
     * only three of them.
     */
    private View chatHeaderView;
    private View chatAnswerView;
    private View chatWelcomeView;
    private View chatDialogView;
    private View chatRoomView;
    private View chatTableView;
    private View chatTopUserView;
    private View chatHelpContentView;
    private View footerView;
    private TextView womenChatNameText;
    private TextView greetingText;

    // Sign-in menu texts
    private String signInTitle;
    /**
     * Filled once by initMenuOptions from string resources and read by showSignInMenu, so
     * initMenuOptions must have run first, as onCreate arranges.
     */
    private String devName;
    private String domainName;
    private String facebookName;
    private String googleName;
    private String backText;
    private String backToMainMenuText;
    private String verifyingText;
    private String authSuccessText;
    private String authErrorText;
    /**
     * Created in initMenuOptions with the shared sign-in listener; forwardActivityResult passes
     * activity results to it.
     */
    private GoogleLoginHelper googleLogin;
    /**
     * Click listeners for the sign-in tiles, built in initMenuOptions and bound to row 1 by
     * showSignInMenu.
     */
    private View.OnClickListener facebookClick;
    private View.OnClickListener googleClick;
    private View.OnClickListener backClick;

    // Server Discovery
    private UdpListener serverDiscovery;

    // Screen state and layout
    private View serverListLayout;
    /**
     * Shown by refreshServerList while no server has been found and hidden as soon as the list
     * holds one entry.
     */
    private CircleProgressBarView loadingCircle;
    /**
     * Created in onCreate on the main thread; the 1.5 second loading waits, the sign-in dialog
     * auto-dismiss and the reward loading messages are posted here, and stopTimers removes all of
     * them at once.
     */
    private Handler handler;
    private View headerView2;
    private View chatPanel;
    /**
     * The chat panel container. fadeInWomenChat fades only its arrow and bubble children, so
     * callers fade this container and its background in themselves when it is GONE.
     */
    private View womenLayout;
    private View profileLayout;
    private View utilsLayout;
    /**
     * The header panel with logo, title and two sub-titles; menu and loading screens rewrite its
     * texts, and the loading steps slide it in alone and hang their next step on the end of that
     * slide.
     */
    private View headerLayout;
    /**
     * The three tile rows. Hide steps slide them out with slide_down_out_1, _2 and _3 in row
     * order, while show steps bring row 1 in with slide_down_in_3 and row 3 with slide_down_in_1.
     */
    private View rowLayout1;
    private View rowLayout2;
    private View rowLayout3;
    /**
     * The settings panel, visible only on the two settings screens; the hide steps that can leave
     * settings count it so it slides out with the rest.
     */
    private View settingsLayout;
    /**
     * First tile of row 1. Its meaning is set by whichever show step ran last: the same view is
     * online play, two players, server, Facebook or the store link depending on the screen.
     */
    private View row1Button1;

    // State flags
    private boolean isConnecting = false;
    private boolean isPaused = false;
    /**
     * The re-entry flag. Hide steps return at once while it is true; show steps clear it when
     * their last slide-in ends, loading steps clear it in the ad callback, and onPause and a back
     * press during a session sync clear it directly.
     */
    private boolean transitioning = false;
    /**
     * Selected by the two rotation options on the settings screen and saved with the other six
     * values by saveSettings.
     */
    private boolean changeRotationIfGaple = true;
    /**
     * The screen being shown or entered, set by the hide steps before their animations start: 0
     * main, 2 chat, 4 single-player menu, 5 its settings, 6 multiplayer menu, plus the three
     * constants declared further down; the sign-in menu stores whatever state its caller passed.
     */
    private int screenState = 0;
    /**
     * One counter pair shared by all slide sequences. Each sequence resets both, counts the panels
     * it will animate into animationsTotal, and each animation end raises animationsDone; the end
     * that makes them equal runs the next step. A second sequence started midway would reset the
     * pair under the first, which is why the entry points check transitioning before touching
     * them.
     */
    private int animationsDone = 0;
    private int animationsTotal = 0;

    // Game settings
    private int startCardRound1 = 2;
    /**
     * Defaults for the rule settings; initSettingsViews replaces them with the saved config at
     * start-up, the settings options change them, and saveSettings writes them back.
     */
    private int startCardRound = 1;
    private int startCardRoundGaple = 6;
    private int valueGaple0Dead = 25;
    private int valueGaple6Dead = 50;
    private int gapleCalculation = 7;

    // Click listeners
    private View.OnClickListener logoutListener = new View.OnClickListener() {
        // Opens the help list in the chat panel.
        @Override
        public void onClick(View view) {
            showHelpPages();
        }
    };

    /**
     * Back tile of the single-player and multiplayer menus; it returns to the main menu through
     * backToMainMenu.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            backToMainMenu();
        }
    };

    private View.OnClickListener onlineListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideMenuThenLoad();
        }
    };

    /**
     * Attached to the free-coin button only after the layout is measured in onCreate; it goes
     * through the session check and sync before any reward screen shows.
     */
    private View.OnClickListener videoRewardListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideMenuThenLoadForReward();
        }
    };

    /**
     * Back from single-player settings without saving; the changed values stay in the setting
     * fields.
     */
    private View.OnClickListener backToSinglePlayerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideToSinglePlayerMenu();
        }
    };

    /**
     * The single-player tiles pass 2, 3 or 4 through the slide-out and loading steps to
     * SinglePlayerActivity's total_player extra.
     */
    private View.OnClickListener twoPlayerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            slideOutThenStartSinglePlayer(2);
        }
    };

    private View.OnClickListener threePlayerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            slideOutThenStartSinglePlayer(3);
        }
    };

    private View.OnClickListener fourPlayerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            slideOutThenStartSinglePlayer(4);
        }
    };

    private View.OnClickListener singlePlayerSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideToSinglePlayerSettings();
        }
    };

    private View.OnClickListener backToMultiplayerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            transitionToMultiplayerMenu();
        }
    };

    /**
     * Also the back action of host settings, where it returns to the host menu without saving.
     */
    private View.OnClickListener hostMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideToHostMenu();
        }
    };

    /**
     * The host player-count tiles check for a usable network address before any panel moves;
     * without one they show the connection menu or a toast and stay on the host menu.
     */
    private View.OnClickListener hostTwoPlayerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hostIfNetworkAvailable(2);
        }
    };

    private View.OnClickListener hostThreePlayerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hostIfNetworkAvailable(3);
        }
    };

    private View.OnClickListener hostFourPlayerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hostIfNetworkAvailable(4);
        }
    };

    private View.OnClickListener hostSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideToHostSettings();
        }
    };

    /**
     * Client tile: with a usable address it moves to the server list, which starts discovery;
     * otherwise it offers the network settings or shows a toast.
     */
    private View.OnClickListener clientListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            checkNetworkAndStart();
        }
    };

    /**
     * Clears the found servers and redraws the empty list with the spinner; the UDP listener keeps
     * running, so servers reappear as their next announcements complete.
     */
    private View.OnClickListener refreshServersListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            resetServerList();
        }
    };

    /**
     * Opens help entry 6 of helpContentIds straight in the bubble; passing true makes its back
     * button close the panel instead of returning to the help list.
     */
    private View.OnClickListener howToPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showHelpBubble(6, true);
        }
    };

    /**
     * Settings are saved before leaving so the single-player menu sees the new values.
     */
    private View.OnClickListener saveToSinglePlayerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveSettings();
            hideToSinglePlayerMenu();
        }
    };

    /**
     * Saving runs first so the host menu reads the updated settings.
     */
    private View.OnClickListener saveToHostListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveSettings();
            hideToHostMenu();
        }
    };

    private boolean isStartupPending = true;

    // Chat rooms (Women Panel)
    private final int[] chatRoomIds = {
            R.id.women_chat_room_1, R.id.women_chat_room_2, R.id.women_chat_room_3,
            R.id.women_chat_room_4, R.id.women_chat_room_5, R.id.women_chat_room_6,
            R.id.women_chat_room_7, R.id.women_chat_room_8, R.id.women_chat_room_9,
            R.id.women_chat_room_10
    };

    private final int[] chatRoomTitleIds = {
            R.id.women_chat_room_1_text_title, R.id.women_chat_room_2_text_title,
            R.id.women_chat_room_3_text_title, R.id.women_chat_room_4_text_title,
            R.id.women_chat_room_5_text_title, R.id.women_chat_room_6_text_title,
            R.id.women_chat_room_7_text_title, R.id.women_chat_room_8_text_title,
            R.id.women_chat_room_9_text_title, R.id.women_chat_room_10_text_title
    };

    private final int[] chatRoomCoinIds = {
            R.id.women_chat_room_1_coin, R.id.women_chat_room_2_coin, R.id.women_chat_room_3_coin,
            R.id.women_chat_room_4_coin, R.id.women_chat_room_5_coin, R.id.women_chat_room_6_coin,
            R.id.women_chat_room_7_coin, R.id.women_chat_room_8_coin, R.id.women_chat_room_9_coin,
            R.id.women_chat_room_10_coin
    };

    private final int[] chatRoomLayoutIds = {
            R.id.women_chat_room_1_layout_picture, R.id.women_chat_room_2_layout_picture,
            R.id.women_chat_room_3_layout_picture, R.id.women_chat_room_4_layout_picture,
            R.id.women_chat_room_5_layout_picture, R.id.women_chat_room_6_layout_picture,
            R.id.women_chat_room_7_layout_picture, R.id.women_chat_room_8_layout_picture,
            R.id.women_chat_room_9_layout_picture, R.id.women_chat_room_10_layout_picture
    };

    /**
     * Sized from the id arrays so each view array has exactly one entry per slot.
     */
    private View[] chatRoomButtons = new View[chatRoomIds.length];
    private TextView[] chatRoomNames = new TextView[chatRoomTitleIds.length];
    private TextView[] chatRoomCoins = new TextView[chatRoomCoinIds.length];
    private View[] chatRoomIcons = new View[chatRoomLayoutIds.length];
    /**
     * Set by showTableScreen to the room's table count. It is both the largest number appendDigit
     * accepts and, through its digit count, the width updateTableNumber pads to.
     */
    private int tableCount = 0;
    /**
     * Enter-key text template read in showTableScreen; updateTableNumber writes the typed digits
     * into its placeholder.
     */
    private String tableEnterText = "";
    /**
     * The typed table number; 0 means nothing has been typed yet and is drawn as underscores.
     */
    private int tableNumber = 0;

    // Top user panel
    private final int[] topUserIds = {
            R.id.women_chat_top_user_1, R.id.women_chat_top_user_2, R.id.women_chat_top_user_3,
            R.id.women_chat_top_user_4, R.id.women_chat_top_user_5, R.id.women_chat_top_user_6,
            R.id.women_chat_top_user_7, R.id.women_chat_top_user_8, R.id.women_chat_top_user_9,
            R.id.women_chat_top_user_10
    };

    private final int[] topUserImageIds = {
            R.id.women_chat_top_user_1_image, R.id.women_chat_top_user_2_image,
            R.id.women_chat_top_user_3_image, R.id.women_chat_top_user_4_image,
            R.id.women_chat_top_user_5_image, R.id.women_chat_top_user_6_image,
            R.id.women_chat_top_user_7_image, R.id.women_chat_top_user_8_image,
            R.id.women_chat_top_user_9_image, R.id.women_chat_top_user_10_image
    };

    private final int[] topUserNameIds = {
            R.id.women_chat_top_user_1_name, R.id.women_chat_top_user_2_name,
            R.id.women_chat_top_user_3_name, R.id.women_chat_top_user_4_name,
            R.id.women_chat_top_user_5_name, R.id.women_chat_top_user_6_name,
            R.id.women_chat_top_user_7_name, R.id.women_chat_top_user_8_name,
            R.id.women_chat_top_user_9_name, R.id.women_chat_top_user_10_name
    };

    private final int[] topUserExpIds = {
            R.id.women_chat_top_user_1_exp, R.id.women_chat_top_user_2_exp,
            R.id.women_chat_top_user_3_exp, R.id.women_chat_top_user_4_exp,
            R.id.women_chat_top_user_5_exp, R.id.women_chat_top_user_6_exp,
            R.id.women_chat_top_user_7_exp, R.id.women_chat_top_user_8_exp,
            R.id.women_chat_top_user_9_exp, R.id.women_chat_top_user_10_exp
    };

    private final int[] topUserStarIds = {
            R.id.women_chat_top_user_1_star, R.id.women_chat_top_user_2_star,
            R.id.women_chat_top_user_3_star, R.id.women_chat_top_user_4_star,
            R.id.women_chat_top_user_5_star, R.id.women_chat_top_user_6_star,
            R.id.women_chat_top_user_7_star, R.id.women_chat_top_user_8_star,
            R.id.women_chat_top_user_9_star, R.id.women_chat_top_user_10_star
    };

    private View[] topUserViews = new View[topUserIds.length];
    private ImageView[] topUserImages = new ImageView[topUserImageIds.length];
    private TextView[] topUserNames = new TextView[topUserNameIds.length];
    private TextView[] topUserExps = new TextView[topUserExpIds.length];
    private ImageView[] topUserStars = new ImageView[topUserStarIds.length];

    // Welcome messages
    private final int[] welcomeMessageIds = {
            R.string.women_chat_welcome1, R.string.women_chat_welcome2, R.string.women_chat_welcome3
    };

    /**
     * Read by the worker thread of startRewardLoadingCycle and by the runnables it posts; the loop
     * ends on its next 10 ms tick after onBackPressed or stopTimers clears it.
     */
    private boolean isAutoCycling = false;
    /**
     * Index into loadingStringIds of the message on screen; it starts at 0 and, after the first
     * pass, wraps to 1.
     */
    private int cycleIndex = 0;

    // Video loading strings
    private final int[] loadingStringIds = {
            R.string.women_chat_video_reward_loading0, R.string.women_chat_video_reward_loading1,
            R.string.women_chat_video_reward_loading2, R.string.women_chat_video_reward_loading3,
            R.string.women_chat_video_reward_loading4, R.string.women_chat_video_reward_loading5,
            R.string.women_chat_video_reward_loading6
    };

    // Help state
    private boolean rewardCoinInfoShown = false;
    /**
     * Cleared by showRewardOffer; while set, showRewardCoinInfo leaves the placeholder text
     * instead of loading the free-coin page.
     */
    private boolean isLimitReached = false;
    /**
     * True while a help, reward or connection screen is in the chat panel; onBackPressed then
     * closes the panel instead of moving between menus, and hideWomenChat clears it.
     */
    private boolean helpShowing = false;
    /**
     * Chooses the help greeting: the first opening after a close uses women_chat_help, later
     * openings women_chat_help_next.
     */
    private boolean isFirstHelpPage = true;

    /**
     * Ten help titles, matching the ten room slots so every title gets a slot; entry i of
     * helpContentIds and helpRawIds belongs to title i.
     */
    private final int[] helpTitleIds = {
            R.string.women_chat_help_0, R.string.women_chat_help_1, R.string.women_chat_help_2,
            R.string.women_chat_help_3, R.string.women_chat_help_4, R.string.women_chat_help_5,
            R.string.women_chat_help_6, R.string.women_chat_help_7, R.string.women_chat_help_8,
            R.string.women_chat_help_9
    };

    private final int[] helpContentIds = {
            R.string.women_chat_help_content_0, R.string.women_chat_help_content_1, R.string.women_chat_help_content_2,
            R.string.women_chat_help_content_3, R.string.women_chat_help_content_4, R.string.women_chat_help_content_5,
            R.string.women_chat_help_content_6, R.string.women_chat_help_content_7, R.string.women_chat_help_content_8,
            R.string.women_chat_help_content_9
    };

    /**
     * One raw HTML page per help entry, read by readRawResource and rendered through Html.fromHtml
     * with HtmlImageGetter.
     */
    private final int[] helpRawIds = {
            R.raw.help0, R.raw.help1, R.raw.help2, R.raw.help3, R.raw.help4,
            R.raw.help5, R.raw.help6, R.raw.help7, R.raw.help8, R.raw.help9
    };

    /**
     * Set when a loading screen starts its session sync. The delayed continuations run only while
     * it is still set, and backToMainMenu and onBackPressed clear it to drop them.
     */
    private boolean syncPending = false;
    /**
     * True from a sign-in tap until the dialog listener ends the flow; onResume skips restoring
     * the screen while it is set.
     */
    private boolean signInPending = false;

    /**
     * The server list rows and their titles hold 8 slots each, separate from the 10 help titles.
     */
    private View[] serverViews = new View[8];
    private TextView[] serverTitles = new TextView[8];
    /**
     * Rows are servers and columns the four seats; initServerList binds it and refreshServerList
     * shows one image per seat up to the announced player count.
     */
    private ImageView[][] playerImageViews;

    // Servers found on the local network - initialized in constructor
    private ArrayList<String> serverAddresses;
    /**
     * Parsed announcement of each found server: index i here and in serverAddresses belong to the
     * same sender, and the discovery callback adds to both only while fewer than 8 are held.
     */
    private ArrayList<JSONObject> serverData;

    /**
     * The card image grid is 8 by 4, built with reflection as an ImageView[8][4]. The two
     * server lists start empty and are filled in order as servers are found.
     */
    public MainActivity() {
        int[] dimensions = {8, 4};
        // Array.newInstance with {8, 4} gives the same shape as new ImageView[8][4]; every cell is
        // null until initServerList fills it.
        playerImageViews = (ImageView[][]) Array.newInstance(ImageView.class, dimensions);
        serverAddresses = new ArrayList<>();
        serverData = new ArrayList<>();
    }

    /**
     * Called when showMainMenu's slide-in finishes. The help list opens only while the
     * "first_time" preference is still true, and markFirstLaunchDone then stores false so later
     * launches skip it.
     */
    private void showFirstLaunchHelp() {
        if (isFirstLaunch()) {
            // Help screens draw the arrow and bubble with the help backgrounds; showChatLayout
            // switches them back to the chat ones.
            View arrow = findViewById(R.id.women_chat_arrow);
            arrow.setBackgroundResource(R.drawable.help_dialog_arrow_left);
            View content = findViewById(R.id.women_chat_content);
            content.setBackgroundResource(R.drawable.help_dialog_left);
            helpShowing = true;
            // All ten slots are hidden first so none left over from a room list stays visible.
            for (int i = 0; i < chatRoomIds.length; i++) {
                chatRoomButtons[i].setVisibility(View.GONE);
            }
            int count = 0;
            // One slot per help title. The count stops at the number of slots; with ten titles and
            // ten slots every title is shown.
            for (int pos = 0; pos < helpTitleIds.length; pos++) {
                String label = getResources().getString(helpTitleIds[pos]);
                chatRoomNames[pos].setText(label);
                chatRoomIcons[pos].setVisibility(View.GONE);
                chatRoomButtons[pos].setVisibility(View.VISIBLE);
                // Copied into a final local so each slot's listener opens its own help entry
                // rather than the last index of the loop.
                final int itemIndex = pos;
                chatRoomButtons[pos].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showHelpBubble(itemIndex, false);
                    }
                });
                count++;
                if (count >= chatRoomIds.length) break;
            }
            // The greeting comes from women_chat_first_time, with the time-of-day word filled in
            // by showGreeting.
            showGreeting(R.string.women_chat_first_time);
            chatRoomBackButton.setText(getResources().getString(R.string.women_chat_help_back));
            isFirstHelpPage = false;
            chatRoomBackButton.setOnClickListener(closeWomenChatListener);
            // Only the answer area and the slot list are shown; header, dialog, table, ranking,
            // welcome and help content are hidden.
            chatHeaderView.setVisibility(View.GONE);
            chatAnswerView.setVisibility(View.VISIBLE);
            chatDialogView.setVisibility(View.GONE);
            chatRoomView.setVisibility(View.VISIBLE);
            chatTableView.setVisibility(View.GONE);
            chatTopUserView.setVisibility(View.GONE);
            chatWelcomeView.setVisibility(View.GONE);
            chatHelpContentView.setVisibility(View.GONE);
            // When the chat panel is closed, the background and the panel fade in together and a
            // background tap closes both; when it is already open, only its arrow and bubble fade
            // in again.
            if (womenLayout.getVisibility() == View.GONE) {
                View bg = findViewById(R.id.layout_women_bg);
                bg.setOnClickListener(closeWomenChatListener);
                Animation fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                bg.setAnimation(fade);
                bg.setVisibility(View.VISIBLE);
                fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                womenLayout.setAnimation(fade);
                womenLayout.setVisibility(View.VISIBLE);
            } else {
                fadeInWomenChat();
            }
            // Written after the panel is set up, so the preference turns false only once the help
            // has actually been shown.
            markFirstLaunchDone();
        }
    }

    /**
     * Reuses the first two chat slots as rows labelled menu_tethering and menu_wifi that call
     * WifiUtils' settings helpers; it is shown when hosting or joining finds no usable address.
     */
    private void showConnectionMenu() {
        helpShowing = true;
        // All slots are hidden first so that only the two shortcut rows show.
        for (int i = 0; i < chatRoomIds.length; i++) {
            chatRoomButtons[i].setVisibility(View.GONE);
        }

        // Row 0: Tethering
        String tetherLabel = getResources().getString(R.string.menu_tethering);
        chatRoomNames[0].setText(tetherLabel);
        // The coin icon area of each slot is hidden, since these rows are actions and carry no
        // coin value.
        chatRoomIcons[0].setVisibility(View.GONE);
        chatRoomButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiUtils.openTetherSettings(MainActivity.this);
            }
        });
        chatRoomButtons[0].setVisibility(View.VISIBLE);

        // Row 1: WiFi
        String wifiLabel = getResources().getString(R.string.menu_wifi);
        chatRoomNames[1].setText(wifiLabel);
        chatRoomIcons[1].setVisibility(View.GONE);
        chatRoomButtons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiUtils.openWifiSettings(MainActivity.this);
            }
        });
        chatRoomButtons[1].setVisibility(View.VISIBLE);

        // Back button
        String noLabel = getResources().getString(R.string.menu_no);
        // The back button is relabelled with menu_no and closes the panel.
        chatRoomBackButton.setText(noLabel);
        chatRoomBackButton.setOnClickListener(closeWomenChatListener);

        // Show no wifi message
        String noWifi = getResources().getString(R.string.menu_no_wifi);
        // The no-Wi-Fi message replaces whatever the panel last showed.
        chatMessageText.setText(noWifi);
        chatAnswerView.setVisibility(View.VISIBLE);
        chatHeaderView.setVisibility(View.GONE);
        chatDialogView.setVisibility(View.GONE);
        chatRoomView.setVisibility(View.VISIBLE);
        chatTableView.setVisibility(View.GONE);
        chatTopUserView.setVisibility(View.GONE);
        chatWelcomeView.setVisibility(View.GONE);
        chatHelpContentView.setVisibility(View.GONE);

        if (womenLayout.getVisibility() == View.GONE) {
            View bg = findViewById(R.id.layout_women_bg);
            Animation fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            bg.setAnimation(fade);
            bg.setVisibility(View.VISIBLE);
            fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            womenLayout.setAnimation(fade);
            womenLayout.setVisibility(View.VISIBLE);
        } else {
            fadeInWomenChat();
        }
    }


		private View row2Button2;
		private View optionsPanel;
		private View overlayPanel;
		private ImageView logoImage;
		private ImageView headerLogo;
		private ImageView avatarBack;
		private ImageView sideImage;
		private ImageView cornerImage;
		/**
		 * Created in onCreate and cancelled in onDestroy. The chat, table, client, host and
		 * single-player loading paths each wait for its showAd callback before moving on.
		 */
		private InterstitialAdManager interstitialAd;
		/**
		 * Shown only with the chat screen: showChatLayout fades it in, and backToMainMenu,
		 * hideToUpdateScreen and onPause hide it again.
		 */
		private TextView userLevelText;
		/**
		 * Header texts are rewritten by each menu and loading screen; headerSubTitleExt is hidden
		 * only by the update screen and shown again by the others.
		 */
		private TextView headerTitle;
		private TextView headerSubTitle;
		private TextView headerSubTitleExt;
		private View userLevelImage;
		private View footerPanel;
		
	
	/**
	 * Both delay branches show an ad and then continue, but the late branch runs only if
	 * syncPending is still true when the ad finishes; clearing syncPending elsewhere
	 * cancels a pending move to the chat layout, while the immediate branch always continues.
	 */
	private void showLoadingScreen(){
		// The loading header shows the logo, the loading title and both sub-titles.
		headerLogo.setVisibility(View.VISIBLE);
		headerTitle.setText(resourceText(R.string.menu_loading));
		headerTitle.setVisibility(View.VISIBLE);
		headerSubTitle.setText(resourceText(R.string.dev));
		headerSubTitle.setVisibility(View.VISIBLE);
		headerSubTitleExt.setText(resourceText(R.string.domain));
		headerSubTitleExt.setVisibility(View.VISIBLE);
		
		// headerLayout is GONE when this runs, because hideMenuThenLoad reaches here only after
		// sliding it out or finding it hidden, so this slide-in always plays and starts the sync
		// chain.
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
		
		// Set before the slide-in starts, so the delayed continuations after the session sync can
		// tell whether the move on is still wanted when they fire.
		syncPending = true;
		anim.setAnimationListener(new Animation.AnimationListener() {
						
			@Override
			public void onAnimationStart(Animation animation) {}
						
			@Override
			public void onAnimationRepeat(Animation animation) {}
						
			@Override
			public void onAnimationEnd(Animation animation) {
				// Timing starts when the header has finished sliding in, so the 1.5 second
				// minimum covers only the sync and wait, not the animation.
				final long startTime = System.currentTimeMillis();
				
				// The callback decides between chat and the error handling; on success the login
				// date is recorded and the profile bar refreshed from the synced session before
				// any wait.
				SessionManager.syncSession(getBaseContext(), new SessionManager.Callback(){
					@Override
					public void onSuccess(){
						SessionManager.markLoginDate(getBaseContext());
						
						updateProfileViews();
						// The wait is 1500 minus the sync time: a 400 ms sync leaves a 1100 ms
						// delay, while a 1600 ms sync goes straight to the ad.
						final long elapsed = System.currentTimeMillis() - startTime;
						
						// keep the loading screen up for at least 1.5 seconds
						if (elapsed >= 1500){
							// transitioning is cleared inside the ad callback before
							// hideMenuThenShowChat, because that method returns at once while the
							// flag is set.
							interstitialAd.showAd(new InterstitialAdManager.AdCallback(){
								@Override
								public void onFinished(){
									transitioning = false;
									syncPending = false;
									hideMenuThenShowChat();
								}
							});
						}
						else handler.postDelayed(new Runnable(){
							@Override
							public void run(){
								interstitialAd.showAd(new InterstitialAdManager.AdCallback(){
									@Override
									public void onFinished(){
										transitioning = false;
										// Only this delayed path checks syncPending, because
										// something else may have cleared it during the remaining
										// wait; the immediate path clears it unconditionally
										// before continuing.
										if (syncPending){
											syncPending = false;
											hideMenuThenShowChat();
										}
									}
								});
							}
						}, 1500 - elapsed);
					}
					@Override
					public void onError(final int code, final String message){
						// Errors keep the same 1.5 second minimum as success, so the loading
						// header stays up at least that long either way.
						final long elapsed = System.currentTimeMillis() - startTime;
						
						if (elapsed >= 1500){
							interstitialAd.showAd(new InterstitialAdManager.AdCallback(){
								@Override
								public void onFinished(){
									// Both flags are cleared before the handlers below because
									// hideToUpdateScreen and backToMainMenu do nothing while
									// transitioning is true.
									transitioning = false;
									syncPending = false;
									// Code 607 hides the menu panels without a toast or reset; 603
									// and 608 show their own message, call updateProfileViews and reset
									// the screen state; any other code shows the server message
									// and resets without calling updateProfileViews.
									if (code == 607) hideToUpdateScreen();
									else if (code == 603){
										// 603 and 608 use the app's own message strings instead of
										// the server's message.
										showToast(getResources().getString(R.string.error_account_banned));
										updateProfileViews();
										backToMainMenu();
									}
									else if (code == 608){
										showToast(getResources().getString(R.string.error_account_not_found));
										updateProfileViews();
										backToMainMenu();
									}
									else{
										showToast(message);
										backToMainMenu();
									}
								}
							});
						}
						else handler.postDelayed(new Runnable(){
							@Override
							public void run(){
								// Like the success path, the delayed error handling still shows
								// the ad before any message.
								interstitialAd.showAd(new InterstitialAdManager.AdCallback(){
									@Override
									public void onFinished(){
										transitioning = false;
										// The error handling runs only if syncPending survived
										// the wait, so a cleared flag drops the error toast and
										// reset as well as the success path.
										if (syncPending){
											syncPending = false;
											if (code == 607) hideToUpdateScreen();
											else if (code == 603){
												showToast(getResources().getString(R.string.error_account_banned));
												updateProfileViews();
												backToMainMenu();
											}
											else if (code == 608){
												showToast(getResources().getString(R.string.error_account_not_found));
												updateProfileViews();
												backToMainMenu();
											}
											else{
												showToast(message);
												backToMainMenu();
											}
										}
									}
								});
							}
						}, 1500 - elapsed);
					}
				});
			}
		});
		
		// The animation, and with it the whole sync chain, starts only once the header becomes
		// visible here; the listener is attached before, so onAnimationEnd is not missed.
		headerLayout.setAnimation(anim);
		headerLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides every visible menu panel, then shows the loading screen and syncs the session before
	 * moving to chat. Without a valid session it calls hideToSignInMenu(2) instead; if the user already
	 * logged in today it skips loading and goes straight to chat.
	 */
	private void hideMenuThenLoad(){
		// Without a valid session the sign-in menu opens with state 2, so a later successful
		// sign-in continues to the chat screen.
		if (SessionManager.hasValidSession(getBaseContext())){
			if (transitioning) return;
			// hideMenuThenShowChat has its own guard and raises the flag itself, so this branch
			// leaves it alone.
			if (SessionManager.isLoggedInToday(getBaseContext()))
				hideMenuThenShowChat();
			else{
				// From here the flag stays raised through the whole loading screen and is cleared
				// only in the ad callbacks of showLoadingScreen.
				transitioning = true;
				animationsDone = 0;
				animationsTotal = 0;
				
				// All seven panels that can be on screen are counted, chat panel and bars
				// included, so the loading header starts from an empty screen.
				if (womenLayout.getVisibility() == View.VISIBLE) animationsTotal++;
				if (profileLayout.getVisibility() == View.VISIBLE) animationsTotal++;
				if (utilsLayout.getVisibility() == View.VISIBLE) animationsTotal++;
				if (headerLayout.getVisibility() == View.VISIBLE) animationsTotal++;
				if (rowLayout1.getVisibility() == View.VISIBLE) animationsTotal++;
				if (rowLayout2.getVisibility() == View.VISIBLE) animationsTotal++;
				if (rowLayout3.getVisibility() == View.VISIBLE) animationsTotal++;
				
				// One listener serves all panels below; with the header and three rows visible,
				// animationsTotal is 4 and showLoadingScreen runs on the fourth end.
				if (animationsTotal > 0){
					Animation.AnimationListener animListener = new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							animationsDone++;
							if (animationsDone == animationsTotal) showLoadingScreen();
						}
					};
					
					if (womenLayout.getVisibility() == View.VISIBLE){
						// The chat panel fades while the bars slide up and the rows slide down.
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
						anim.setAnimationListener(animListener);
						womenLayout.setAnimation(anim);
						womenLayout.setVisibility(View.GONE);
					}
					
					if (profileLayout.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
						anim.setAnimationListener(animListener);
						profileLayout.setAnimation(anim);
						profileLayout.setVisibility(View.GONE);
					}
					
					if (utilsLayout.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
						anim.setAnimationListener(animListener);
						utilsLayout.setAnimation(anim);
						utilsLayout.setVisibility(View.GONE);
					}
					
					if (headerLayout.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
						anim.setAnimationListener(animListener);
						headerLayout.setAnimation(anim);
						headerLayout.setVisibility(View.GONE);
					}
					
					if (rowLayout1.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
						anim.setAnimationListener(animListener);
						rowLayout1.setAnimation(anim);
						rowLayout1.setVisibility(View.GONE);
					}
					
					if (rowLayout2.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
						anim.setAnimationListener(animListener);
						rowLayout2.setAnimation(anim);
						rowLayout2.setVisibility(View.GONE);
					}
					
					if (rowLayout3.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
						anim.setAnimationListener(animListener);
						rowLayout3.setAnimation(anim);
						rowLayout3.setVisibility(View.GONE);
					}
				}
				else showLoadingScreen();
			}
		}
		else hideToSignInMenu(2);
	}
	
	/**
	 * Second half of hideMenuThenShowChat: it fills the chat panel and brings in the level text
	 * and image, the chat panel and the two bars when they are GONE.
	 */
	private void showChatLayout(){
		// Discovery is stopped, since the chat screen replaces any server list.
		stopServerSearch();
		animationsDone = 0;
		animationsTotal = 0;
		
		// The chat arrow and bubble backgrounds replace the help ones that help screens set.
		findViewById(R.id.women_chat_arrow).setBackgroundResource(R.drawable.game_navigation_chat_arrow_left);
		findViewById(R.id.women_chat_content).setBackgroundResource(R.drawable.game_navigation_chat_left);
		// The welcome text and buttons are filled before the panel fades in, so the panel never
		// appears with an old screen.
		showWelcome();
		
		// count the panels that still have to be animated in
		if (userLevelText.getVisibility() == View.GONE) animationsTotal++;
		if (userLevelImage.getVisibility() == View.GONE) animationsTotal++;
		if (womenLayout.getVisibility() == View.GONE) animationsTotal++;
		if (profileLayout.getVisibility() == View.GONE) animationsTotal++;
		if (utilsLayout.getVisibility() == View.GONE) animationsTotal++;
		
		if (animationsTotal > 0){
			Animation.AnimationListener animListener = new Animation.AnimationListener() {
							
				@Override
				public void onAnimationStart(Animation animation) {}
							
				@Override
				public void onAnimationRepeat(Animation animation) {}
							
				@Override
				public void onAnimationEnd(Animation animation) {
					animationsDone++;
					if (animationsDone == animationsTotal){
						// This ends the transition that hideMenuThenShowChat started.
						transitioning = false;
					}
				}
			};
			
			if (userLevelText.getVisibility() == View.GONE){
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
				anim.setAnimationListener(animListener);
				userLevelText.setAnimation(anim);
				userLevelText.setVisibility(View.VISIBLE);
			}
			if (userLevelImage.getVisibility() == View.GONE){
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
				anim.setAnimationListener(animListener);
				userLevelImage.setAnimation(anim);
				userLevelImage.setVisibility(View.VISIBLE);
			}
			if (womenLayout.getVisibility() == View.GONE){
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
				anim.setAnimationListener(animListener);
				womenLayout.setAnimation(anim);
				womenLayout.setVisibility(View.VISIBLE);
			}
			if (profileLayout.getVisibility() == View.GONE){
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
				anim.setAnimationListener(animListener);
				profileLayout.setAnimation(anim);
				profileLayout.setVisibility(View.VISIBLE);
			}
			if (utilsLayout.getVisibility() == View.GONE){
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
				anim.setAnimationListener(animListener);
				utilsLayout.setAnimation(anim);
				utilsLayout.setVisibility(View.VISIBLE);
			}
		}
		else transitioning = false;
	}
	
	/**
	 * Sets screenState to 2 and hides the header and the menu rows before showing the chat
	 * layout. It reuses the shared counters, so it must not overlap another transition.
	 */
	private void hideMenuThenShowChat(){
		if (SessionManager.hasValidSession(getBaseContext())){
			if (transitioning) return;
			// Stored before any animation, so onResume rebuilds the chat screen while the session
			// is valid and onBackPressed returns to the main menu from it.
			screenState = 2;
			transitioning = true;
			animationsDone = 0;
			animationsTotal = 0;
			
			// Only the header and the rows are hidden; the bars and the chat panel are left for
			// showChatLayout, which brings them in only if GONE.
			if (headerLayout.getVisibility() == View.VISIBLE) animationsTotal++;
			if (rowLayout1.getVisibility() == View.VISIBLE) animationsTotal++;
			if (rowLayout2.getVisibility() == View.VISIBLE) animationsTotal++;
			if (rowLayout3.getVisibility() == View.VISIBLE) animationsTotal++;
			
			if (animationsTotal > 0){
				Animation.AnimationListener animListener = new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						animationsDone++;
						if (animationsDone == animationsTotal){
							showChatLayout();
						}
					}
				};
				
				if (headerLayout.getVisibility() == View.VISIBLE){
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
					anim.setAnimationListener(animListener);
					headerLayout.setAnimation(anim);
					headerLayout.setVisibility(View.GONE);
				}
				
				if (rowLayout1.getVisibility() == View.VISIBLE){
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
					anim.setAnimationListener(animListener);
					rowLayout1.setAnimation(anim);
					rowLayout1.setVisibility(View.GONE);
				}
				
				if (rowLayout2.getVisibility() == View.VISIBLE){
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
					anim.setAnimationListener(animListener);
					rowLayout2.setAnimation(anim);
					rowLayout2.setVisibility(View.GONE);
				}
				
				if (rowLayout3.getVisibility() == View.VISIBLE){
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
					anim.setAnimationListener(animListener);
					rowLayout3.setAnimation(anim);
					rowLayout3.setVisibility(View.GONE);
				}
			}
			else showChatLayout();
		}
		else hideToSignInMenu(2);
	}
	
	/**
	 * Reward variant of showLoadingScreen: it syncs the session behind the same loading header but
	 * ends by returning to the main menu with the reward offer open, and shows no ad.
	 */
	private void showLoadingForReward(){
		headerLogo.setVisibility(View.VISIBLE);
		headerTitle.setText(resourceText(R.string.menu_loading));
		headerTitle.setVisibility(View.VISIBLE);
		headerSubTitle.setText(resourceText(R.string.dev));
		headerSubTitle.setVisibility(View.VISIBLE);
		headerSubTitleExt.setText(resourceText(R.string.domain));
		headerSubTitleExt.setVisibility(View.VISIBLE);
		
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
		
		// Set before the slide so the delayed continuations can tell whether a back press
		// cancelled them.
		syncPending = true;
		anim.setAnimationListener(new Animation.AnimationListener() {
						
			@Override
			public void onAnimationStart(Animation animation) {}
						
			@Override
			public void onAnimationRepeat(Animation animation) {}
						
			@Override
			public void onAnimationEnd(Animation animation) {
				final long startTime = System.currentTimeMillis();
				
				SessionManager.syncSession(getBaseContext(), new SessionManager.Callback(){
					@Override
					public void onSuccess(){
						SessionManager.markLoginDate(getBaseContext());
						
						updateProfileViews();
						final long elapsed = System.currentTimeMillis() - startTime;
						
						// keep the loading screen up for at least 1.5 seconds
						if (elapsed >= 1500){
							// Cleared before backToMainMenu, which does nothing while
							// transitioning is true.
							transitioning = false;
							syncPending = false;
							backToMainMenu();
							// showRewardOffer runs after backToMainMenu has counted its panels.
							// The chat panel is GONE at that point, so it is not faded out and the
							// offer stays up while the menu slides in.
							showRewardOffer();
						}
						else handler.postDelayed(new Runnable(){
							@Override
							public void run(){
								// Cleared before the syncPending check so the menu is unlocked
								// even when a back press already handled the return.
								transitioning = false;
								// The delayed success continues only if syncPending is still
								// set; the transitioning flag is cleared either way so the menu
								// does not stay locked.
								if (syncPending){
									syncPending = false;
									backToMainMenu();
									showRewardOffer();
								}
							}
						}, 1500 - elapsed);
					}
					@Override
					public void onError(final int code, final String message){
						final long elapsed = System.currentTimeMillis() - startTime;
						
						// No ad runs on this path, so the flags are cleared and the error handled
						// as soon as the wait is over.
						if (elapsed >= 1500){
							transitioning = false;
							syncPending = false;
							// Error codes are handled the same way as in showLoadingScreen: 607
							// hides the menu panels, 603 and 608 show their own message and call
							// updateProfileViews, and other codes show the server message.
							if (code == 607) hideToUpdateScreen();
							else if (code == 603){
								showToast(getResources().getString(R.string.error_account_banned));
								updateProfileViews();
								backToMainMenu();
							}
							else if (code == 608){
								showToast(getResources().getString(R.string.error_account_not_found));
								updateProfileViews();
								backToMainMenu();
							}
							else{
								showToast(message);
								backToMainMenu();
							}
						}
						else handler.postDelayed(new Runnable(){
							@Override
							public void run(){
								transitioning = false;
								if (syncPending){
									syncPending = false;
									if (code == 607) hideToUpdateScreen();
									else if (code == 603){
										showToast(getResources().getString(R.string.error_account_banned));
										updateProfileViews();
										backToMainMenu();
									}
									else if (code == 608){
										showToast(getResources().getString(R.string.error_account_not_found));
										updateProfileViews();
										backToMainMenu();
									}
									else{
										showToast(message);
										backToMainMenu();
									}
								}
							}
						}, 1500 - elapsed);
					}
				});
			}
		});
		
		headerLayout.setAnimation(anim);
		headerLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reward variant of hideMenuThenLoad: with a login already recorded today it shows the reward
	 * offer at once, otherwise it hides the panels, then loads and syncs. Without a valid session
	 * it calls hideToSignInMenu(3) rather than hideToSignInMenu(2).
	 */
	private void hideMenuThenLoadForReward(){
		if (SessionManager.hasValidSession(getBaseContext())){
			if (transitioning) return;
			// This branch moves no panel and leaves the flag as it is, so the offer opens over the
			// current screen.
			if (SessionManager.isLoggedInToday(getBaseContext()))
				showRewardOffer();
			else{
				// The flag stays raised until one of the callbacks in showLoadingForReward clears
				// it.
				transitioning = true;
				animationsDone = 0;
				animationsTotal = 0;
				
				if (womenLayout.getVisibility() == View.VISIBLE) animationsTotal++;
				if (profileLayout.getVisibility() == View.VISIBLE) animationsTotal++;
				if (utilsLayout.getVisibility() == View.VISIBLE) animationsTotal++;
				if (headerLayout.getVisibility() == View.VISIBLE) animationsTotal++;
				if (rowLayout1.getVisibility() == View.VISIBLE) animationsTotal++;
				if (rowLayout2.getVisibility() == View.VISIBLE) animationsTotal++;
				if (rowLayout3.getVisibility() == View.VISIBLE) animationsTotal++;
				
				if (animationsTotal > 0){
					Animation.AnimationListener animListener = new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							animationsDone++;
							// The last slide-out starts the reward loading header.
							if (animationsDone == animationsTotal) showLoadingForReward();
						}
					};
					
					if (womenLayout.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
						anim.setAnimationListener(animListener);
						womenLayout.setAnimation(anim);
						womenLayout.setVisibility(View.GONE);
					}
					
					if (profileLayout.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
						anim.setAnimationListener(animListener);
						profileLayout.setAnimation(anim);
						profileLayout.setVisibility(View.GONE);
					}
					
					if (utilsLayout.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
						anim.setAnimationListener(animListener);
						utilsLayout.setAnimation(anim);
						utilsLayout.setVisibility(View.GONE);
					}
					
					if (headerLayout.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
						anim.setAnimationListener(animListener);
						headerLayout.setAnimation(anim);
						headerLayout.setVisibility(View.GONE);
					}
					
					if (rowLayout1.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
						anim.setAnimationListener(animListener);
						rowLayout1.setAnimation(anim);
						rowLayout1.setVisibility(View.GONE);
					}
					
					if (rowLayout2.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
						anim.setAnimationListener(animListener);
						rowLayout2.setAnimation(anim);
						rowLayout2.setVisibility(View.GONE);
					}
					
					if (rowLayout3.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
						anim.setAnimationListener(animListener);
						rowLayout3.setAnimation(anim);
						rowLayout3.setVisibility(View.GONE);
					}
				}
				else showLoadingForReward();
			}
		}
		else hideToSignInMenu(3);
	}

	/**
	 * The row tiles and their images and texts are rebound by each menu screen's show step, so a
	 * tile's meaning comes from the screen, not from the view.
	 */
	private View row1Button2;
	private View row2Button1;
	private View row3Button2;

	private ImageView row1Button1Image;
	private ImageView row1Button2Image;
	private ImageView row2Button1Image;
	private ImageView row2Button2Image;
	private ImageView logoIcon;
	private ImageView row3Button2Image;
	private ImageView statusIcon;
	private ImageView bannerIcon;

	private TextView row1Button1Title;
	private TextView row1Button1SubTitle;
	private TextView row1Button2Title;
	private TextView row1Button2SubTitle;
	private TextView row2Button1Title;
	private TextView row2Button1SubTitle;
	private TextView row2Button2Title;
	private TextView row2Button2SubTitle;
	private TextView row3Button2Title;
	private TextView row3Button2SubTitle;

	private View row3Button1;

	/**
	 * Fills the menu tiles with the 2, 3 and 4 player choices, settings and back, then slides in
	 * any hidden panels. It never sets the transitioning flag itself; it only clears it when its
	 * slide-in is done. It is reached as the last step of hideToSinglePlayerMenu.
	 */
	private void showSinglePlayerMenu() {
		// Each menu show step stops discovery; only showRefreshMenu starts it, so leaving the
		// server list by any route ends the search.
		stopServerSearch();
		
		headerLogo.setVisibility(View.GONE);
		
		// The title joins two resources with a space: menu_single then menu_player.
		String gameTitle = resourceText(R.string.menu_single) + " " + resourceText(R.string.menu_player);
		this.headerTitle.setText(gameTitle);
		this.headerSubTitle.setText(this.resourceText(R.string.dev));
		this.headerSubTitleExt.setText(this.resourceText(R.string.domain));
		
		headerTitle.setVisibility(View.VISIBLE);
		headerSubTitle.setVisibility(View.VISIBLE);
		headerSubTitleExt.setVisibility(View.VISIBLE);
		
		row1Button1.setVisibility(View.VISIBLE);
		row1Button1Image.setImageResource(R.mipmap.ic_2_player);
		row1Button1.setOnClickListener(twoPlayerListener);
		// The tile titles are the literal player counts, the same counts the listeners pass on.
		row1Button1Title.setText("2");
		row1Button1SubTitle.setText(resourceText(R.string.menu_player));
		row1Button1SubTitle.setVisibility(View.VISIBLE);
		
		row1Button2.setVisibility(View.VISIBLE);
		row1Button2.setOnClickListener(threePlayerListener);
		row1Button2Image.setImageResource(R.mipmap.ic_3_player);
		row1Button2Title.setText("3");
		row1Button2SubTitle.setText(resourceText(R.string.menu_player));
		row1Button2SubTitle.setVisibility(View.VISIBLE);		
		
		row2Button1.setVisibility(View.VISIBLE);
		row2Button1.setOnClickListener(fourPlayerListener);
		row2Button1Image.setImageResource(R.mipmap.ic_4_player);
		row2Button1Title.setText("4");
		row2Button1SubTitle.setText(resourceText(R.string.menu_player));
		row2Button1SubTitle.setVisibility(View.VISIBLE);		
		
		row2Button2.setVisibility(View.VISIBLE);
		row2Button2.setOnClickListener(singlePlayerSettingsListener);
		row2Button2Image.setImageResource(R.mipmap.ic_settting);
		row2Button2Title.setText(resourceText(R.string.menu_settings));
		row2Button2SubTitle.setVisibility(View.GONE);		

		// INVISIBLE keeps the empty slot's space, so the back tile stays in the right-hand
		// position of row 3.
		this.row3Button1.setVisibility(View.INVISIBLE);
		
		row3Button2.setVisibility(View.VISIBLE);
		row3Button2.setOnClickListener(backListener);
		row3Button2Image.setImageResource(R.mipmap.ic_back);
		row3Button2Title.setText(resourceText(R.string.menu_back));
		row3Button2SubTitle.setText(resourceText(R.string.menu_back_to_main_menu));
		row3Button2SubTitle.setVisibility(View.VISIBLE);

		// Only panels that are GONE are counted; panels still on screen, such as bars left by the
		// previous screen, stay without animating.
		animationsDone = 0;
		animationsTotal = 0;

		if (this.profileLayout.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (utilsLayout.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (headerLayout.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (rowLayout1.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (rowLayout2.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (rowLayout3.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (animationsTotal > 0) {

			Animation.AnimationListener animationListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					animationsDone++;

					if (animationsDone == animationsTotal) {
						transitioning = false;
					}

				}

			};

			// Bars and header slide up into place, while rows use slide_down_in_3, _2 and _1 from
			// the top row down.
			if (this.profileLayout.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
				a.setAnimationListener(animationListener);
				this.profileLayout.setAnimation(a);
				this.profileLayout.setVisibility(View.VISIBLE);
			}

			if (utilsLayout.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
				a.setAnimationListener(animationListener);
				utilsLayout.setAnimation(a);
				utilsLayout.setVisibility(View.VISIBLE);
			}

			if (headerLayout.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
				a.setAnimationListener(animationListener);
				headerLayout.setAnimation(a);
				headerLayout.setVisibility(View.VISIBLE);
			}

			if (rowLayout1.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_in_3);
				a.setAnimationListener(animationListener);
				rowLayout1.setAnimation(a);
				rowLayout1.setVisibility(View.VISIBLE);
			}

			if (rowLayout2.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_in_2);
				a.setAnimationListener(animationListener);
				rowLayout2.setAnimation(a);
				rowLayout2.setVisibility(View.VISIBLE);
			}

			if (rowLayout3.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_in_1);
				a.setAnimationListener(animationListener);
				rowLayout3.setAnimation(a);
				rowLayout3.setVisibility(View.VISIBLE);
			}

		} else {
			// With nothing to slide in, the transition ends at once.
			transitioning = false;
		}

	}

	/**
	 * Hides the visible panels and then builds the single-player menu. Calls made while another transition
	 * is running are ignored.
	 */
	private void hideToSinglePlayerMenu() {
		if (!transitioning) {
			
			// The flag is raised before any animation starts. It stays raised until the slide-in
			// that showSinglePlayerMenu starts has finished.
			screenState = 4;
			transitioning = true;
			animationsDone = 0;
			animationsTotal = 0;

			// The profile and utility bars are not hidden here; showSinglePlayerMenu slides them
			// in only if a previous screen, such as single-player settings, left them GONE.
			if (headerLayout.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			// Counted so that returning from settings slides the settings panel out with the rows.
			if (settingsLayout.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (rowLayout1.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (rowLayout2.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (rowLayout3.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (animationsTotal > 0) {

				Animation.AnimationListener animationListener = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						animationsDone++;
						if (animationsDone == animationsTotal) {
							showSinglePlayerMenu();
						}
					}

				};

				if (headerLayout.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_out);
					a.setAnimationListener(animationListener);
					headerLayout.setAnimation(a);
					headerLayout.setVisibility(View.GONE);
				}

				if (settingsLayout.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_1);
					a.setAnimationListener(animationListener);
					settingsLayout.setAnimation(a);
					settingsLayout.setVisibility(View.GONE);
				}

				if (rowLayout1.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_1);
					a.setAnimationListener(animationListener);
					rowLayout1.setAnimation(a);
					rowLayout1.setVisibility(View.GONE);
				}

				if (rowLayout2.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_2);
					a.setAnimationListener(animationListener);
					rowLayout2.setAnimation(a);
					rowLayout2.setVisibility(View.GONE);
				}

				if (rowLayout3.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_3);
					a.setAnimationListener(animationListener);
					rowLayout3.setAnimation(a);
					rowLayout3.setVisibility(View.GONE);
				}

			} else {
				// With nothing on screen, for example after onPause hid every panel, the menu is
				// built at once.
				showSinglePlayerMenu();
			}

		}

	}

	/**
	 * Slides out the visible panels and then calls showSettings(true). It is ignored while a
	 * transition is in progress. utilsLayout is neither counted nor animated here, so it stays as
	 * it is.
	 */
	private void hideToSinglePlayerSettings() {
		if (!transitioning) {

			// State 5: a back press returns to the single-player menu and onResume reopens these
			// settings.
			screenState = 5;
			transitioning = true;
			animationsDone = 0;
			animationsTotal = 0;

			// The profile bar leaves because showSettings does not bring it back; it returns when
			// a menu show step finds it GONE.
			if (profileLayout.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (headerLayout.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (rowLayout1.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (rowLayout2.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (rowLayout3.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (animationsTotal > 0) {

				Animation.AnimationListener animationListener = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						animationsDone++;
						if (animationsDone == animationsTotal) {
							// showSettings(true) binds save and back to the single-player menu.
							showSettings(true);
						}

					}

				};

				if (profileLayout.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_out);
					a.setAnimationListener(animationListener);
					profileLayout.setAnimation(a);
					profileLayout.setVisibility(View.GONE);
				}

				if (headerLayout.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_out);
					a.setAnimationListener(animationListener);
					headerLayout.setAnimation(a);
					headerLayout.setVisibility(View.GONE);
				}

				if (rowLayout1.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_1);
					a.setAnimationListener(animationListener);
					rowLayout1.setAnimation(a);
					rowLayout1.setVisibility(View.GONE);
				}

				if (rowLayout2.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_2);
					a.setAnimationListener(animationListener);
					rowLayout2.setAnimation(a);
					rowLayout2.setVisibility(View.GONE);
				}

				if (rowLayout3.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_3);
					a.setAnimationListener(animationListener);
					rowLayout3.setAnimation(a);
					rowLayout3.setVisibility(View.GONE);
				}

			} else {
				showSettings(true);
			}

		}

	}
	
	/**
	 * Same pattern as showSinglePlayerMenu, with the tiles bound to server, client, how to play and back.
	 * rowLayout3 is not counted or slid in here. The second back button is made INVISIBLE
	 * rather than GONE, so it still takes up its place in the layout.
	 */
	private void showMultiplayerMenu() {
		// Discovery stops here, which ends a search left running by the server list;
		// transitionToMultiplayerMenu has already slid that list out.
		stopServerSearch();
		
		headerLogo.setVisibility(View.GONE);

		String gameTitle = resourceText(R.string.menu_multi) + " " + resourceText(R.string.menu_player);
		this.headerTitle.setText(gameTitle);
		this.headerSubTitle.setText(this.resourceText(R.string.dev));
		this.headerSubTitleExt.setText(this.resourceText(R.string.domain));
		
		headerTitle.setVisibility(View.VISIBLE);
		headerSubTitle.setVisibility(View.VISIBLE);
		headerSubTitleExt.setVisibility(View.VISIBLE);
		
		row1Button1.setVisibility(View.VISIBLE);
		// These listeners replace the ones set by showSinglePlayerMenu on the same views.
		row1Button1.setOnClickListener(hostMenuListener);
		row1Button1Image.setImageResource(R.mipmap.ic_server);
		row1Button1Title.setText(resourceText(R.string.menu_server));
		row1Button1SubTitle.setText(resourceText(R.string.menu_game));
		row1Button1SubTitle.setVisibility(View.VISIBLE);
		
		row1Button2.setVisibility(View.VISIBLE);
		row1Button2.setOnClickListener(clientListener);
		row1Button2Image.setImageResource(R.mipmap.ic_client);
		row1Button2Title.setText(resourceText(R.string.menu_client));
		row1Button2SubTitle.setText(resourceText(R.string.menu_player));
		row1Button2SubTitle.setVisibility(View.VISIBLE);		
		
		row2Button1.setVisibility(View.VISIBLE);
		// The how-to-play tile opens help entry 6 directly.
		row2Button1.setOnClickListener(howToPlayListener);
		row2Button1Image.setImageResource(R.mipmap.ic_how);
		row2Button1Title.setText(resourceText(R.string.menu_how_to));
		row2Button1SubTitle.setText(resourceText(R.string.menu_play));
		row2Button1SubTitle.setVisibility(View.VISIBLE);		
		
		row2Button2.setVisibility(View.VISIBLE);
		row2Button2.setOnClickListener(backListener);
		row2Button2Image.setImageResource(R.mipmap.ic_back);
		row2Button2Title.setText(resourceText(R.string.menu_back));
		row2Button2SubTitle.setText(resourceText(R.string.menu_back_to_main_menu));
		row2Button2SubTitle.setVisibility(View.VISIBLE);		
		
		this.row3Button1.setVisibility(View.INVISIBLE);
		
		row3Button2.setVisibility(View.INVISIBLE);

		animationsDone = 0;
		animationsTotal = 0;

		if (this.profileLayout.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (utilsLayout.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (headerLayout.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (rowLayout1.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (rowLayout2.getVisibility() == View.GONE) {
			animationsTotal++;
		}


		if (animationsTotal > 0) {

			Animation.AnimationListener animationListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					animationsDone++;

					if (animationsDone == animationsTotal) {
						transitioning = false;
					}

				}

			};

			if (this.profileLayout.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
				a.setAnimationListener(animationListener);
				this.profileLayout.setAnimation(a);
				this.profileLayout.setVisibility(View.VISIBLE);
			}

			if (utilsLayout.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
				a.setAnimationListener(animationListener);
				utilsLayout.setAnimation(a);
				utilsLayout.setVisibility(View.VISIBLE);
			}

			if (headerLayout.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
				a.setAnimationListener(animationListener);
				headerLayout.setAnimation(a);
				headerLayout.setVisibility(View.VISIBLE);
			}

			if (rowLayout1.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_in_3);
				a.setAnimationListener(animationListener);
				rowLayout1.setAnimation(a);
				rowLayout1.setVisibility(View.VISIBLE);
			}

			if (rowLayout2.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_in_2);
				a.setAnimationListener(animationListener);
				rowLayout2.setAnimation(a);
				rowLayout2.setVisibility(View.VISIBLE);
			}

		} else {
			transitioning = false;
		}

	}

	/**
	 * Hides the visible panels, including serverListLayout, and then builds the multiplayer menu.
	 * Calls made while a transition is running are dropped.
	 */
	private void transitionToMultiplayerMenu() {
		if (!transitioning) {
			
			// State 6: a back press from this menu returns to the main menu, and onResume rebuilds
			// it.
			screenState = 6;
			transitioning = true;
			animationsDone = 0;
			animationsTotal = 0;

			if (headerLayout.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			// Counted so that returning from the server list slides the list out before the menu
			// rows come in.
			if (serverListLayout.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (rowLayout1.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (rowLayout2.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (rowLayout3.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (animationsTotal > 0) {

				Animation.AnimationListener animationListener = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						animationsDone++;
						if (animationsDone == animationsTotal) {
							showMultiplayerMenu();
						}
					}

				};

				if (headerLayout.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_out);
					a.setAnimationListener(animationListener);
					headerLayout.setAnimation(a);
					headerLayout.setVisibility(View.GONE);
				}

				if (serverListLayout.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_1);
					a.setAnimationListener(animationListener);
					serverListLayout.setAnimation(a);
					serverListLayout.setVisibility(View.GONE);
				}

				if (rowLayout1.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_1);
					a.setAnimationListener(animationListener);
					rowLayout1.setAnimation(a);
					rowLayout1.setVisibility(View.GONE);
				}

				if (rowLayout2.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_2);
					a.setAnimationListener(animationListener);
					rowLayout2.setAnimation(a);
					rowLayout2.setVisibility(View.GONE);
				}

				if (rowLayout3.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_3);
					a.setAnimationListener(animationListener);
					rowLayout3.setAnimation(a);
					rowLayout3.setVisibility(View.GONE);
				}

			} else {
				showMultiplayerMenu();
			}

		}

	}

    /**
     * The screen states 7 host menu, 8 host settings and 9 server list, used alongside the literal
     * 0 to 6 in onBackPressed and onResume.
     */
    private static final int SCREEN_HOST_MENU = 7;
    private static final int SCREEN_HOST_SETTINGS = 8;
    private static final int SCREEN_SERVER_LIST = 9;

    private ImageView avatarRight;
    private ImageView titleImage;
    private ImageView bannerImage;
    private ImageView badgeImage;
    private ImageView row3Button1Image;
    private TextView row3Button1Title;
    private TextView row3Button1SubTitle;
    private ImageView avatarTop;
    private ImageView avatarCenter;

    /**
     * Builds the player-count menu (2, 3 or 4 players, settings and back) and slides in whichever
     * panels are hidden. It is reached as the end step of hideToHostMenu, which has already set
     * transitioning; this method is what clears it.
     */
    private void showHostMenu(){
        // The search from the server list is stopped before the host tiles are bound.
        stopServerSearch();

        headerLogo.setVisibility(View.GONE);

        String title = resourceText(R.string.menu_multi)+" "+resourceText(R.string.menu_player);
        headerTitle.setText(title);
        headerSubTitle.setText(resourceText(R.string.dev));
        headerSubTitleExt.setText(resourceText(R.string.domain));

        headerTitle.setVisibility(View.VISIBLE);
        headerSubTitle.setVisibility(View.VISIBLE);
        headerSubTitleExt.setVisibility(View.VISIBLE);


        row1Button1.setVisibility(View.VISIBLE);
        // These listeners go through hostIfNetworkAvailable, so the network is checked before
        // anything slides out.
        row1Button1.setOnClickListener(hostTwoPlayerListener);
        row1Button1Image.setImageResource(R.mipmap.ic_2_player);
        row1Button1Title.setText("2");
        row1Button1SubTitle.setText(resourceText(R.string.menu_player));
        row1Button1SubTitle.setVisibility(View.VISIBLE);

        row1Button2.setVisibility(View.VISIBLE);
        row1Button2.setOnClickListener(hostThreePlayerListener);
        row1Button2Image.setImageResource(R.mipmap.ic_3_player);
        row1Button2Title.setText("3");
        row1Button2SubTitle.setText(resourceText(R.string.menu_player));
        row1Button2SubTitle.setVisibility(View.VISIBLE);

        row2Button1.setVisibility(View.VISIBLE);
        row2Button1.setOnClickListener(hostFourPlayerListener);
        row2Button1Image.setImageResource(R.mipmap.ic_4_player);
        row2Button1Title.setText("4");
        row2Button1SubTitle.setText(resourceText(R.string.menu_player));
        row2Button1SubTitle.setVisibility(View.VISIBLE);

        row2Button2.setVisibility(View.VISIBLE);
        row2Button2.setOnClickListener(hostSettingsListener);
        row2Button2Image.setImageResource(R.mipmap.ic_settting);
        row2Button2Title.setText(resourceText(R.string.menu_settings));
        row2Button2SubTitle.setVisibility(View.GONE);

        row3Button1.setVisibility(View.INVISIBLE);

        row3Button2.setVisibility(View.VISIBLE);
        // Back goes to the multiplayer menu, and row 3's sub-title is hidden.
        row3Button2.setOnClickListener(backToMultiplayerListener);
        row3Button2Image.setImageResource(R.mipmap.ic_back);
        row3Button2Title.setText(resourceText(R.string.menu_back));
        row3Button2SubTitle.setVisibility(View.GONE);

        //animation
        animationsDone = 0;
        animationsTotal = 0;
        if (profileLayout.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (utilsLayout.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (headerLayout.getVisibility() == View.GONE) {
            animationsTotal++;
        }

        if (rowLayout1.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (rowLayout2.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (rowLayout3.getVisibility() == View.GONE) {
            animationsTotal++;
        }

        if (animationsTotal > 0) {
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationsDone++;
                    if (animationsDone == animationsTotal) {
                        transitioning = false;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            if (profileLayout.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                a.setAnimationListener(listener);
                profileLayout.setAnimation(a);
                profileLayout.setVisibility(View.VISIBLE);
            }
            if (utilsLayout.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                a.setAnimationListener(listener);
                utilsLayout.setAnimation(a);
                utilsLayout.setVisibility(View.VISIBLE);
            }
            if (headerLayout.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                a.setAnimationListener(listener);
                headerLayout.setAnimation(a);
                headerLayout.setVisibility(View.VISIBLE);
            }
            if (rowLayout1.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_3);
                a.setAnimationListener(listener);
                rowLayout1.setAnimation(a);
                rowLayout1.setVisibility(View.VISIBLE);

            }
            if (rowLayout2.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_2);
                a.setAnimationListener(listener);
                rowLayout2.setAnimation(a);
                rowLayout2.setVisibility(View.VISIBLE);
            }
            if (rowLayout3.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_1);
                a.setAnimationListener(listener);
                rowLayout3.setAnimation(a);
                rowLayout3.setVisibility(View.VISIBLE);
            }

        } else {
            transitioning = false;
        }

    }

    private void hideToHostMenu(){
        // A second call while a switch runs is dropped, so rapid taps cannot reset the shared
        // counters mid-animation.
        if(transitioning){
            return;
        }

        // Back from the host menu goes to the multiplayer menu; onResume rebuilds the host menu.
        screenState = SCREEN_HOST_MENU;
        transitioning = true;

        animationsDone = 0;
        // Counted from views still VISIBLE, checked before the blocks below set any of them to
        // GONE; with, for example, headerLayout and rowLayout3 visible, animationsTotal is 2 and
        // the menu is built after the second animation ends.
        animationsTotal = 0;
        if (headerLayout.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }

        // Counted so that returning from host settings slides the settings panel out.
        if (settingsLayout.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }
        if (rowLayout1.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }
        if (rowLayout2.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }
        if (rowLayout3.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }

        if (animationsTotal > 0) {
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationsDone++;
                    if (animationsDone == animationsTotal) {
                        // The host menu is built after the last slide-out.
                        showHostMenu();
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            if (headerLayout.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                a.setAnimationListener(listener);
                headerLayout.setAnimation(a);
                headerLayout.setVisibility(View.GONE);
            }
            if (settingsLayout.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                a.setAnimationListener(listener);
                settingsLayout.setAnimation(a);
                settingsLayout.setVisibility(View.GONE);
            }
            if (rowLayout1.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                a.setAnimationListener(listener);
                rowLayout1.setAnimation(a);
                rowLayout1.setVisibility(View.GONE);
            }
            if (rowLayout2.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
                a.setAnimationListener(listener);
                rowLayout2.setAnimation(a);
                rowLayout2.setVisibility(View.GONE);
            }
            if (rowLayout3.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
                a.setAnimationListener(listener);
                rowLayout3.setAnimation(a);
                rowLayout3.setVisibility(View.GONE);
            }

        } else {
            showHostMenu();
        }

    }

    /**
     * Same pattern as hideToHostMenu but ends in the settings screen; profileLayout is slid out here
     * as well, whereas settingsLayout is not.
     */
    private void hideToHostSettings() {
        if(transitioning){
            return;
        }

        // State 8: a back press returns to the host menu and onResume reopens these settings.
        screenState = SCREEN_HOST_SETTINGS;
        transitioning = true;

        animationsDone = 0;
        animationsTotal = 0;
        if (profileLayout.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }
        if (headerLayout.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }
        if (rowLayout1.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }
        if (rowLayout2.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }
        if (rowLayout3.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }

        if (animationsTotal > 0) {
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationsDone++;
                    if (animationsDone == animationsTotal) {
                        // showSettings(false) binds save and back to the host menu.
                        showSettings(false);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            if (profileLayout.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                a.setAnimationListener(listener);
                profileLayout.setAnimation(a);
                profileLayout.setVisibility(View.GONE);
            }
            if (headerLayout.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                a.setAnimationListener(listener);
                headerLayout.setAnimation(a);
                headerLayout.setVisibility(View.GONE);
            }
            if (rowLayout1.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                a.setAnimationListener(listener);
                rowLayout1.setAnimation(a);
                rowLayout1.setVisibility(View.GONE);
            }
            if (rowLayout2.getVisibility() == View.VISIBLE) {

                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
                a.setAnimationListener(listener);
                rowLayout2.setAnimation(a);
                rowLayout2.setVisibility(View.GONE);
            }
            if (rowLayout3.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
                a.setAnimationListener(listener);
                rowLayout3.setAnimation(a);
                rowLayout3.setVisibility(View.GONE);
            }

        } else {
            showSettings(false);
        }

    }

    private void showRefreshMenu() {
        // The list is emptied and drawn with its spinner, then the UDP listener starts.
        startServerSearch();

        headerLogo.setVisibility(View.GONE);

        String title = resourceText(R.string.menu_multi) + " " + resourceText(R.string.menu_player);
        headerTitle.setText(title);
        headerSubTitle.setText(resourceText(R.string.dev));
        headerSubTitleExt.setText(resourceText(R.string.domain));

        headerTitle.setVisibility(View.VISIBLE);
        headerSubTitle.setVisibility(View.VISIBLE);
        headerSubTitleExt.setVisibility(View.VISIBLE);

        // The refresh button is bound to refreshServersListener, which resets the server list.
        row3Button1.setVisibility(View.VISIBLE);
        row3Button1.setOnClickListener(refreshServersListener);
        row3Button1Image.setImageResource(R.mipmap.ic_refresh);
        row3Button1Title.setText(resourceText(R.string.menu_refresh));
        row3Button1SubTitle.setVisibility(View.GONE);

        // Back returns to the multiplayer menu, whose show step stops the search.
        row3Button2.setVisibility(View.VISIBLE);
        row3Button2.setOnClickListener(backToMultiplayerListener);
        row3Button2Image.setImageResource(R.mipmap.ic_back);
        row3Button2Title.setText(resourceText(R.string.menu_back));
        row3Button2SubTitle.setVisibility(View.GONE);


        //animation
        animationsDone = 0;
        // Unlike showHostMenu, this counts serverListLayout instead of rowLayout1 and rowLayout2,
        // since the refresh menu uses a different bottom row.
        animationsTotal = 0;
        if (profileLayout.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (utilsLayout.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (headerLayout.getVisibility() == View.GONE) {
            animationsTotal++;
        }

        if (serverListLayout.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (rowLayout3.getVisibility() == View.GONE) {
            animationsTotal++;
        }

        if (animationsTotal > 0) {
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationsDone++;
                    if (animationsDone == animationsTotal) {
                        transitioning = false;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            if (profileLayout.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                a.setAnimationListener(listener);
                profileLayout.setAnimation(a);
                profileLayout.setVisibility(View.VISIBLE);
            }
            if (utilsLayout.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                a.setAnimationListener(listener);
                utilsLayout.setAnimation(a);
                utilsLayout.setVisibility(View.VISIBLE);
            }
            if (headerLayout.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                a.setAnimationListener(listener);
                headerLayout.setAnimation(a);
                headerLayout.setVisibility(View.VISIBLE);
            }
            if (serverListLayout.getVisibility() == View.GONE) {
                // serverListLayout enters with the same slide_down_in_3 that rowLayout1 uses on
                // the other menus, and row 3 with slide_down_in_1.
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_3);
                a.setAnimationListener(listener);
                serverListLayout.setAnimation(a);
                serverListLayout.setVisibility(View.VISIBLE);
            }
            if (rowLayout3.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_1);
                a.setAnimationListener(listener);
                rowLayout3.setAnimation(a);
                rowLayout3.setVisibility(View.VISIBLE);
            }

        } else {
            transitioning = false;
        }

    }

    private void hideToRefreshMenu(){
        if(transitioning){
            return;
        }

        // State 9: both back and resume lead to the multiplayer menu rather than reopening the
        // list.
        screenState = SCREEN_SERVER_LIST;
        transitioning = true;

        animationsDone = 0;
        animationsTotal = 0;
        // The bars are not hidden; showRefreshMenu slides them in only if they are GONE.
        if (headerLayout.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }
        if (rowLayout1.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }
        if (rowLayout2.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }
        if (rowLayout3.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }

        if (animationsTotal > 0) {
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationsDone++;
                    if (animationsDone == animationsTotal) {
                        showRefreshMenu();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            if (headerLayout.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                a.setAnimationListener(listener);
                headerLayout.setAnimation(a);
                headerLayout.setVisibility(View.GONE);
            }
            if (rowLayout1.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                a.setAnimationListener(listener);
                rowLayout1.setAnimation(a);
                rowLayout1.setVisibility(View.GONE);
            }
            if (rowLayout2.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
                a.setAnimationListener(listener);
                rowLayout2.setAnimation(a);
                rowLayout2.setVisibility(View.GONE);
            }
            if (rowLayout3.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
                a.setAnimationListener(listener);
                rowLayout3.setAnimation(a);
                rowLayout3.setVisibility(View.GONE);
            }

        } else {
            showRefreshMenu();
        }

    }

    /**
     * Used by onPause to drop a session request in flight.
     */
    private void cancelSessionRequest() {
        SessionManager.cancelRequest();

    }

    private void checkNetworkAndStart() {
        InetAddress localAddress = WifiUtils.getIpAddress(this);
        boolean connected = localAddress != null && !localAddress.getHostAddress().equals("0.0.0.0") && !localAddress.getHostAddress().equals("127.0.0.1");
        if (connected) {
            hideToRefreshMenu();
        } else {
            boolean wifiEnabled = WifiUtils.isWifiEnabled(this);
            // With Wi-Fi enabled but no usable address only a toast appears; with Wi-Fi off the
            // connection menu offers the settings shortcuts.
            if (wifiEnabled) {
                showToast(resourceText(R.string.menu_error_network));
            } else {
                showConnectionMenu();
            }
        }
    }

    private ImageView profileImage;
    private ImageView levelImage;
    private ImageView rankImage;


    /**
     * Shared by the avatar and server seat loads: it shows user_profile while loading and on
     * failure and the bitmap once loaded, and skips null views.
     */
    private ImageLoader.LoadCallback imageCallback;

    /**
     * One custom Toast with a centred layout, built in onCreate and reused by showToast.
     */
    private Toast toast;
    private TextView toastText;


    /**
     * The button under help and reward content; each of those screens sets its text and listener
     * before showing it.
     */
    private TextView helpBackButton;
    /**
     * Returns from a help bubble to the help list.
     */
    private View.OnClickListener helpListener;

    /**
     * The auto and enter keys of the table picker; showTableScreen rebinds both for the room on
     * screen.
     */
    private View tableAutoKey;
    private TextView tableEnterKey;

    private FacebookLogin facebookLogin;

    /**
     * Exit tile of the update screen; it slides the panels out and finishes the activity.
     */
    private View.OnClickListener updateExitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            animateExit();
        }
    };

    /**
     * True makes showWelcome pick a random greeting; false shows the welcome-back text.
     * showWelcome clears it after each use, and the paths that leave the chat set it true again.
     */
    private boolean fromWelcome = true;

    /**
     * Rebuilds the server rows from serverAddresses and serverData, which are read by
     * the same index and so must stay the same length and order. Only 8 rows exist, so a ninth
     * entry would make serverTitles[8] throw.
     */
    private void refreshServerList() {
        // All eight rows are hidden before rebuilding, so rows for servers no longer in the lists
        // disappear.
        for(int i=0; i<8; i++) {
            serverViews[i].setVisibility(View.GONE);
        }

        int total = serverAddresses.size();

        // An empty list shows the spinner in place of rows.
        if(total == 0) {
            loadingCircle.setVisibility(View.VISIBLE);
        } else {
            loadingCircle.setVisibility(View.GONE);

            for (int index = 0; index < total; index++) {
                try {
                    final JSONObject userData = serverData.get(index);

                    // Any missing key or wrong type throws into the catch below; that row stays
                    // hidden and the later rows are still built.
                    final int serverPort = userData.getInt("server_port");
                    String serverName = userData.getString("server_name");

                    serverTitles[index].setText(serverName);

                    final String address = serverAddresses.get(index);

                    final int totalPlayer = userData.getInt("total_player");
                    final String gameRules = userData.getString("game_rules");
                    final String gameConfig = userData.getString("game_config");

                    // The announcement carries the key values the client later receives as intent
                    // extras.
                    final String secretKey = userData.getString("secret_key");
                    final String ivKey = userData.getString("iv_key");

                    int playerIndex;

                    // All four seat images are hidden, then only the first totalPlayer of them are
                    // filled and shown.
                    for (playerIndex = 0; playerIndex < 4; playerIndex++) {
                        playerImageViews[index][playerIndex].setVisibility(View.GONE);
                    }

                    for (playerIndex = 0; playerIndex < totalPlayer; playerIndex++) {
                        final int imageRes;
                        // Codes 1 to 21 pick bundled pictures, 0 clears the picture, and any other
                        // code uses the seat's picture URL, or user_profile when that URL is
                        // empty; for example code 17 shows ai_f_1 and code 30 with a non-empty URL
                        // loads it.
                        switch (userData.getInt("player_image_res_" + playerIndex)) {
                            case 1:
                                imageRes = R.mipmap.user_profile;
                                break;
                            case 2:
                                imageRes = R.mipmap.ai_m_1;
                                break;
                            case 3:
                                imageRes = R.mipmap.ai_m_2;
                                break;
                            case 4:
                                imageRes = R.mipmap.ai_m_3;
                                break;
                            case 5:
                                imageRes = R.mipmap.ai_m_4;
                                break;
                            case 6:
                                imageRes = R.mipmap.ai_m_5;
                                break;
                            case 7:
                                imageRes = R.mipmap.ai_m_6;
                                break;
                            case 8:
                                imageRes = R.mipmap.ai_m_7;
                                break;
                            case 9:
                                imageRes = R.mipmap.ai_m_8;
                                break;
                            case 10:
                                imageRes = R.mipmap.ai_m_9;
                                break;
                            case 11:
                                imageRes = R.mipmap.ai_m_10;
                                break;
                            case 12:
                                imageRes = R.mipmap.ai_m_11;
                                break;
                            case 13:
                                imageRes = R.mipmap.ai_m_12;
                                break;
                            case 14:
                                imageRes = R.mipmap.ai_m_13;
                                break;
                            case 15:
                                imageRes = R.mipmap.ai_m_14;
                                break;
                            case 16:
                                imageRes = R.mipmap.ai_m_15;
                                break;
                            case 17:
                                imageRes = R.mipmap.ai_f_1;
                                break;
                            case 18:
                                imageRes = R.mipmap.ai_f_2;
                                break;
                            case 19:
                                imageRes = R.mipmap.ai_f_3;
                                break;
                            case 20:
                                imageRes = R.mipmap.ai_f_4;
                                break;
                            case 21:
                                imageRes = R.mipmap.ai_f_5;
                                break;
                            case 0:
                                imageRes = 0;
                                break;
                            default:

                                if (Validator.isEmpty(userData.getString("player_image_url_" + playerIndex))) {
                                    imageRes = R.mipmap.user_profile;
                                } else {
                                    imageRes = -1;
                                }

                                break;
                        }

                        // imageRes is a resource id when positive, 0 for no picture and -1 for a
                        // URL load through the image loader.
                        if (imageRes > 0) {
                            playerImageViews[index][playerIndex].setImageResource(imageRes);
                        } else if (imageRes == 0) {
                            playerImageViews[index][playerIndex].setImageBitmap(null);
                        } else {
                            imageLoader.displayDefault(userData.getString("player_image_url_" + playerIndex), playerImageViews[index][playerIndex], imageCallback);
                        }

                        // A seat with code 0 is still made visible, only without a picture.
                        playerImageViews[index][playerIndex].setVisibility(View.VISIBLE);
                    }

                    // The listener captures this row's announcement values, so a tap opens the
                    // server as it was when the row was last built.
                    serverViews[index].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hidePanelsThenOpenWithConfig(secretKey, ivKey, address, serverPort, totalPlayer, gameRules, gameConfig);
                        }
                    });

                    // The row becomes visible only after every field has parsed and every seat is
                    // drawn.
                    serverViews[index].setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            if (serverAddresses.size() == 0) {
                loadingCircle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The list is reset before listening so no row from an earlier search survives; 9000 is passed
     * to startListening as the port.
     */
    private void startServerSearch() {
        resetServerList();
        this.serverDiscovery.startListening(9000);
    }

    /**
     * Called by the other screens' show steps, the loading steps, animateExit and onDestroy, so
     * discovery runs only while the server list is in use.
     */
    private void stopServerSearch() {
        this.serverDiscovery.stopListening();
    }

    /**
     * Both lists are cleared together to keep them parallel; refreshServerList then shows the
     * spinner.
     */
    private void resetServerList() {
        this.serverAddresses.clear();
        this.serverData.clear();
        this.refreshServerList();
    }

    /**
     * Builds the update screen: a store tile and an exit tile in row 1, with the row 2 and row 3
     * tiles GONE.
     */
    private void showUpdateScreen() {
        stopServerSearch();

        headerLogo.setVisibility(View.VISIBLE);

        headerTitle.setText(resourceText(R.string.menu_update_title));
        headerSubTitle.setText(resourceText(R.string.menu_update_title_desc));

        headerTitle.setVisibility(View.VISIBLE);
        headerSubTitle.setVisibility(View.VISIBLE);
        // The domain line is hidden and the sub-title shows the update description instead of the
        // developer text.
        headerSubTitleExt.setVisibility(View.GONE);

        row1Button1.setVisibility(View.VISIBLE);
        row1Button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store tile calls SessionManager.openPlayStore.
                SessionManager.openPlayStore(MainActivity.this);
            }
        });

        row1Button1Image.setImageResource(R.mipmap.ic_cloud);

        row1Button1Title.setText(resourceText(R.string.menu_update));
        row1Button1SubTitle.setText(resourceText(R.string.menu_update_desc));
        row1Button1SubTitle.setVisibility(View.VISIBLE);

        row1Button2.setVisibility(View.VISIBLE);
        row1Button2.setOnClickListener(updateExitListener);

        row1Button2Image.setImageResource(R.mipmap.ic_exit);
        row1Button2Title.setText(resourceText(R.string.menu_exit));
        row1Button2SubTitle.setText(resourceText(R.string.menu_game));
        row1Button2SubTitle.setVisibility(View.VISIBLE);

        // GONE, not INVISIBLE, so the unused tiles take no space.
        row2Button1.setVisibility(View.GONE);
        row2Button2.setVisibility(View.GONE);
        row3Button1.setVisibility(View.GONE);
        row3Button2.setVisibility(View.GONE);

        // The counters are reset here because hideToUpdateScreen calls this from its own last
        // animation end, and the old totals would otherwise carry over.
        animationsDone = 0;
        animationsTotal = 0;

        // Only the header and row 1 are brought back; the bars, level views and chat panel stay
        // hidden on this screen.
        if (headerLayout.getVisibility() == View.GONE) {
            animationsTotal++;
        }

        if (rowLayout1.getVisibility() == View.GONE) {
            animationsTotal++;
        }

        if (animationsTotal > 0) {
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    animationsDone++;

                    if (animationsDone == animationsTotal) {
                        transitioning = false;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            };
            Animation animation;

            if (headerLayout.getVisibility() == View.GONE) {
                animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
                animation.setAnimationListener(animationListener);
                headerLayout.setAnimation(animation);
                headerLayout.setVisibility(View.VISIBLE);
            }

            if (rowLayout1.getVisibility() == View.GONE) {
                animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_in_3);
                animation.setAnimationListener(animationListener);
                rowLayout1.setAnimation(animation);
                rowLayout1.setVisibility(View.VISIBLE);
            }
        } else {
            transitioning = false;
        }
    }

    private void hideToUpdateScreen() {
        if (!transitioning) {
            // State 0 makes a back press exit the app from the update screen and lets onResume
            // rebuild the main menu; fromWelcome is set so a later chat visit opens with a fresh
            // greeting.
            fromWelcome = true;
            screenState = 0;
            transitioning = true;
            animationsDone = 0;
            animationsTotal = 0;

            // Nine panels are counted, the level views and chat panel among them, so the update
            // screen starts from a cleared screen.
            if (profileLayout.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (utilsLayout.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (userLevelText.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (userLevelImage.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (womenLayout.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (headerLayout.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (rowLayout1.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (rowLayout2.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (rowLayout3.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (animationsTotal > 0) {
                Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animationsDone++;

                        if (animationsDone == animationsTotal) {
                            showUpdateScreen();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                };
                Animation animation;

                if (profileLayout.getVisibility() == View.VISIBLE) {
                    // The bars fade out here rather than sliding up as in the other hide steps.
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out);
                    animation.setAnimationListener(animationListener);
                    profileLayout.setAnimation(animation);
                    profileLayout.setVisibility(View.GONE);
                }

                if (utilsLayout.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out);
                    animation.setAnimationListener(animationListener);
                    utilsLayout.setAnimation(animation);
                    utilsLayout.setVisibility(View.GONE);
                }

                if (userLevelText.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out);
                    animation.setAnimationListener(animationListener);
                    userLevelText.setAnimation(animation);
                    userLevelText.setVisibility(View.GONE);
                }

                if (userLevelImage.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out);
                    animation.setAnimationListener(animationListener);
                    userLevelImage.setAnimation(animation);
                    userLevelImage.setVisibility(View.GONE);
                }

                if (womenLayout.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out);
                    animation.setAnimationListener(animationListener);
                    womenLayout.setAnimation(animation);
                    womenLayout.setVisibility(View.GONE);
                }

                if (headerLayout.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(animationListener);
                    headerLayout.setAnimation(animation);
                    headerLayout.setVisibility(View.GONE);
                }

                if (rowLayout1.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_1);
                    animation.setAnimationListener(animationListener);
                    rowLayout1.setAnimation(animation);
                    rowLayout1.setVisibility(View.GONE);
                }

                if (rowLayout2.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_2);
                    animation.setAnimationListener(animationListener);
                    rowLayout2.setAnimation(animation);
                    rowLayout2.setVisibility(View.GONE);
                }

                if (rowLayout3.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_3);
                    animation.setAnimationListener(animationListener);
                    rowLayout3.setAnimation(animation);
                    rowLayout3.setVisibility(View.GONE);
                }
            } else {
                // With nothing visible the update screen is built at once.
                showUpdateScreen();
            }
        }
    }

    private String resourceText(int id) {
        return getResources().getString(id);
    }

    /**
     * Reads the sign-in texts and builds the provider helpers and the tiles' click listeners;
     * onCreate runs it before anything can show the sign-in menu.
     */
    private void initMenuOptions() {

        signInTitle = resourceText(R.string.menu_sign_in);
        devName = resourceText(R.string.dev);
        domainName = resourceText(R.string.domain);
        facebookName = "Facebook";
        googleName = "Google";
        backText = resourceText(R.string.menu_back);
        backToMainMenuText = resourceText(R.string.menu_back_to_main_menu);

        verifyingText = resourceText(R.string.menu_verification);
        authSuccessText = resourceText(R.string.menu_auth_success);
        authErrorText = resourceText(R.string.menu_auth_error);

        // One listener serves both providers, so Facebook and Google sign-ins end the same way.
        final DialogListener dialogListener = new DialogListener() {
            @Override
            public void onDismiss() {
                // Closing the dialog rebuilds the sign-in menu with the current screenState, so a
                // state of 2 or 3 survives a cancelled attempt.
                hideToSignInMenu(screenState);
                // signInPending is set when sign-in starts and is cleared on every way the flow can
                // end.
                signInPending = false;
            }

            @Override
            public void onSignInError(int code, final String message) {
                // A provider error shows its message and returns to the sign-in menu, keeping the
                // state.
                showToast(message);
                hideToSignInMenu(screenState);
                signInPending = false;
            }

            @Override
            public void onSignedIn(UserInfo detail, final Dialog dialog, final TextView title, final TextView messageTextView) {
                // The provider's dialog shows the verifying text while SessionManager checks the
                // account.
                messageTextView.setText(verifyingText);

                SessionManager.Callback callback = new SessionManager.Callback() {
                    @Override
                    public void onSuccess() {
                        updateProfileViews();

                        if (dialog != null && dialog.isShowing()) {
                            messageTextView.setText(authSuccessText);

                            // The success text stays 1.5 seconds before the dialog closes itself,
                            // unless it was closed already.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            }, 1500L);
                        }

                        // Cleared before the menu moves on, so an onResume that follows sees the
                        // sign-in as finished.
                        signInPending = false;
                        SessionManager.markLoginDate(getBaseContext());

                        // State 2 means sign-in came from the chat path, so a successful sign-in
                        // goes on to the chat screen; any other state returns to the main menu.
                        if (screenState == 2) {
                            hideMenuThenShowChat();
                        } else {
                            showMainMenu();
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        // Everything in this error handler, including clearing signInPending, runs
                        // only while the dialog is still showing.
                        if (dialog.isShowing()) {
                            msg = authErrorText + "\n" + msg;
                            messageTextView.setText(msg);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            }, 1500L);

                            // 607 leads to the update screen, 603 to a toast and the main menu,
                            // and other codes back to the sign-in menu.
                            if (code == 607) {
                                hideToUpdateScreen();
                            } else if (code == 603) {
                                showToast(getResources().getString(R.string.error_account_banned));
                                // showMainMenu is called directly here, with no hide step, so it
                                // only rebinds the tiles and slides in panels that are GONE.
                                showMainMenu();
                            } else {
                                hideToSignInMenu(screenState);
                            }

                            signInPending = false;
                        }
                    }
                };

                // Provider, id, picture, name and e-mail go to SessionManager.login; an empty
                // picture URL is replaced by a fixed default address.
                SessionManager.login(getBaseContext(), detail.getProvider(), detail.getId(), Validator.isEmpty(detail.getPhotoUrl()) ? "http://cdn.game.example/profile.png" : detail.getPhotoUrl(), detail.getName(), detail.getEmail(), callback);
            }
        };

        // Built with the requested permission names and the shared listener.
        this.facebookLogin = new FacebookLogin(this, "YOUR_FACEBOOK_APP_ID", new String[]{"user_birthday", "user_hometown", "email"}, dialogListener);

        // The flag is set before the provider flow starts, so onResume does not restore a screen
        // while the provider's screen returns.
        this.facebookClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInPending = true;
                facebookLogin.login();
            }
        };

        // Built with the same listener as the Facebook helper.
        this.googleLogin = new GoogleLoginHelper(this, dialogListener);

        this.googleClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInPending = true;
                googleLogin.startSignIn();
            }
        };

        // Back calls showMainMenu directly, without a hide step, so the sign-in tiles are rebound
        // in place.
        this.backClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainMenu();
            }
        };
    }

    /**
     * Fills the help bubble and shows it. When direct is true, the bubble points left and its back
     * button closes the bubble. Otherwise the back button uses helpListener.
     */
    private void showHelpBubble(final int index, final boolean direct) {
        // The chat message shows the entry's short content text while the bubble below shows the
        // full HTML page.
        chatMessageText.setText(resourceText(helpContentIds[index]));

        final TextView contentText = findViewById(R.id.women_chat_help_content_text);
        final View contentView = findViewById(R.id.women_chat_help_content);
        // "..." shows until the posted runnable below replaces it with the parsed page.
        contentText.setText("...");

        // The HTML is parsed in a runnable posted to the container, so it runs after this method
        // has made the help content visible and the image getter receives the container and the
        // current text size.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                Spanned span = Html.fromHtml(readRawResource(helpRawIds[index]), new HtmlImageGetter(getBaseContext(), contentView, (int) contentText.getTextSize()), null);
                contentText.setText(span);
                contentText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        // helpShowing makes the back key close the panel.
        helpShowing = true;
        chatHeaderView.setVisibility(View.GONE);
        chatAnswerView.setVisibility(View.VISIBLE);

        chatDialogView.setVisibility(View.GONE);
        chatRoomView.setVisibility(View.GONE);

        chatTableView.setVisibility(View.GONE);
        chatTopUserView.setVisibility(View.GONE);
        chatWelcomeView.setVisibility(View.GONE);

        chatHelpContentView.setVisibility(View.VISIBLE);

        // direct is true from the how-to-play tile and false from the help list, whose back button
        // returns to the list.
        if (direct) {
            findViewById(R.id.women_chat_arrow).setBackgroundResource(R.drawable.help_dialog_arrow_left);
            findViewById(R.id.women_chat_content).setBackgroundResource(R.drawable.help_dialog_left);
            helpBackButton.setText(this.getResources().getString(R.string.women_chat_help_content_back_direct));
            helpBackButton.setOnClickListener(this.closeWomenChatListener);
        } else {
            helpBackButton.setText(this.getResources().getString(R.string.women_chat_help_content_back));
            helpBackButton.setOnClickListener(helpListener);
        }

        // When womenLayout is hidden, the background and the panel fade in together, and a tap on
        // the background works as the back action. Otherwise the panel is already showing and only
        // the chat content fades in.
        if (womenLayout.getVisibility() == View.GONE) {
            View background = findViewById(R.id.layout_women_bg);
            background.setOnClickListener(this.closeWomenChatListener);

            background.setAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_in));
            background.setVisibility(View.VISIBLE);

            womenLayout.setAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_in));
            womenLayout.setVisibility(View.VISIBLE);
        } else {
            fadeInWomenChat();
        }
    }

    /**
     * A new message replaces the text of the same Toast instance before it is shown.
     */
    private void showToast(final String message) {
        this.toastText.setText(message);
        this.toast.show();
    }

    /**
     * Shows the loading text and slides in headerLayout. After the animation and a further 1.5 s, an
     * interstitial ad is shown, and the game starts only once the ad finishes.
     */
    private void startTableLoading(final String server, final int table, final int totalPlayer, final int coin) {
        // Discovery is stopped before the loading header shows.
        stopServerSearch();

        headerLogo.setVisibility(View.VISIBLE);

        headerTitle.setText(resourceText(R.string.menu_loading));
        headerSubTitle.setText(resourceText(R.string.dev));
        headerSubTitleExt.setText(resourceText(R.string.domain));

        headerTitle.setVisibility(View.VISIBLE);
        headerSubTitle.setVisibility(View.VISIBLE);
        headerSubTitleExt.setVisibility(View.VISIBLE);

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.interstitialAd.showAd(new InterstitialAdManager.AdCallback() {
                            @Override
                            public void onFinished() {
                                // The game starts before the flag is cleared, so no menu switch
                                // can begin in between.
                                openPlayOnline(server, table, totalPlayer, coin);
                                transitioning = false;
                            }
                        });
                    }
                }, 1500L);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };
        Animation animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
        animation.setAnimationListener(animationListener);
        headerLayout.setAnimation(animation);
        headerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the table picker for a room. totalTables is stored in tableCount and the typed
     * table number resets to 0.
     */
    private void showTableScreen(final String server, int roomNumber, int totalTables, final int totalPlayer, final int coin) {
        this.tableCount = totalTables;
        this.tableNumber = 0;
        this.tableEnterText = this.getResources().getString(R.string.women_chat_table_key_enter);

        // [ROOM_NUMBER] and [TOTAL_TABLE] in the message resource are replaced with the room's
        // position and table count.
        chatMessageText.setText(this.getResources().getString(R.string.women_chat_table)
                .replace("[ROOM_NUMBER]", String.valueOf(roomNumber))
                .replace("[TOTAL_TABLE]", String.valueOf(totalTables))
        );

        // Draws the empty number, for example "_ _" for a room of 25 tables.
        updateTableNumber();

        chatHeaderView.setVisibility(View.VISIBLE);
        chatAnswerView.setVisibility(View.VISIBLE);

        chatDialogView.setVisibility(View.GONE);
        chatRoomView.setVisibility(View.GONE);

        chatTableView.setVisibility(View.VISIBLE);
        chatTopUserView.setVisibility(View.GONE);
        chatWelcomeView.setVisibility(View.GONE);

        chatHelpContentView.setVisibility(View.GONE);

        fadeInWomenChat();

        // With nothing typed, tableNumber 0 becomes -1 here, the same value the auto key sends.
        tableEnterKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromWelcome = true;
                // Reads tableNumber when clicked, not when the listener is set, and opens the
                // table one below the typed number.
                hidePanelsThenOpen(server, tableNumber - 1, totalPlayer, coin);
            }
        });

        tableAutoKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromWelcome = true;
                // A table of -1 leaves the choice of table to the server, as the message on this
                // screen offers.
                hidePanelsThenOpen(server, -1, totalPlayer, coin);
            }
        });
    }

    /**
     * The option images of the settings panel, one per selectable value; updateSettingChecks marks
     * one image per setting.
     */
    private ImageView
            startCardRound1Is3Check,
            startCardRound1Is2Check,
            startCardRound1Is4Check,
            startCardRound1Is5Check,
            startCardRound1Is1Check,
            startCardRoundIs4Check,
            startCardRoundIs5Check,
            startCardRoundIs1Check,
            startCardRoundGapleIs2Check,
            startCardRoundGapleIs3Check,
            startCardRoundGapleIs6Check,
            valueGaple0DeadIs0Check,
            valueGaple0DeadIs25Check,
            valueGaple6DeadIs12Check,
            valueGaple6DeadIs50Check,
            changeRotationIfGapleOnCheck,
            changeRotationIfGapleOffCheck,
            gapleCalculationIs9Check,
            gapleCalculationIs8Check,
            gapleCalculationIs7Check;
    /**
     * Goes back to the welcome screen of the chat panel; used by the room list back button and the
     * dialog's no button.
     */
    private View.OnClickListener chatBackListener;
    /**
     * The last room list shown, kept so the table picker's back button can show it again without a
     * new download.
     */
    private JSONArray chatRooms;

    /**
     * Client-side loading step reached from hidePanelsThenOpenWithConfig; the announcement's keys,
     * address, port, player count, rules and config pass unchanged to openMultiPlayerClient.
     */
    private void startLoading(final String secretKey, final String ivKey, final String serverIp,
                               final int serverPort, final int totalPlayer,
                               final String gameRules, final String gameConfig) {
        stopServerSearch();
        headerLogo.setVisibility(View.VISIBLE);
        headerTitle.setText(resourceText(R.string.menu_loading));
        headerSubTitle.setText(resourceText(R.string.dev));
        headerSubTitleExt.setText(resourceText(R.string.domain));

        headerTitle.setVisibility(View.VISIBLE);
        headerSubTitle.setVisibility(View.VISIBLE);
        headerSubTitleExt.setVisibility(View.VISIBLE);

        final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Let the loading panel stay on screen briefly before continuing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAd.showAd(new InterstitialAdManager.AdCallback() {
                            @Override
                            public void onFinished() {
                                openMultiPlayerClient(secretKey, ivKey, serverIp,
                                        serverPort, totalPlayer, gameRules, gameConfig);
                                // transitioning is cleared only here, after the client is opened.
                                // Until the ad finishes, hideToSignInMenu stays blocked.
                                transitioning = false;
                            }
                        });
                    }
                }, 1500L);
            }
        });
        headerLayout.setAnimation(animation);
        headerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the room slots from the server list and shows the chat-room panel. If rooms is null,
     * or any entry lacks server, coin, room, player or name, it falls through to showConnectionError(1).
     * Slots filled before the failing entry keep their new text.
     */
    private void showChatRooms(JSONArray rooms) {
        // null reaches here from the table picker's back button when no room list has been loaded.
        if (rooms != null) {
            try {
                for (int i = 0; i < chatRoomIds.length; i++) {
                    // All slots are hidden first so a list shorter than ten leaves the remaining
                    // slots empty.
                    chatRoomButtons[i].setVisibility(View.GONE);
                }
                // The session is read once, and its coin balance decides which rooms can be
                // entered.
                RoomInfo session = SessionManager.getSession(getBaseContext());
                if (rooms.length() > 0) {
                    for (int i = 0; i < rooms.length(); i++) {
                        JSONObject room = rooms.getJSONObject(i);
                        final String server = room.getString("server");
                        final int coin = room.getInt("coin");
                        // Room numbers are 1-based: the first room in the list is room 1.
                        final int roomNumber = i + 1;
                        // The "room" key holds the room's table count, which becomes the picker's
                        // upper bound.
                        final int totalTables = room.getInt("room");
                        final int totalPlayer = room.getInt("player");
                        // Slot i shows room i: its name, coin icon and formatted coin value.
                        chatRoomNames[i].setText(room.getString("name"));
                        chatRoomIcons[i].setVisibility(View.VISIBLE);
                        chatRoomCoins[i].setText(formatNumber(coin));
                        chatRoomButtons[i].setVisibility(View.VISIBLE);
                        // A room can be entered only when session.coins is at least its coin
                        // value. Otherwise, tapping it just shows the error text and does not
                        // leave the list.
                        if (session.coins >= coin) {
                            chatRoomButtons[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showTableScreen(server, roomNumber,
                                            totalTables, totalPlayer, coin);
                                }
                            });
                        } else {
                            chatRoomButtons[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    chatMessageText.setText(getResources().getString(R.string.women_chat_room_error));
                                }
                            });
                        }
                        // Only as many rooms as there are room slots are shown.
                        if (i + 1 >= chatRoomIds.length) {
                            break;
                        }
                    }
                    // The room-list message replaces the loading text once at least one room is
                    // shown.
                    chatMessageText.setText(getResources().getString(R.string.women_chat_room));
                } else {
                    // An empty list still shows the panel, with the empty message and no slots.
                    chatMessageText.setText(getResources().getString(R.string.women_chat_room_empty));
                }
                chatRoomBackButton.setText(getResources().getString(R.string.women_chat_room_back));
                chatRoomBackButton.setOnClickListener(chatBackListener);
                // Saved only after the whole list has been built without an error.
                chatRooms = rooms;
                chatHeaderView.setVisibility(View.VISIBLE);
                chatAnswerView.setVisibility(View.VISIBLE);
                chatDialogView.setVisibility(View.GONE);
                chatRoomView.setVisibility(View.VISIBLE);
                chatTableView.setVisibility(View.GONE);
                chatTopUserView.setVisibility(View.GONE);
                chatWelcomeView.setVisibility(View.GONE);
                chatHelpContentView.setVisibility(View.GONE);
                fadeInWomenChat();
                // The return skips the error panel below. Reaching showConnectionError means rooms was
                // null or parsing threw.
                return;
            } catch (Exception exception) {
                exception.getMessage();
            }
        }
        showConnectionError(1);
    }

    /**
     * Shows the settings panel. fromSinglePlayer decides whether save and back return to the
     * single-player menu or to the host menu.
     */
    private void showSettings(boolean fromSinglePlayer) {
        // The search is stopped and the header retitled for settings.
        stopServerSearch();
        headerLogo.setVisibility(View.GONE);
        headerTitle.setText(resourceText(R.string.menu_settings));
        headerSubTitle.setText(resourceText(R.string.dev));
        headerSubTitleExt.setText(resourceText(R.string.domain));
        headerTitle.setVisibility(View.VISIBLE);
        headerSubTitle.setVisibility(View.VISIBLE);
        headerSubTitleExt.setVisibility(View.VISIBLE);
        row3Button1.setVisibility(View.VISIBLE);
        if (fromSinglePlayer) {
            // Saving returns to the single-player menu here and to the host menu otherwise; both
            // save first.
            row3Button1.setOnClickListener(saveToSinglePlayerListener);
        } else {
            row3Button1.setOnClickListener(saveToHostListener);
        }
        row3Button1Image.setImageResource(R.mipmap.ic_save);
        row3Button1Title.setText(resourceText(R.string.menu_save));
        row3Button1SubTitle.setVisibility(View.GONE);
        row3Button2.setVisibility(View.VISIBLE);
        // Neither back listener saves; the picked values stay in the fields and on the check boxes
        // until a save, or until onCreate loads the saved config again.
        row3Button2.setOnClickListener(fromSinglePlayer ? backToSinglePlayerListener : hostMenuListener);
        row3Button2Image.setImageResource(R.mipmap.ic_back);
        row3Button2Title.setText(resourceText(R.string.menu_back));
        row3Button2SubTitle.setVisibility(View.GONE);
        // Count the panels that still have to slide in; the transition ends after the last one.
        animationsDone = 0;
        animationsTotal = 0;
        // Only the utility bar, header, settings panel and row 3 are brought in; the profile bar
        // and rows 1 and 2 stay hidden on this screen.
        if (utilsLayout.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (headerLayout.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (settingsLayout.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (rowLayout3.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (animationsTotal > 0) {
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationsDone++;
                    if (animationsDone == animationsTotal) {
                        transitioning = false;
                    }
                }
            };
            if (utilsLayout.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                animation.setAnimationListener(listener);
                utilsLayout.setAnimation(animation);
                utilsLayout.setVisibility(View.VISIBLE);
            }
            if (headerLayout.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                animation.setAnimationListener(listener);
                headerLayout.setAnimation(animation);
                headerLayout.setVisibility(View.VISIBLE);
            }
            if (settingsLayout.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_3);
                animation.setAnimationListener(listener);
                settingsLayout.setAnimation(animation);
                settingsLayout.setVisibility(View.VISIBLE);
            }
            if (rowLayout3.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_1);
                animation.setAnimationListener(listener);
                rowLayout3.setAnimation(animation);
                rowLayout3.setVisibility(View.VISIBLE);
            }
        } else {
            transitioning = false;
        }
    }

    /**
     * Looks up the settings option views, loads the saved config into the fields and wires each
     * option to set its value. Must run before updateSettingChecks or any of these fields are read.
     */
    private void initSettingsViews() {
        // Box and label ids pair by suffix; the value each pair sets comes from the listener it is
        // given below, not from the id order.
        startCardRound1Is3Check = findViewById(R.id.awal_round_1_check_1);
        startCardRound1Is2Check = findViewById(R.id.awal_round_1_check_2);
        startCardRound1Is4Check = findViewById(R.id.awal_round_1_check_3);
        startCardRound1Is5Check = findViewById(R.id.awal_round_1_check_4);
        startCardRound1Is1Check = findViewById(R.id.awal_round_1_check_5);
        startCardRoundIs4Check = findViewById(R.id.awal_round_check_1);
        startCardRoundIs5Check = findViewById(R.id.awal_round_check_2);
        startCardRoundIs1Check = findViewById(R.id.awal_round_check_3);
        startCardRoundGapleIs2Check = findViewById(R.id.m1);
        startCardRoundGapleIs3Check = findViewById(R.id.m2);
        startCardRoundGapleIs6Check = findViewById(R.id.m3);
        valueGaple0DeadIs0Check = findViewById(R.id.nilai_balak_0_mati_1);
        valueGaple0DeadIs25Check = findViewById(R.id.nilai_balak_0_mati_2);
        valueGaple6DeadIs12Check = findViewById(R.id.nilai_balak_6_mati_1);
        valueGaple6DeadIs50Check = findViewById(R.id.nilai_balak_6_mati_2);
        changeRotationIfGapleOnCheck = findViewById(R.id.putaran_1);
        changeRotationIfGapleOffCheck = findViewById(R.id.putaran_2);
        gapleCalculationIs9Check = findViewById(R.id.aduan_1);
        gapleCalculationIs8Check = findViewById(R.id.aduan_2);
        gapleCalculationIs7Check = findViewById(R.id.aduan_3);
        RuleSettings settings = SessionManager.loadConfig(getBaseContext());
        startCardRound1 = settings.getStartCardRound1();
        startCardRound = settings.getStartCardRound();
        startCardRoundGaple = settings.getStartCardRoundGaple();
        valueGaple0Dead = settings.getValueGaple0Dead();
        valueGaple6Dead = settings.getValueGaple6Dead();
        changeRotationIfGaple = settings.isChangeRotationIfGaple();
        gapleCalculation = settings.getGapleCalculation();
        // Each option sets one field and redraws every check mark, so the last tap wins and the
        // old mark clears.
        View.OnClickListener startCardRound1Is3Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardRound1 = 3;
                updateSettingChecks();
            }
        };
        View.OnClickListener startCardRound1Is2Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardRound1 = 2;
                updateSettingChecks();
            }
        };
        View.OnClickListener startCardRound1Is4Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardRound1 = 4;
                updateSettingChecks();
            }
        };
        View.OnClickListener startCardRound1Is5Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardRound1 = 5;
                updateSettingChecks();
            }
        };
        View.OnClickListener startCardRound1Is1Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardRound1 = 1;
                updateSettingChecks();
            }
        };
        View.OnClickListener startCardRoundIs4Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardRound = 4;
                updateSettingChecks();
            }
        };
        View.OnClickListener startCardRoundIs5Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardRound = 5;
                updateSettingChecks();
            }
        };
        View.OnClickListener startCardRoundIs1Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardRound = 1;
                updateSettingChecks();
            }
        };
        View.OnClickListener startCardRoundGapleIs2Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardRoundGaple = 2;
                updateSettingChecks();
            }
        };
        View.OnClickListener startCardRoundGapleIs3Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardRoundGaple = 3;
                updateSettingChecks();
            }
        };
        View.OnClickListener startCardRoundGapleIs6Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardRoundGaple = 6;
                updateSettingChecks();
            }
        };
        View.OnClickListener valueGaple0DeadIs0Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valueGaple0Dead = 0;
                updateSettingChecks();
            }
        };
        View.OnClickListener valueGaple0DeadIs25Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valueGaple0Dead = 25;
                updateSettingChecks();
            }
        };
        View.OnClickListener valueGaple6DeadIs12Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valueGaple6Dead = 12;
                updateSettingChecks();
            }
        };
        View.OnClickListener valueGaple6DeadIs50Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valueGaple6Dead = 50;
                updateSettingChecks();
            }
        };
        View.OnClickListener changeRotationIfGapleTrueListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeRotationIfGaple = true;
                updateSettingChecks();
            }
        };
        View.OnClickListener changeRotationIfGapleFalseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeRotationIfGaple = false;
                updateSettingChecks();
            }
        };
        View.OnClickListener gapleCalculationIs9Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gapleCalculation = 9;
                updateSettingChecks();
            }
        };
        View.OnClickListener gapleCalculationIs8Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gapleCalculation = 8;
                updateSettingChecks();
            }
        };
        View.OnClickListener gapleCalculationIs7Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gapleCalculation = 7;
                updateSettingChecks();
            }
        };
        startCardRound1Is3Check.setOnClickListener(startCardRound1Is3Listener);
        startCardRound1Is2Check.setOnClickListener(startCardRound1Is2Listener);
        startCardRound1Is4Check.setOnClickListener(startCardRound1Is4Listener);
        startCardRound1Is5Check.setOnClickListener(startCardRound1Is5Listener);
        startCardRound1Is1Check.setOnClickListener(startCardRound1Is1Listener);
        startCardRoundIs4Check.setOnClickListener(startCardRoundIs4Listener);
        startCardRoundIs5Check.setOnClickListener(startCardRoundIs5Listener);
        startCardRoundIs1Check.setOnClickListener(startCardRoundIs1Listener);
        startCardRoundGapleIs2Check.setOnClickListener(startCardRoundGapleIs2Listener);
        startCardRoundGapleIs3Check.setOnClickListener(startCardRoundGapleIs3Listener);
        startCardRoundGapleIs6Check.setOnClickListener(startCardRoundGapleIs6Listener);
        valueGaple0DeadIs0Check.setOnClickListener(valueGaple0DeadIs0Listener);
        valueGaple0DeadIs25Check.setOnClickListener(valueGaple0DeadIs25Listener);
        valueGaple6DeadIs12Check.setOnClickListener(valueGaple6DeadIs12Listener);
        valueGaple6DeadIs50Check.setOnClickListener(valueGaple6DeadIs50Listener);
        changeRotationIfGapleOnCheck.setOnClickListener(changeRotationIfGapleTrueListener);
        changeRotationIfGapleOffCheck.setOnClickListener(changeRotationIfGapleFalseListener);
        gapleCalculationIs9Check.setOnClickListener(gapleCalculationIs9Listener);
        gapleCalculationIs8Check.setOnClickListener(gapleCalculationIs8Listener);
        gapleCalculationIs7Check.setOnClickListener(gapleCalculationIs7Listener);
        // The text labels share the box listeners, so tapping a label works like tapping its box.
        findViewById(R.id.text_awal_round_1_check_1).setOnClickListener(startCardRound1Is3Listener);
        findViewById(R.id.text_awal_round_1_check_2).setOnClickListener(startCardRound1Is2Listener);
        findViewById(R.id.text_awal_round_1_check_3).setOnClickListener(startCardRound1Is4Listener);
        findViewById(R.id.text_awal_round_1_check_4).setOnClickListener(startCardRound1Is5Listener);
        findViewById(R.id.text_awal_round_1_check_5).setOnClickListener(startCardRound1Is1Listener);
        findViewById(R.id.text_awal_round_check_1).setOnClickListener(startCardRoundIs4Listener);
        findViewById(R.id.text_awal_round_check_2).setOnClickListener(startCardRoundIs5Listener);
        findViewById(R.id.text_awal_round_check_3).setOnClickListener(startCardRoundIs1Listener);
        findViewById(R.id.text_m1).setOnClickListener(startCardRoundGapleIs2Listener);
        findViewById(R.id.text_m2).setOnClickListener(startCardRoundGapleIs3Listener);
        findViewById(R.id.text_m3).setOnClickListener(startCardRoundGapleIs6Listener);
        findViewById(R.id.text_nilai_balak_0_mati_1).setOnClickListener(valueGaple0DeadIs0Listener);
        findViewById(R.id.text_nilai_balak_0_mati_2).setOnClickListener(valueGaple0DeadIs25Listener);
        findViewById(R.id.text_nilai_balak_6_mati_1).setOnClickListener(valueGaple6DeadIs12Listener);
        findViewById(R.id.text_nilai_balak_6_mati_2).setOnClickListener(valueGaple6DeadIs50Listener);
        findViewById(R.id.text_putaran_1).setOnClickListener(changeRotationIfGapleTrueListener);
        findViewById(R.id.text_putaran_2).setOnClickListener(changeRotationIfGapleFalseListener);
        findViewById(R.id.text_aduan_1).setOnClickListener(gapleCalculationIs9Listener);
        findViewById(R.id.text_aduan_2).setOnClickListener(gapleCalculationIs8Listener);
        findViewById(R.id.text_aduan_3).setOnClickListener(gapleCalculationIs7Listener);
        // Draws the marks for the loaded values.
        updateSettingChecks();
    }

    /**
     * Slides out the visible panels and then shows the sign-in menu. state is stored in screenState
     * before anything moves, and calls made during a running transition are ignored.
     */
    private void hideToSignInMenu(int state) {
        if (!transitioning) {
            // Later read by the sign-in dialog listener: a state of 2 sends a successful sign-in
            // on to the chat screen.
            screenState = state;
            transitioning = true;
            // Count the visible panels that have to slide out before the menu is shown.
            animationsDone = 0;
            animationsTotal = 0;
            // Only the header and rows leave; the bars stay, and showSignInMenu slides them in if
            // GONE.
            if (headerLayout.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (rowLayout1.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (rowLayout2.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (rowLayout3.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (animationsTotal > 0) {
                Animation.AnimationListener listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animationsDone++;
                        // showSignInMenu runs once, after the last slide-out ends.
                        if (animationsDone == animationsTotal) {
                            showSignInMenu();
                        }
                    }
                };
                if (headerLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(listener);
                    headerLayout.setAnimation(animation);
                    headerLayout.setVisibility(View.GONE);
                }
                if (rowLayout1.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                    animation.setAnimationListener(listener);
                    rowLayout1.setAnimation(animation);
                    rowLayout1.setVisibility(View.GONE);
                }
                if (rowLayout2.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
                    animation.setAnimationListener(listener);
                    rowLayout2.setAnimation(animation);
                    rowLayout2.setVisibility(View.GONE);
                }
                if (rowLayout3.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
                    animation.setAnimationListener(listener);
                    rowLayout3.setAnimation(animation);
                    rowLayout3.setVisibility(View.GONE);
                }
            } else {
                showSignInMenu();
            }
        }
    }

    /**
     * Ratio of the screen's long side to the measured root width, set by onCreate's layout thread
     * and passed to every game activity as scale_dialog; a 1920 pixel long side and a 1280 wide
     * root give 1.5.
     */
    private float dialogScale;


    /**
     * Reached from the table picker; it slides out every panel, chat panel included, then opens
     * the online game through startTableLoading.
     */
    private void hidePanelsThenOpen(String server, int table, int totalPlayer, int coinValue) {
        if (!transitioning) {
            // screenState is left at the chat screen's 2, so onResume rebuilds the chat screen
            // when the game returns.
            transitioning = true;
            // The chained assignment resets both counters to 0.
            animationsDone = animationsTotal = 0;
            if (womenLayout.getVisibility() == View.VISIBLE) animationsTotal++;
            if (profileLayout.getVisibility() == View.VISIBLE) animationsTotal++;
            if (utilsLayout.getVisibility() == View.VISIBLE) animationsTotal++;
            if (headerLayout.getVisibility() == View.VISIBLE) animationsTotal++;
            if (rowLayout1.getVisibility() == View.VISIBLE) animationsTotal++;
            if (rowLayout2.getVisibility() == View.VISIBLE) animationsTotal++;
            if (rowLayout3.getVisibility() == View.VISIBLE) animationsTotal++;
            if (animationsTotal > 0) {
                Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animationsDone++;
                        if (animationsDone == animationsTotal) {
                            startTableLoading(server, table, totalPlayer, coinValue);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
                Animation animation;
                if (womenLayout.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                    animation.setAnimationListener(animationListener);
                    womenLayout.setAnimation(animation);
                    womenLayout.setVisibility(View.GONE);
                }
                if (profileLayout.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(animationListener);
                    profileLayout.setAnimation(animation);
                    profileLayout.setVisibility(View.GONE);
                }
                if (utilsLayout.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(animationListener);
                    utilsLayout.setAnimation(animation);
                    utilsLayout.setVisibility(View.GONE);
                }
                if (headerLayout.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(animationListener);
                    headerLayout.setAnimation(animation);
                    headerLayout.setVisibility(View.GONE);
                }
                if (rowLayout1.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                    animation.setAnimationListener(animationListener);
                    rowLayout1.setAnimation(animation);
                    rowLayout1.setVisibility(View.GONE);
                }
                if (rowLayout2.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
                    animation.setAnimationListener(animationListener);
                    rowLayout2.setAnimation(animation);
                    rowLayout2.setVisibility(View.GONE);
                }
                if (rowLayout3.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
                    animation.setAnimationListener(animationListener);
                    rowLayout3.setAnimation(animation);
                    rowLayout3.setVisibility(View.GONE);
                }
            } else {
                startTableLoading(server, table, totalPlayer, coinValue);
            }
        }
    }

    /**
     * Same as hidePanelsThenOpen, but serverListLayout replaces womenLayout, and it ends in the
     * multiplayer client load.
     */
    private void hidePanelsThenOpenWithConfig(String secretKey, String ivKey, String serverIp, int serverPort, int totalPlayer, String gameRules, String gameConfig) {
        // screenState stays 9 from the server list, so onResume after the game leads to the
        // multiplayer menu.
        if (!transitioning) {
            transitioning = true;
            animationsDone = animationsTotal = 0;
            if (profileLayout.getVisibility() == View.VISIBLE) animationsTotal++;
            if (utilsLayout.getVisibility() == View.VISIBLE) animationsTotal++;
            if (headerLayout.getVisibility() == View.VISIBLE) animationsTotal++;
            if (serverListLayout.getVisibility() == View.VISIBLE) animationsTotal++;
            if (rowLayout1.getVisibility() == View.VISIBLE) animationsTotal++;
            if (rowLayout2.getVisibility() == View.VISIBLE) animationsTotal++;
            if (rowLayout3.getVisibility() == View.VISIBLE) animationsTotal++;
            if (animationsTotal > 0) {
                Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animationsDone++;
                        if (animationsDone == animationsTotal) {
                            startLoading(secretKey, ivKey, serverIp, serverPort, totalPlayer, gameRules, gameConfig);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
                Animation animation;
                if (profileLayout.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(animationListener);
                    profileLayout.setAnimation(animation);
                    profileLayout.setVisibility(View.GONE);
                }
                if (utilsLayout.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(animationListener);
                    utilsLayout.setAnimation(animation);
                    utilsLayout.setVisibility(View.GONE);
                }
                if (headerLayout.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(animationListener);
                    headerLayout.setAnimation(animation);
                    headerLayout.setVisibility(View.GONE);
                }
                if (serverListLayout.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                    animation.setAnimationListener(animationListener);
                    serverListLayout.setAnimation(animation);
                    serverListLayout.setVisibility(View.GONE);
                }
                if (rowLayout1.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                    animation.setAnimationListener(animationListener);
                    rowLayout1.setAnimation(animation);
                    rowLayout1.setVisibility(View.GONE);
                }
                if (rowLayout2.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
                    animation.setAnimationListener(animationListener);
                    rowLayout2.setAnimation(animation);
                    rowLayout2.setVisibility(View.GONE);
                }
                if (rowLayout3.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
                    animation.setAnimationListener(animationListener);
                    rowLayout3.setAnimation(animation);
                    rowLayout3.setVisibility(View.GONE);
                }
            } else {
                startLoading(secretKey, ivKey, serverIp, serverPort, totalPlayer, gameRules, gameConfig);
            }
        }
    }

    /**
     * Fills up to ten ranking rows and picks the message by the player's own place; a null list or
     * a parse failure falls through to the connection error with request type 2.
     */
    private void showTopUsers(JSONArray users) {
        if (users != null) {

            try {

                for (int i = 0; i < topUserIds.length; i++) {
                    topUserViews[i].setVisibility(View.GONE);
                }

                if (users.length() > 0) {

                    // The session is read once for the player id comparison.
                    final RoomInfo userSession = SessionManager.getSession(getBaseContext());
                    // 11 stands for not found among the rows scanned; places are 1-based, so the
                    // first row is place 1.
                    int yourPlacement = 11;
                    int counter = 0;
                    JSONObject user;
                    for (int i = 0; i < users.length(); i++) {

                        user = users.getJSONObject(i);
                        // Places are found only among the rows scanned; the loop stops after ten
                        // rows, so a player in row 12 keeps 11.
                        if (userSession.playerId.equals(user.getString("uid"))) {
                            yourPlacement = (i + 1);
                        }

                        final int index = i;
                        // The callback writes to the row's own image through the captured index,
                        // showing user_profile while loading and on failure.
                        imageLoader.displayDefault(user.getString("image"), topUserImages[i], new ImageLoader.LoadCallback() {
                            @Override
                            public void onLoading(View view) {
                                topUserImages[index].setImageResource(R.mipmap.user_profile);
                            }

                            @Override
                            public void onLoaded(View view, Bitmap bitmap) {
                                topUserImages[index].setImageBitmap(bitmap);
                            }

                            @Override
                            public void onFailed(View view) {
                                topUserImages[index].setImageResource(R.mipmap.user_profile);
                            }
                        });

                        topUserNames[i].setText(user.getString("name"));

                        int exp = user.getInt("exp");
                        // A player with 0 exp is shown with the coin icon and coin count instead
                        // of the level icon and exp.
                        if (exp == 0) {
                            topUserStars[i].setImageResource(R.mipmap.ic_coin_small);
                            topUserExps[i].setText(formatNumber(user.getInt("coin")));
                        } else {
                            topUserStars[i].setImageResource(R.mipmap.ic_level_small);
                            topUserExps[i].setText(formatNumber(exp));
                        }

                        topUserViews[i].setVisibility(View.VISIBLE);
                        counter++;
                        if (counter >= topUserIds.length)
                            break;
                    }

                    // Place 1 gets ext4, places 2 to 3 ext3, 4 to 5 ext2, 6 to 10 ext1 and
                    // anything else ext; for example place 4 shows ext2.
                    if (yourPlacement > 10) {
                        chatMessageText.setText(getResources().getString(R.string.women_chat_top_user_ext));
                    } else if (yourPlacement > 5) {
                        chatMessageText.setText(getResources().getString(R.string.women_chat_top_user_ext1));
                    } else if (yourPlacement > 3) {
                        chatMessageText.setText(getResources().getString(R.string.women_chat_top_user_ext2));
                    } else if (yourPlacement > 1) {
                        chatMessageText.setText(getResources().getString(R.string.women_chat_top_user_ext3));
                    } else {
                        chatMessageText.setText(getResources().getString(R.string.women_chat_top_user_ext4));
                    }

                } else {
                    // An empty ranking still shows the panel with the empty message.
                    chatMessageText.setText(getResources().getString(R.string.women_chat_top_user_empty));
                }

                chatHeaderView.setVisibility(View.VISIBLE);
                chatAnswerView.setVisibility(View.VISIBLE);
                chatDialogView.setVisibility(View.GONE);
                chatRoomView.setVisibility(View.GONE);
                chatTableView.setVisibility(View.GONE);
                chatTopUserView.setVisibility(View.VISIBLE);
                chatWelcomeView.setVisibility(View.GONE);
                chatHelpContentView.setVisibility(View.GONE);
                fadeInWomenChat();

                return;
            } catch (Exception e) {
                e.getMessage();
            }

        }
        showConnectionError(2);
    }

    private void initServerList() {

        // Binds the server list panel, its eight rows and their 8 by 4 seat images, then creates
        // the UDP listener whose callbacks fill the lists.
        serverListLayout = findViewById(R.id.layout_list_server);
        loadingCircle = findViewById(R.id.layout_list_server_progress_bar);
        // The spinner is drawn white with no circle background.
        loadingCircle.setCircleBackgroundEnabled(false);
        loadingCircle.setColorSchemeColors(Color.WHITE);

        final int[] items = {
                R.id.layout_list_server_1,
                R.id.layout_list_server_2,
                R.id.layout_list_server_3,
                R.id.layout_list_server_4,
                R.id.layout_list_server_5,
                R.id.layout_list_server_6,
                R.id.layout_list_server_7,
                R.id.layout_list_server_8
        };

        final int[] textIds = {
                R.id.layout_list_server_1_text_title,
                R.id.layout_list_server_2_text_title,
                R.id.layout_list_server_3_text_title,
                R.id.layout_list_server_4_text_title,
                R.id.layout_list_server_5_text_title,
                R.id.layout_list_server_6_text_title,
                R.id.layout_list_server_7_text_title,
                R.id.layout_list_server_8_text_title
        };

        final int[][] images = {
                {
                        R.id.layout_list_server_1_p1,
                        R.id.layout_list_server_1_p2,
                        R.id.layout_list_server_1_p3,
                        R.id.layout_list_server_1_p4},
                {
                        R.id.layout_list_server_2_p1,
                        R.id.layout_list_server_2_p2,
                        R.id.layout_list_server_2_p3,
                        R.id.layout_list_server_2_p4},
                {
                        R.id.layout_list_server_3_p1,
                        R.id.layout_list_server_3_p2,
                        R.id.layout_list_server_3_p3,
                        R.id.layout_list_server_3_p4},
                {
                        R.id.layout_list_server_4_p1,
                        R.id.layout_list_server_4_p2,
                        R.id.layout_list_server_4_p3,
                        R.id.layout_list_server_4_p4},
                {
                        R.id.layout_list_server_5_p1,
                        R.id.layout_list_server_5_p2,
                        R.id.layout_list_server_5_p3,
                        R.id.layout_list_server_5_p4},
                {
                        R.id.layout_list_server_6_p1,
                        R.id.layout_list_server_6_p2,
                        R.id.layout_list_server_6_p3,
                        R.id.layout_list_server_6_p4},
                {
                        R.id.layout_list_server_7_p1,
                        R.id.layout_list_server_7_p2,
                        R.id.layout_list_server_7_p3,
                        R.id.layout_list_server_7_p4},
                {
                        R.id.layout_list_server_8_p1,
                        R.id.layout_list_server_8_p2,
                        R.id.layout_list_server_8_p3,
                        R.id.layout_list_server_8_p4}
        };

        for (int i = 0; i < items.length; i++) {
            serverViews[i] = findViewById(items[i]);
        }

        for (int i = 0; i < serverTitles.length; i++) {
            serverTitles[i] = findViewById(textIds[i]);
        }

        for (int i = 0; i < images.length; i++) {
            for (int j = 0; j < images[i].length; j++) {
                playerImageViews[i][j] = findViewById(images[i][j]);
            }
        }

        // Servers announce themselves over UDP: a header packet gives the chunk count,
        // then the encrypted payload arrives in numbered chunks per sender address.
        serverDiscovery = new UdpListener(this, new UdpListener.UdpListenerCallback() {
            // Reassembly state per sender, held by the callback and separate from serverAddresses:
            // index i of these four lists belongs to one sender, and removeEntry drops all four
            // together.
            private ArrayList<String> addresses = new ArrayList<>();
            private ArrayList<String> headers = new ArrayList<>();
            private ArrayList<Integer> lengths = new ArrayList<>();
            private ArrayList<HashMap<Integer, String>> chunks = new ArrayList<>();

            private void removeEntry(int index) {
                addresses.remove(index);
                headers.remove(index);
                lengths.remove(index);
                chunks.remove(index);
            }

            // A new listen starts with no partial announcements.
            @Override
            public void onListening(InetAddress broadcastAddress, int port) {
                addresses.clear();
                headers.clear();
                lengths.clear();
                chunks.clear();
            }

            @Override
            public void onPacketReceived(DatagramPacket packet) {
                final String ip = packet.getAddress().getHostAddress();
                final int ipIndex = addresses.indexOf(ip);
                // An unknown sender's packet must be a header with "header" and "length"; only a
                // length of 0 or more registers the sender, and anything unparsable is ignored.
                if (ipIndex == -1) {
                    String header, json = new String(packet.getData());
                    int length;
                    try {
                        JSONObject jo = new JSONObject(json);
                        header = jo.getString("header");
                        length = jo.getInt("length");
                        if (length >= 0) {
                            addresses.add(ip);
                            headers.add(header);
                            lengths.add(length);
                            chunks.add(new HashMap<Integer, String>());
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                } else {
                    // A known sender's packet must carry "p" starting with its header, a chunk
                    // index "i" and data "d"; anything else drops the sender's state, so its next
                    // packet is read as a new header.
                    String header = headers.get(ipIndex);
                    String json = new String(packet.getData());
                    String partial;
                    int index;
                    try {
                        JSONObject jo = new JSONObject(json);
                        partial = jo.getString("p");
                        if (partial.startsWith(header)) {
                            index = jo.getInt("i");
                            json = jo.getString("d");
                            final int length = lengths.get(ipIndex);
                            // A length of 0 accepts no index, so such a sender is dropped on its
                            // first chunk.
                            if (index < 0 || index >= length) {
                                removeEntry(ipIndex);
                                return;
                            }
                            HashMap<Integer, String> _chunks = chunks.get(ipIndex);
                            _chunks.put(index, json);
                            json = "";
                            // Chunks are joined in index order and a missing one empties the
                            // result, so the announcement waits for more packets; with length 3
                            // and chunks 0 and 2 stored nothing completes, and when chunk 1
                            // arrives the three are joined.
                            for (int k = 0; k < length; k++) {
                                String chunk = _chunks.get(k);
                                if (Validator.isEmpty(chunk)) {
                                    json = "";
                                    break;
                                } else {
                                    json += chunk;
                                }
                            }
                            // A complete text is decrypted with fixed key and IV strings; a
                            // decrypt failure is swallowed by the catch below.
                            if (!Validator.isEmpty(json)) {
                                try {
                                    final String plainJson = Crypto.decrypt(
                                            json,
                                            "AES_KEY_16_CHARS",
                                            "AES_IV_16_CHARS_");
                                    // The server lists and the server list views are changed
                                    // only on the UI thread. Sender state stays on the listener
                                    // callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // A known server's data is replaced in place; a new
                                                // one is added only while fewer than 8 are listed,
                                                // matching the eight rows.
                                                int position = serverAddresses.indexOf(ip);
                                                if (position != -1) {
                                                    serverData.set(position, new JSONObject(plainJson));
                                                    refreshServerList();
                                                } else {
                                                    if (serverAddresses.size() < 8) {
                                                        serverAddresses.add(ip);
                                                        serverData.add(new JSONObject(plainJson));
                                                        refreshServerList();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.getMessage();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.getMessage();
                                }
                                // The sender's state is dropped after every complete announcement,
                                // decrypted or not, so its next announcement starts with a new
                                // header.
                                removeEntry(ipIndex);
                            }
                        } else {
                            removeEntry(ipIndex);
                        }
                    } catch (Exception e) {
                        removeEntry(ipIndex);
                    }
                }
            }

            @Override
            public void onError(String error) {

            }

            // Stopping discards all partial announcements.
            @Override
            public void onStopped() {
                addresses.clear();
                headers.clear();
                lengths.clear();
                chunks.clear();
            }
        });
    }

    /**
     * Fills chatMessageText from a template: [A] becomes a time-of-day word from the resources and
     * [A+] the same word with its first letter upper-cased.
     */
    private void showGreeting(int textId) {
        String greeting = getResources().getString(textId),
                name, capitalName;
        SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.US);
        Date currentDate = new Date();
        // The hour comes from the device clock in 24-hour form, 0 to 23.
        int hour = Integer.parseInt(sdf.format(currentDate));
        // Hours 1 to 9 use pagi, 10 to 14 siang, 15 to 17 sore, and 0 and 18 to 23 malam; for
        // example 14 gives siang and 0 gives malam.
        if (hour > 0 && hour < 10) {
            name = getResources().getString(R.string.pagi);
            char[] chars = name.toCharArray();
            chars[0] = Character.toUpperCase(chars[0]);
            capitalName = new String(chars);
        } else if (hour > 9 && hour < 15) {
            name = getResources().getString(R.string.siang);
            char[] chars = name.toCharArray();
            chars[0] = Character.toUpperCase(chars[0]);
            capitalName = new String(chars);
        } else if (hour > 14 && hour < 18) {
            name = getResources().getString(R.string.sore);
            char[] chars = name.toCharArray();
            chars[0] = Character.toUpperCase(chars[0]);
            capitalName = new String(chars);
        } else {
            name = getResources().getString(R.string.malam);
            char[] chars = name.toCharArray();
            chars[0] = Character.toUpperCase(chars[0]);
            capitalName = new String(chars);
        }
        chatMessageText.setText(greeting.replace("[A]", name).replace("[A+]", capitalName));
    }

    /**
     * Builds the online game intent; the rules are a new default RuleSettings rather than the
     * saved settings, and the stake comes from the room's coin value.
     */
    private void openPlayOnline(String server, int table, int totalPlayer, int coin) {
        Intent intent = new Intent(this, PlayOnlineActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("table", table);
        intent.putExtra("total_player", totalPlayer);
        intent.putExtra("game_rules", new RuleSettings().toJson());
        TimingSettings gameConfig = new TimingSettings();
        gameConfig.setCoin(coin);
        intent.putExtra("game_config", gameConfig.toJson());
        intent.putExtra("scale_dialog", dialogScale);
        startActivity(intent);
        // Both activity changes use the platform fade animations.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Passes the server's announcement values on unchanged, with the dialog scale.
     */
    private void openMultiPlayerClient(String secretKey, String ivKey, String serverIp, int serverPort, int totalPlayer, String gameRules, String gameConfig) {
        Intent intent = new Intent(this, MultiPlayerClientActivity.class);
        intent.putExtra("secret_key", secretKey);
        intent.putExtra("iv_key", ivKey);
        intent.putExtra("server_ip", serverIp);
        intent.putExtra("server_port", serverPort);
        intent.putExtra("total_player", totalPlayer);
        intent.putExtra("game_rules", gameRules);
        intent.putExtra("game_config", gameConfig);
        intent.putExtra("scale_dialog", dialogScale);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Copies the seven setting fields into a new RuleSettings and hands it to
     * SessionManager.saveConfig.
     */
    private void saveSettings() {
        final RuleSettings settings = new RuleSettings();
        settings.setStartCardRound1(startCardRound1);
        settings.setStartCardRound(startCardRound);
        settings.setStartCardRoundGaple(startCardRoundGaple);
        settings.setValueGaple0Dead(valueGaple0Dead);
        settings.setValueGaple6Dead(valueGaple6Dead);
        settings.setChangeRotationIfGaple(changeRotationIfGaple);
        settings.setGapleCalculation(gapleCalculation);
        SessionManager.saveConfig(getBaseContext(), settings);
    }

    // Appends a typed digit to the current number, rejecting it when the result exceeds the maximum.
    private void appendDigit(int number) {
        // tableCount is the upper bound. When it has one digit, each key press replaces the
        // value instead of appending.
        if (tableCount < 10) {
            // With fewer than 10 tables each key replaces the value, so pressing 3 then 4 leaves
            // 4.
            tableNumber = number;
        } else if (tableCount < 100) {
            // Typing 0 first leaves 0, so leading zeros are never stored.
            if (tableNumber == 0) {
                tableNumber = number;
            } else {
                // The digit is appended as text. With 250 tables, 3 then 0 gives 30, and a further
                // 0 would give 300, which is above 250 and is rejected.
                int total = Integer.parseInt(String.valueOf(tableNumber) + number);
                if (total > tableCount)
                    return;
                tableNumber = total;
            }
        } else if (tableCount < 1000) {
            if (tableNumber == 0) {
                tableNumber = number;
            } else {
                int total = Integer.parseInt(String.valueOf(tableNumber) + number);
                if (total > tableCount)
                    return;
                tableNumber = total;
            }
        } else {
            // With 1000 tables or more there is no fixed width here; the tableCount check alone
            // limits the length.
            if (tableNumber == 0) {
                tableNumber = number;
            } else {
                int total = Integer.parseInt(String.valueOf(tableNumber) + number);
                if (total > tableCount)
                    return;
                tableNumber = total;
            }
        }
        // Redrawn only when a digit was accepted; a rejected digit returns before this.
        updateTableNumber();
    }

    private TextView userName;
    private TextView userCoin;
    /**
     * The dialog's no and yes buttons are rebound by showConnectionError and showLogoutPrompt for
     * each question.
     */
    private TextView chatDialogNoButton;
    /**
     * Built in bindWomenChatViews; the welcome buttons and the retry button share them.
     */
    private View.OnClickListener roomListClick;
    private View.OnClickListener topUsersClick;
    private View.OnClickListener logoutClick;
    private TextView chatDialogYesButton;
    /**
     * Exit tile of the main menu.
     */
    private View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity.this.animateExit();
        }
    };
    /**
     * Online tile of the main menu; without a valid session it opens sign-in with state 2.
     */
    private View.OnClickListener onlineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity.this.hideMenuThenLoad();
        }
    };
    private View.OnClickListener singlePlayerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity.this.hideToSinglePlayerMenu();
        }
    };
    private View.OnClickListener multiPlayerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity.this.transitionToMultiplayerMenu();
        }
    };
    private boolean rewardInfoPending = false;

    private void updateProfileViews() {
        // The session read here fills the avatar, name, coin and level views of the profile bar.
        RoomInfo profile = SessionManager.getSession(getBaseContext());
        // An empty avatar URL shows the bundled user_profile picture instead of starting a load.
        if (Validator.isEmpty(profile.avatarUrl)) {
            profileImage.setImageResource(R.mipmap.user_profile);
        } else {
            imageLoader.displayDefault(profile.avatarUrl, profileImage, imageCallback);
        }
        userName.setText(profile.displayName);
        userCoin.setText(formatNumber(profile.coins));
        userLevelText.setText(formatNumber(profile.level));
    }

    // Shows the chat connection error; the retry button's action depends on which request failed.
    private void showConnectionError(int requestType) {
        // The message depends on whether any network is connected at the time of the error.
        if (NetworkUtils.isNetworkConnected(getBaseContext())) {
            chatMessageText.setText(getResources().getString(R.string.women_chat_connection_error_general));
        } else {
            chatMessageText.setText(getResources().getString(R.string.women_chat_connection_error_no_internet));
        }
        chatAnswerView.setVisibility(View.VISIBLE);
        chatHeaderView.setVisibility(View.VISIBLE);
        chatDialogView.setVisibility(View.VISIBLE);
        chatRoomView.setVisibility(View.GONE);
        chatTableView.setVisibility(View.GONE);
        chatTopUserView.setVisibility(View.GONE);
        chatWelcomeView.setVisibility(View.GONE);
        chatHelpContentView.setVisibility(View.GONE);
        // requestType 1 (the room list) makes the retry button reload the rooms and 2 (the top
        // users) reload the ranking. Any other value (the sign-out sync) asks about signing out again.
        switch (requestType) {
            case 1:
                chatDialogYesButton.setOnClickListener(roomListClick);
                break;
            case 2:
                chatDialogYesButton.setOnClickListener(topUsersClick);
                break;
            default:
                chatDialogYesButton.setOnClickListener(logoutClick);
                break;
        }
        chatDialogYesButton.setText(getResources().getString(R.string.women_chat_connection_error_yes));
        chatDialogNoButton.setText(getResources().getString(R.string.women_chat_connection_error_no));
        // No returns to the welcome screen.
        chatDialogNoButton.setOnClickListener(chatBackListener);
        fadeInWomenChat();
    }

    private String formatNumber(int val) {
        // Values above 999 get US grouping, so 1234 shows as "1,234"; 999 and below, negatives
        // included, use plain digits, so -5000 shows as "-5000".
        return val > 999 ? NumberFormat.getNumberInstance(Locale.US).format(val) : String.valueOf(val);
    }

    // Marks the selected option of every game setting.
    private void updateSettingChecks() {
        // Values outside the listed cases fall to default; a startCardRound1 of 7 marks the box
        // that the value 1 uses.
        switch (startCardRound1) {
            case 2:
                startCardRound1Is3Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is2Check.setImageResource(R.drawable.main_check_box_selected);
                startCardRound1Is4Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is5Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is1Check.setImageResource(R.drawable.main_check_box);
                break;
            case 3:
                startCardRound1Is3Check.setImageResource(R.drawable.main_check_box_selected);
                startCardRound1Is2Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is4Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is5Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is1Check.setImageResource(R.drawable.main_check_box);
                break;
            case 4:
                startCardRound1Is3Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is2Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is4Check.setImageResource(R.drawable.main_check_box_selected);
                startCardRound1Is5Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is1Check.setImageResource(R.drawable.main_check_box);
                break;
            case 5:
                startCardRound1Is3Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is2Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is4Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is5Check.setImageResource(R.drawable.main_check_box_selected);
                startCardRound1Is1Check.setImageResource(R.drawable.main_check_box);
                break;
            default:
                startCardRound1Is3Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is2Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is4Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is5Check.setImageResource(R.drawable.main_check_box);
                startCardRound1Is1Check.setImageResource(R.drawable.main_check_box_selected);
                break;
        }
        // Any startCardRound other than 4 or 5 marks the 1 box.
        switch (startCardRound) {
            case 4:
                startCardRoundIs4Check.setImageResource(R.drawable.main_check_box_selected);
                startCardRoundIs5Check.setImageResource(R.drawable.main_check_box);
                startCardRoundIs1Check.setImageResource(R.drawable.main_check_box);
                break;
            case 5:
                startCardRoundIs4Check.setImageResource(R.drawable.main_check_box);
                startCardRoundIs5Check.setImageResource(R.drawable.main_check_box_selected);
                startCardRoundIs1Check.setImageResource(R.drawable.main_check_box);
                break;
            default:
                startCardRoundIs4Check.setImageResource(R.drawable.main_check_box);
                startCardRoundIs5Check.setImageResource(R.drawable.main_check_box);
                startCardRoundIs1Check.setImageResource(R.drawable.main_check_box_selected);
                break;
        }
        // Any startCardRoundGaple other than 2 or 3 marks the 6 box.
        switch (startCardRoundGaple) {
            case 2:
                startCardRoundGapleIs2Check.setImageResource(R.drawable.main_check_box_selected);
                startCardRoundGapleIs3Check.setImageResource(R.drawable.main_check_box);
                startCardRoundGapleIs6Check.setImageResource(R.drawable.main_check_box);
                break;
            case 3:
                startCardRoundGapleIs2Check.setImageResource(R.drawable.main_check_box);
                startCardRoundGapleIs3Check.setImageResource(R.drawable.main_check_box_selected);
                startCardRoundGapleIs6Check.setImageResource(R.drawable.main_check_box);
                break;
            default:
                startCardRoundGapleIs2Check.setImageResource(R.drawable.main_check_box);
                startCardRoundGapleIs3Check.setImageResource(R.drawable.main_check_box);
                startCardRoundGapleIs6Check.setImageResource(R.drawable.main_check_box_selected);
                break;
        }
        // The split falls at 25, so a double-0 value of 24 marks the 0 box and 25 or more marks the 25
        // box.
        if (valueGaple0Dead < 25) {
            valueGaple0DeadIs0Check.setImageResource(R.drawable.main_check_box_selected);
            valueGaple0DeadIs25Check.setImageResource(R.drawable.main_check_box);
        } else {
            valueGaple0DeadIs0Check.setImageResource(R.drawable.main_check_box);
            valueGaple0DeadIs25Check.setImageResource(R.drawable.main_check_box_selected);
        }
        // The split falls at 50, so a double-6 value of 49 marks the 12 box and 50 or more marks the
        // 50 box.
        if (valueGaple6Dead < 50) {
            valueGaple6DeadIs12Check.setImageResource(R.drawable.main_check_box_selected);
            valueGaple6DeadIs50Check.setImageResource(R.drawable.main_check_box);
        } else {
            valueGaple6DeadIs12Check.setImageResource(R.drawable.main_check_box);
            valueGaple6DeadIs50Check.setImageResource(R.drawable.main_check_box_selected);
        }
        if (changeRotationIfGaple) {
            changeRotationIfGapleOnCheck.setImageResource(R.drawable.main_check_box_selected);
            changeRotationIfGapleOffCheck.setImageResource(R.drawable.main_check_box);
        } else {
            changeRotationIfGapleOnCheck.setImageResource(R.drawable.main_check_box);
            changeRotationIfGapleOffCheck.setImageResource(R.drawable.main_check_box_selected);
        }
        // Any gapleCalculation other than 7 or 9 marks the 8 box.
        switch (gapleCalculation) {
            case 7:
                gapleCalculationIs9Check.setImageResource(R.drawable.main_check_box);
                gapleCalculationIs7Check.setImageResource(R.drawable.main_check_box_selected);
                gapleCalculationIs8Check.setImageResource(R.drawable.main_check_box);
                break;
            case 9:
                gapleCalculationIs9Check.setImageResource(R.drawable.main_check_box_selected);
                gapleCalculationIs7Check.setImageResource(R.drawable.main_check_box);
                gapleCalculationIs8Check.setImageResource(R.drawable.main_check_box);
                break;
            default:
                gapleCalculationIs9Check.setImageResource(R.drawable.main_check_box);
                gapleCalculationIs7Check.setImageResource(R.drawable.main_check_box);
                gapleCalculationIs8Check.setImageResource(R.drawable.main_check_box_selected);
                break;
        }
    }

    /**
     * Copies the raw resource byte by byte into memory and decodes it with the platform's default
     * charset; an I/O error returns null, which the reward pages replace with an empty page.
     */
    private String readRawResource(int resId) {
        InputStream stream = getResources().openRawResource(resId);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            for (int read = stream.read(); read != -1; read = stream.read()) {
                output.write(read);
            }
            stream.close();
        } catch (Exception e) {
            return null;
        }
        return output.toString();
    }

    // Slides every visible panel out, then closes the activity.
    private void animateExit() {
        // Guarded like the hide steps; once started, the activity finishes after the last
        // slide-out with discovery stopped.
        if (!transitioning) {
            transitioning = true;
            animationsDone = 0;
            animationsTotal = 0;
            // Six panels are counted; the chat panel and level views are not, so they stay until
            // the activity closes.
            if (profileLayout.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (utilsLayout.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (headerLayout.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (rowLayout1.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (rowLayout2.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (rowLayout3.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (animationsTotal > 0) {
                Animation.AnimationListener listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        MainActivity.this.animationsDone++;
                        if (MainActivity.this.animationsDone == MainActivity.this.animationsTotal) {
                            MainActivity.this.stopServerSearch();
                            MainActivity.this.finish();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationStart(Animation animation) {}
                };
                if (profileLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_up_out);
                    animation.setAnimationListener(listener);
                    profileLayout.setAnimation(animation);
                    profileLayout.setVisibility(View.GONE);
                }
                if (utilsLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_up_out);
                    animation.setAnimationListener(listener);
                    utilsLayout.setAnimation(animation);
                    utilsLayout.setVisibility(View.GONE);
                }
                if (headerLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_up_out);
                    animation.setAnimationListener(listener);
                    headerLayout.setAnimation(animation);
                    headerLayout.setVisibility(View.GONE);
                }
                if (rowLayout1.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_down_out_1);
                    animation.setAnimationListener(listener);
                    rowLayout1.setAnimation(animation);
                    rowLayout1.setVisibility(View.GONE);
                }
                if (rowLayout2.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_down_out_2);
                    animation.setAnimationListener(listener);
                    rowLayout2.setAnimation(animation);
                    rowLayout2.setVisibility(View.GONE);
                }
                if (rowLayout3.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_down_out_3);
                    animation.setAnimationListener(listener);
                    rowLayout3.setAnimation(animation);
                    rowLayout3.setVisibility(View.GONE);
                }
            } else {
                stopServerSearch();
                finish();
            }
        }
    }

    // Fills the main menu and slides its hidden panels in.
    private void showMainMenu() {
        // Second half of backToMainMenu and the first screen after start-up; it binds the online,
        // single-player, multiplayer and exit tiles and slides in the GONE panels.
        stopServerSearch();
        headerLogo.setVisibility(View.VISIBLE);
        headerTitle.setText(resourceText(R.string.app_name));
        headerSubTitle.setText(resourceText(R.string.dev));
        headerSubTitleExt.setText(resourceText(R.string.domain));
        headerTitle.setVisibility(View.VISIBLE);
        headerSubTitle.setVisibility(View.VISIBLE);
        headerSubTitleExt.setVisibility(View.VISIBLE);
        row1Button1.setVisibility(View.VISIBLE);
        // The online tile goes through hideMenuThenLoad's session check.
        row1Button1.setOnClickListener(onlineClickListener);
        row1Button1Image.setImageResource(R.mipmap.ic_cloud);
        row1Button1Title.setText(resourceText(R.string.menu_play));
        row1Button1SubTitle.setText(resourceText(R.string.menu_play_online));
        row1Button1SubTitle.setVisibility(View.VISIBLE);
        row1Button2.setVisibility(View.VISIBLE);
        row1Button2.setOnClickListener(singlePlayerClickListener);
        row1Button2Image.setImageResource(R.mipmap.ic_single_player);
        row1Button2Title.setText(resourceText(R.string.menu_single));
        row1Button2SubTitle.setText(resourceText(R.string.menu_player));
        row1Button2SubTitle.setVisibility(View.VISIBLE);
        row2Button1.setVisibility(View.VISIBLE);
        row2Button1.setOnClickListener(multiPlayerClickListener);
        row2Button1Image.setImageResource(R.mipmap.ic_multi_player);
        row2Button1Title.setText(resourceText(R.string.menu_multi));
        row2Button1SubTitle.setText(resourceText(R.string.menu_player));
        row2Button1SubTitle.setVisibility(View.VISIBLE);
        row2Button2.setVisibility(View.VISIBLE);
        row2Button2.setOnClickListener(exitClickListener);
        row2Button2Image.setImageResource(R.mipmap.ic_exit);
        row2Button2Title.setText(resourceText(R.string.menu_exit));
        row2Button2SubTitle.setText(resourceText(R.string.menu_game));
        row2Button2SubTitle.setVisibility(View.VISIBLE);
        animationsDone = 0;
        animationsTotal = 0;
        // Only panels that are currently GONE are counted and slid in. rowLayout3 is neither
        // counted nor touched here, so it keeps whatever visibility it already has.
        if (profileLayout.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (utilsLayout.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (headerLayout.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (rowLayout1.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (rowLayout2.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (animationsTotal > 0) {
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    MainActivity.this.animationsDone++;
                    if (MainActivity.this.animationsDone == MainActivity.this.animationsTotal) {
                        MainActivity.this.transitioning = false;
                        // showFirstLaunchHelp runs only from this listener, after a slide-in; when
                        // nothing needs to slide in, the first-launch help does not open on that
                        // call.
                        MainActivity.this.showFirstLaunchHelp();
                        if (MainActivity.this.rewardInfoPending) {
                            MainActivity.this.showRewardCoinInfo();
                            MainActivity.this.rewardInfoPending = false;
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            };
            if (profileLayout.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.slide_up_in);
                animation.setAnimationListener(listener);
                profileLayout.setAnimation(animation);
                profileLayout.setVisibility(View.VISIBLE);
            }
            if (utilsLayout.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.slide_up_in);
                animation.setAnimationListener(listener);
                utilsLayout.setAnimation(animation);
                utilsLayout.setVisibility(View.VISIBLE);
            }
            if (headerLayout.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.slide_up_in);
                animation.setAnimationListener(listener);
                headerLayout.setAnimation(animation);
                headerLayout.setVisibility(View.VISIBLE);
            }
            if (rowLayout1.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.slide_down_in_3);
                animation.setAnimationListener(listener);
                rowLayout1.setAnimation(animation);
                rowLayout1.setVisibility(View.VISIBLE);
            }
            if (rowLayout2.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.slide_down_in_2);
                animation.setAnimationListener(listener);
                rowLayout2.setAnimation(animation);
                rowLayout2.setVisibility(View.VISIBLE);
            }
        } else {
            transitioning = false;
        }
    }

    // Shows the loading title, waits, shows an ad and then starts the game.
    private void showLoadingThenStartSinglePlayer(final int playerCount) {
        // Discovery stops before the loading header slides in.
        stopServerSearch();
        headerLogo.setVisibility(View.VISIBLE);
        headerTitle.setText(resourceText(R.string.menu_loading));
        headerSubTitle.setText(resourceText(R.string.dev));
        headerSubTitleExt.setText(resourceText(R.string.domain));
        headerTitle.setVisibility(View.VISIBLE);
        headerSubTitle.setVisibility(View.VISIBLE);
        headerSubTitleExt.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation endedAnimation) {
                MainActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.interstitialAd.showAd(new InterstitialAdManager.AdCallback() {
                            @Override
                            public void onFinished() {
                                // The game starts before the flag is cleared.
                                MainActivity.this.startSinglePlayer(playerCount);
                                MainActivity.this.transitioning = false;
                            }
                        });
                    }
                }, 1500L);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        headerLayout.setAnimation(animation);
        headerLayout.setVisibility(View.VISIBLE);
    }

    // Hides the current screen and returns to the main menu.
    private void backToMainMenu() {
        // Guarded like the hide steps; it is the common way back from chat, the sub-menus and the
        // loading screens' error paths.
        if (!transitioning) {
            // Clearing syncPending drops any delayed continuation still waiting in a loading
            // screen.
            syncPending = false;
            fromWelcome = true;
            // State 0 makes the next back press exit.
            screenState = 0;
            transitioning = true;
            animationsDone = 0;
            animationsTotal = 0;
            // The level views and chat panel are counted with the header and rows; the two bars
            // stay for showMainMenu.
            if (userLevelText.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (userLevelImage.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (womenLayout.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (headerLayout.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (rowLayout1.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (rowLayout2.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (rowLayout3.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (animationsTotal > 0) {
                Animation.AnimationListener listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        MainActivity.this.animationsDone++;
                        if (MainActivity.this.animationsDone == MainActivity.this.animationsTotal) {
                            MainActivity.this.showMainMenu();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationStart(Animation animation) {}
                };
                if (userLevelText.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.fade_out);
                    animation.setAnimationListener(listener);
                    userLevelText.setAnimation(animation);
                    userLevelText.setVisibility(View.GONE);
                }
                if (userLevelImage.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.fade_out);
                    animation.setAnimationListener(listener);
                    userLevelImage.setAnimation(animation);
                    userLevelImage.setVisibility(View.GONE);
                }
                if (womenLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.fade_out);
                    animation.setAnimationListener(listener);
                    womenLayout.setAnimation(animation);
                    womenLayout.setVisibility(View.GONE);
                }
                if (headerLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_up_out);
                    animation.setAnimationListener(listener);
                    headerLayout.setAnimation(animation);
                    headerLayout.setVisibility(View.GONE);
                }
                if (rowLayout1.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_down_out_1);
                    animation.setAnimationListener(listener);
                    rowLayout1.setAnimation(animation);
                    rowLayout1.setVisibility(View.GONE);
                }
                if (rowLayout2.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_down_out_2);
                    animation.setAnimationListener(listener);
                    rowLayout2.setAnimation(animation);
                    rowLayout2.setVisibility(View.GONE);
                }
                if (rowLayout3.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_down_out_3);
                    animation.setAnimationListener(listener);
                    rowLayout3.setAnimation(animation);
                    rowLayout3.setVisibility(View.GONE);
                }
            } else {
                showMainMenu();
            }
        }
    }

	private ImageView menuIcon;
	private ImageView avatarIcon;

	private View chatArrowView;
	private View chatContentView;

	private View menuView;

	/**
	 * Slides every visible top and bottom panel off screen, then calls showLoadingThenStartSinglePlayer with
	 * playerCount once all of them have finished.
	 */
	private void slideOutThenStartSinglePlayer(final int playerCount)
	{
		// Re-entry guard: while a transition runs, further taps are ignored. The flag is cleared
		// only at the end of showSignInMenu or after the ad callback in showLoadingThenHostServer, so
		// a path that never reaches one of those leaves every later transition blocked.
		if (transitioning) return;
		// The flag stays raised through the loading header and is cleared by
		// showLoadingThenStartSinglePlayer after the game has started.
		transitioning = true;

		animationsDone = 0;
		animationsTotal = 0;

		if (profileLayout.getVisibility() == View.VISIBLE) animationsTotal++;
		if (utilsLayout.getVisibility() == View.VISIBLE) animationsTotal++;
		if (headerLayout.getVisibility() == View.VISIBLE) animationsTotal++;
		if (rowLayout1.getVisibility() == View.VISIBLE) animationsTotal++;
		if (rowLayout2.getVisibility() == View.VISIBLE) animationsTotal++;
		if (rowLayout3.getVisibility() == View.VISIBLE) animationsTotal++;

		if (animationsTotal > 0)
		{
			Animation.AnimationListener listener = new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}

				// All panels share this one listener, and showLoadingThenStartSinglePlayer runs once, when the last
				// animation ends. With three visible panels it runs on the third callback.
				public void onAnimationEnd(Animation animation)
				{
					animationsDone++;
					if (animationsDone == animationsTotal)
					{
						showLoadingThenStartSinglePlayer(playerCount);
					}
				}
			};

			if (profileLayout.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
				anim.setAnimationListener(listener);
				profileLayout.setAnimation(anim);
				profileLayout.setVisibility(View.GONE);
			}
			if (utilsLayout.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
				anim.setAnimationListener(listener);
				utilsLayout.setAnimation(anim);
				utilsLayout.setVisibility(View.GONE);
			}
			if (headerLayout.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
				anim.setAnimationListener(listener);
				headerLayout.setAnimation(anim);
				headerLayout.setVisibility(View.GONE);
			}
			if (rowLayout1.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
				anim.setAnimationListener(listener);
				rowLayout1.setAnimation(anim);
				rowLayout1.setVisibility(View.GONE);
			}
			if (rowLayout2.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
				anim.setAnimationListener(listener);
				rowLayout2.setAnimation(anim);
				rowLayout2.setVisibility(View.GONE);
			}
			if (rowLayout3.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
				anim.setAnimationListener(listener);
				rowLayout3.setAnimation(anim);
				rowLayout3.setVisibility(View.GONE);
			}
		}
		else
		{
			showLoadingThenStartSinglePlayer(playerCount);
		}
	}

	/**
	 * Shows the sign-in menu. It stops the server search, resets the header and button texts, then
	 * slides back in every panel that is GONE. The transitioning flag is released when those
	 * animations end.
	 */
	private void showSignInMenu()
	{
		// Discovery stops; the sign-in tiles use the provider listeners made by initMenuOptions.
		stopServerSearch();
		headerLogo.setVisibility(View.GONE);
		headerTitle.setText(signInTitle);
		headerSubTitle.setText(devName);
		headerSubTitleExt.setText(domainName);
		headerTitle.setVisibility(View.VISIBLE);
		headerSubTitle.setVisibility(View.VISIBLE);
		headerSubTitleExt.setVisibility(View.VISIBLE);
		row1Button1.setVisibility(View.VISIBLE);
		row1Button1.setOnClickListener(facebookClick);

		row1Button1Image.setImageResource(R.mipmap.ic_facebook);
		row1Button1Title.setText(facebookName);
		row1Button1SubTitle.setVisibility(View.GONE);

		row1Button2.setVisibility(View.VISIBLE);
		row1Button2.setOnClickListener(googleClick);
		row1Button2Image.setImageResource(R.mipmap.ic_google);
		row1Button2Title.setText(googleName);
		row1Button2SubTitle.setVisibility(View.GONE);

		// The first tile of row 2 is INVISIBLE, so back keeps the right-hand slot.
		row2Button1.setVisibility(View.INVISIBLE);
		row2Button2.setVisibility(View.VISIBLE);
		row2Button2.setOnClickListener(backClick);
		row2Button2Image.setImageResource(R.mipmap.ic_back);
		row2Button2Title.setText(backText);
		row2Button2SubTitle.setText(backToMainMenuText);
		row2Button2SubTitle.setVisibility(View.VISIBLE);

		animationsDone = 0;
		animationsTotal = 0;

		// the third bottom panel is not brought back here
		if (profileLayout.getVisibility() == View.GONE) animationsTotal++;
		if (utilsLayout.getVisibility() == View.GONE) animationsTotal++;
		if (headerLayout.getVisibility() == View.GONE) animationsTotal++;
		if (rowLayout1.getVisibility() == View.GONE) animationsTotal++;
		if (rowLayout2.getVisibility() == View.GONE) animationsTotal++;

		if (animationsTotal > 0)
		{
			Animation.AnimationListener listener = new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationEnd(Animation animation)
				{
					animationsDone++;
					if (animationsDone == animationsTotal)
					{
						// This is one of the two places that end a transition started by
						// slideOutThenStartSinglePlayer or slideOutThenHostServer.
						transitioning = false;
					}
				}
			};

			if (profileLayout.getVisibility() == View.GONE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
				anim.setAnimationListener(listener);
				profileLayout.setAnimation(anim);
				profileLayout.setVisibility(View.VISIBLE);
			}
			if (utilsLayout.getVisibility() == View.GONE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
				anim.setAnimationListener(listener);
				utilsLayout.setAnimation(anim);
				utilsLayout.setVisibility(View.VISIBLE);
			}
			if (headerLayout.getVisibility() == View.GONE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
				anim.setAnimationListener(listener);
				headerLayout.setAnimation(anim);
				headerLayout.setVisibility(View.VISIBLE);
			}
			if (rowLayout1.getVisibility() == View.GONE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_3);
				anim.setAnimationListener(listener);
				rowLayout1.setAnimation(anim);
				rowLayout1.setVisibility(View.VISIBLE);
			}
			if (rowLayout2.getVisibility() == View.GONE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_2);
				anim.setAnimationListener(listener);
				rowLayout2.setAnimation(anim);
				rowLayout2.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			transitioning = false;
		}
	}

	/**
	 * Shows the loading header in headerLayout. When it has slid in, the method waits 1.5 s, shows an
	 * interstitial ad, and opens the multiplayer server only after the ad reports it has finished.
	 */
	private void showLoadingThenHostServer(final int playerCount)
	{
		// Reached from slideOutThenHostServer once every panel is out; discovery is stopped before
		// the header appears.
		stopServerSearch();
		headerLogo.setVisibility(View.VISIBLE);
		headerTitle.setText(resourceText(R.string.menu_loading));
		headerSubTitle.setText(resourceText(R.string.dev));
		headerSubTitleExt.setText(resourceText(R.string.domain));
		headerTitle.setVisibility(View.VISIBLE);
		headerSubTitle.setVisibility(View.VISIBLE);
		headerSubTitleExt.setVisibility(View.VISIBLE);

		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation)
			{
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						interstitialAd.showAd(new InterstitialAdManager.AdCallback()
						{
							public void onFinished()
							{
								openMultiPlayerServer(playerCount);
								// The server activity starts before the flag is cleared.
								transitioning = false;
							}
						});
					}
				}, 1500L);
			}
		});

		headerLayout.setAnimation(anim);
		headerLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Fades in only the arrow and bubble; while womenLayout is GONE its children do not show, so
	 * callers fade womenLayout in first in that case.
	 */
	private void fadeInWomenChat()
	{
		chatArrowView.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
		chatArrowView.setVisibility(View.VISIBLE);

		chatContentView.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
		chatContentView.setVisibility(View.VISIBLE);
	}

	/**
	 * Same slide-out counting as slideOutThenStartSinglePlayer, except the final step is the loading screen for
	 * hosting a table for playerCount players.
	 */
	private void slideOutThenHostServer(final int playerCount)
	{
		// Reached only through hostIfNetworkAvailable, after the address check.
		if (transitioning) return;
		transitioning = true;

		animationsDone = 0;
		animationsTotal = 0;

		if (profileLayout.getVisibility() == View.VISIBLE) animationsTotal++;
		if (utilsLayout.getVisibility() == View.VISIBLE) animationsTotal++;
		if (headerLayout.getVisibility() == View.VISIBLE) animationsTotal++;
		if (rowLayout1.getVisibility() == View.VISIBLE) animationsTotal++;
		if (rowLayout2.getVisibility() == View.VISIBLE) animationsTotal++;
		if (rowLayout3.getVisibility() == View.VISIBLE) animationsTotal++;

		if (animationsTotal > 0)
		{
			Animation.AnimationListener listener = new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationEnd(Animation animation)
				{
					animationsDone++;
					if (animationsDone == animationsTotal)
					{
						showLoadingThenHostServer(playerCount);
					}
				}
			};

			if (profileLayout.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
				anim.setAnimationListener(listener);
				profileLayout.setAnimation(anim);
				profileLayout.setVisibility(View.GONE);
			}
			if (utilsLayout.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
				anim.setAnimationListener(listener);
				utilsLayout.setAnimation(anim);
				utilsLayout.setVisibility(View.GONE);
			}
			if (headerLayout.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
				anim.setAnimationListener(listener);
				headerLayout.setAnimation(anim);
				headerLayout.setVisibility(View.GONE);
			}
			if (rowLayout1.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
				anim.setAnimationListener(listener);
				rowLayout1.setAnimation(anim);
				rowLayout1.setVisibility(View.GONE);
			}
			if (rowLayout2.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
				anim.setAnimationListener(listener);
				rowLayout2.setAnimation(anim);
				rowLayout2.setVisibility(View.GONE);
			}
			if (rowLayout3.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
				anim.setAnimationListener(listener);
				rowLayout3.setAnimation(anim);
				rowLayout3.setVisibility(View.GONE);
			}
		}
		else
		{
			showLoadingThenHostServer(playerCount);
		}
	}

	private void bindWomenChatViews()
	{
		// Binds every chat view and builds the listeners the chat screens share; onCreate calls it
		// before any chat screen can open.
		chatArrowView = findViewById(R.id.women_chat_arrow);
		chatContentView = findViewById(R.id.women_chat_content);
		chatHeaderView = findViewById(R.id.layout_women_header);
		chatMessageText = findViewById(R.id.women_chat_message);
		chatAnswerView = findViewById(R.id.women_chat_answer);
		chatWelcomeView = findViewById(R.id.women_chat_welcome);
		chatDialogView = findViewById(R.id.women_chat_dialog);
		chatRoomView = findViewById(R.id.women_chat_room);
		chatTableView = findViewById(R.id.women_chat_table);
		chatTopUserView = findViewById(R.id.women_chat_top_user);
		chatHelpContentView = findViewById(R.id.women_chat_help_content);

		// Room and ranking loads clear fromWelcome, so going back to the welcome screen shows the
		// welcome-back text instead of a new greeting.
		roomListClick = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				fromWelcome = false;
				loadRoomList();
			}
		};

		topUsersClick = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				fromWelcome = false;
				loadTopUsers();
			}
		};

		logoutClick = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				fromWelcome = false;
				showLogoutPrompt();
			}
		};

		// The menu button sets fromWelcome so the next chat visit starts with a fresh greeting.
		View.OnClickListener menuClick = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				fromWelcome = true;
				backToMainMenu();
			}
		};

		findViewById(R.id.women_chat_welcome_button_1).setOnClickListener(roomListClick);
		findViewById(R.id.women_chat_welcome_button_2).setOnClickListener(topUsersClick);
		findViewById(R.id.women_chat_welcome_button_3).setOnClickListener(menuClick);
		findViewById(R.id.women_chat_welcome_button_4).setOnClickListener(logoutClick);

		// The four room arrays are filled together by index, so slot i's button, name, coin text
		// and icon match.
		for (int i = 0; i < chatRoomIds.length; i++)
		{
			chatRoomButtons[i] = findViewById(chatRoomIds[i]);
			chatRoomNames[i] = findViewById(chatRoomTitleIds[i]);
			chatRoomCoins[i] = findViewById(chatRoomCoinIds[i]);
			chatRoomIcons[i] = findViewById(chatRoomLayoutIds[i]);
		}

		chatDialogYesButton = findViewById(R.id.women_chat_dialog_yes);
		chatDialogNoButton = findViewById(R.id.women_chat_dialog_no);
		tableEnterKey = findViewById(R.id.women_chat_table_key_enter);
		tableAutoKey = findViewById(R.id.women_chat_table_key_auto);

		closeWomenChatListener = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				hideWomenChat();
			}
		};

		helpBackButton = findViewById(R.id.women_chat_help_content_back);
		helpListener = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				showHelpPages();
			}
		};

		chatBackListener = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				showWelcome();
			}
		};

		chatRoomBackButton = findViewById(R.id.women_chat_room_back);
		findViewById(R.id.women_chat_top_user_back).setOnClickListener(closeWomenChatListener);
		// The table picker's back button redraws the cached room list without a new download.
		findViewById(R.id.women_chat_table_back).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					showChatRooms(chatRooms);
				}
			});

		for (int i = 0; i < topUserIds.length; i++)
		{
			topUserViews[i] = findViewById(topUserIds[i]);
			topUserImages[i] = findViewById(topUserImageIds[i]);
			topUserNames[i] = findViewById(topUserNameIds[i]);
			topUserExps[i] = findViewById(topUserExpIds[i]);
			topUserStars[i] = findViewById(topUserStarIds[i]);
		}

		// Digit keys 0 to 9 feed appendDigit; the delete key below feeds deleteLastDigit.
		findViewById(R.id.women_chat_table_key_0).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(0);
				}
			});
		findViewById(R.id.women_chat_table_key_1).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(1);
				}
			});
		findViewById(R.id.women_chat_table_key_2).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(2);
				}
			});
		findViewById(R.id.women_chat_table_key_3).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(3);
				}
			});
		findViewById(R.id.women_chat_table_key_4).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(4);
				}
			});
		findViewById(R.id.women_chat_table_key_5).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(5);
				}
			});
		findViewById(R.id.women_chat_table_key_6).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(6);
				}
			});
		findViewById(R.id.women_chat_table_key_7).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(7);
				}
			});
		findViewById(R.id.women_chat_table_key_8).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(8);
				}
			});
		findViewById(R.id.women_chat_table_key_9).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(9);
				}
			});
		findViewById(R.id.women_chat_table_key_del).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					deleteLastDigit();
				}
			});
	}

	private void hostIfNetworkAvailable(int playerCount)
	{
		InetAddress ip = WifiUtils.getIpAddress(this);
		// Same usable-address test as checkNetworkAndStart.
		boolean connected = ip != null
			&& !ip.getHostAddress().equals("0.0.0.0")
			&& !ip.getHostAddress().equals("127.0.0.1");

		if (!connected)
		{
			// With no hotspot address, the connection menu is shown. If a hotspot address exists but
			// no usable IP, only an error toast appears.
			if (!WifiUtils.hasHotspotAddress(this))
			{
				showConnectionMenu();
			}
			else
			{
				showToast(resourceText(R.string.menu_error_network));
			}
			return;
		}

		slideOutThenHostServer(playerCount);
	}

	private void deleteLastDigit()
	{
		// Dropping the last digit: 7 becomes 0, 73 becomes 7, 250 becomes 25 and 1234 becomes 123;
		// at 0 nothing changes.
		if (tableNumber > 0)
		{
			if (tableNumber < 10)
			{
				tableNumber = 0;
			}
			else if (tableNumber < 100)
			{
				tableNumber = Integer.parseInt(String.valueOf(String.valueOf(tableNumber).charAt(0)));
			}
			else if (tableNumber < 1000)
			{
				tableNumber = Integer.parseInt(String.valueOf(String.valueOf(tableNumber).charAt(0))
						+ String.valueOf(String.valueOf(tableNumber).charAt(1)));
			}
			else
			{
				tableNumber = Integer.parseInt(String.valueOf(String.valueOf(tableNumber).charAt(0))
						+ String.valueOf(String.valueOf(tableNumber).charAt(1))
						+ String.valueOf(String.valueOf(tableNumber).charAt(2)));
			}
			updateTableNumber();
		}
	}

	private void startSinglePlayer(int playerCount)
	{
		// Single-player rules come from the saved settings, unlike openPlayOnline.
		Intent intent = new Intent(this, SinglePlayerActivity.class);
		intent.putExtra("total_player", playerCount);
		intent.putExtra("game_rules", SessionManager.loadConfig(this).toJson());

		TimingSettings settings = new TimingSettings();

		if (SessionManager.hasValidSession(getBaseContext()))
		{
			// The stake depends on the balance: over 1000 coins plays for 100, over 100 for 10,
			// else 1; exactly 1000 coins gives 10.
			int coinCount = SessionManager.getSession(getBaseContext()).coins;
			if (coinCount > 1000)
			{
				settings.setCoin(100);
			}
			else if (coinCount > 100)
			{
				settings.setCoin(10);
			}
			else
			{
				settings.setCoin(1);
			}
		}
		else
		{
			settings.setCoin(1);
		}

		intent.putExtra("game_config", settings.toJson());
		intent.putExtra("scale_dialog", dialogScale);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private View menuPanel;

	private ImageView avatarOuter;


	/**
	 * At most one chat download is active: each load cancels the previous request and removes its
	 * callback so an old response cannot redraw the panel, and onDestroy does the same.
	 */
	private HttpRequester chatRequester;

	private void loadRoomList() {
		if (chatRequester != null) {
			chatRequester.setCallback(null);
			chatRequester.cancelAll();
			chatRequester = null;
		}

		// The loading text shows with the answer area hidden until the response arrives.
		chatMessageText.setText(getResources().getString(R.string.women_chat_loading_room));
		chatHeaderView.setVisibility(View.VISIBLE);
		chatAnswerView.setVisibility(View.GONE);
		chatDialogView.setVisibility(View.GONE);
		chatRoomView.setVisibility(View.GONE);
		chatTableView.setVisibility(View.GONE);
		chatTopUserView.setVisibility(View.GONE);
		chatWelcomeView.setVisibility(View.GONE);
		chatHelpContentView.setVisibility(View.GONE);
		fadeInWomenChat();
		chatRequester = new HttpRequester();
		chatRequester.setCallback(new HttpRequester.Callback() {
			@Override
			public void onFailure(String connectionId, String url) {

			}

			@Override
			public void onError(String connectionId,
								String url,
								int errorCode,
								String errorMessage) {
				// 607 leads to the update screen; every other code leads to the room-list error
				// with its retry button.
				if (errorCode == 607) {
					hideToUpdateScreen();
				} else {
					showConnectionError(1);
				}
			}

			@Override
			public void onProgress(String connectionId, String url, long transferred, long total, int percent) {

			}

			@Override
			public void onSuccess(String connectionId, String url, String base64Body) {
				try {
					// The encrypted room list arrives through onSuccess. Any decrypt or JSON error
					// is sent on to onError as -9999, which is not 607, so it ends in
					// showConnectionError(1).
					JSONArray data = new JSONArray(Crypto.decrypt(base64Body, "ROOM_DECRYPT_KEY", "ROOM_DECRYPT_IV_"));
					showChatRooms(data);
				} catch (Exception e) {
					onError(connectionId, url, -9999, "update version");
				}
			}
		});
		// The response reaches the callback set above.
		chatRequester.send("http://api.cardgame.example//room.php?v=1");
	}
	private void openMultiPlayerServer(int totalPlayer) {

		// Host game: rules from the saved settings and a fixed stake of 10 coins.
		Intent intent = new Intent(this, MultiPlayerServerActivity.class);
		intent.putExtra("total_player", totalPlayer);
		intent.putExtra("game_rules", SessionManager.loadConfig(this).toJson());
		TimingSettings timingSettings = new TimingSettings();
		timingSettings.setCoin(10);
		intent.putExtra("game_config", timingSettings.toJson());
		intent.putExtra("scale_dialog", dialogScale);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);

	}


	private void loadTopUsers() {
		if (chatRequester != null) {
			chatRequester.setCallback(null);
			chatRequester.cancelAll();
			chatRequester = null;
		}

		// Same loading layout as the room list, with the ranking text.
		chatMessageText.setText(getResources().getString(R.string.women_chat_loading_top_user));
		chatHeaderView.setVisibility(View.VISIBLE);
		chatAnswerView.setVisibility(View.GONE);
		chatDialogView.setVisibility(View.GONE);
		chatRoomView.setVisibility(View.GONE);
		chatTableView.setVisibility(View.GONE);
		chatTopUserView.setVisibility(View.GONE);
		chatWelcomeView.setVisibility(View.GONE);
		chatHelpContentView.setVisibility(View.GONE);
		fadeInWomenChat();
		chatRequester = new HttpRequester();
		chatRequester.setCallback(new HttpRequester.Callback() {
			@Override
			public void onFailure(String connectionId, String url) {

			}

			@Override
			public void onError(String connectionId,
								String url,
								int errorCode,
								String errorMessage) {
				if (errorCode == 607) {
					hideToUpdateScreen();
				} else {
					showConnectionError(2);
				}
			}

			@Override
			public void onProgress(String connectionId, String url, long transferred, long total, int percent) {

			}

			@Override
			public void onSuccess(String connectionId, String url, String base64Body) {
				try {
					// Same path as the room list, but with its own key pair. Failures go to
					// showConnectionError(2), so the retry screen knows which list to reload.
					JSONArray data = new JSONArray(Crypto.decrypt(base64Body, "TOP_DECRYPT_KEY_", "TOP_DECRYPT_IV__"));
					showTopUsers(data);
				} catch (Exception e) {
					onError(connectionId, url, -9999, "update version");
				}
			}
		});
		chatRequester.send("http://api.cardgame.example//top.php?v=1");
	}

	/**
	 * Asks whether to sign out, with a message that depends on connectivity; yes syncs first when
	 * online, and no returns to the welcome screen.
	 */
	private void showLogoutPrompt() {
		if (NetworkUtils.isNetworkConnected(getBaseContext())) {
			chatMessageText.setText(getResources().getString(R.string.women_chat_logout_internet));
		} else {
			chatMessageText.setText(getResources().getString(R.string.women_chat_logout_no_internet));
		}
		chatAnswerView.setVisibility(View.VISIBLE);
		chatHeaderView.setVisibility(View.VISIBLE);
		chatDialogView.setVisibility(View.VISIBLE);
		chatRoomView.setVisibility(View.GONE);
		chatTableView.setVisibility(View.GONE);
		chatTopUserView.setVisibility(View.GONE);
		chatWelcomeView.setVisibility(View.GONE);
		chatHelpContentView.setVisibility(View.GONE);

		chatDialogYesButton.setText(getResources().getString(R.string.women_chat_connection_error_yes));
		chatDialogYesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Connectivity is checked again on the tap, as it may have changed since the
				// prompt appeared.
				if (NetworkUtils.isNetworkConnected(getBaseContext())) {
					chatMessageText.setText(getResources().getString(R.string.women_chat_loading_logout));
					chatHeaderView.setVisibility(View.VISIBLE);
					chatAnswerView.setVisibility(View.GONE);
					chatDialogView.setVisibility(View.GONE);
					chatRoomView.setVisibility(View.GONE);
					chatTableView.setVisibility(View.GONE);
					chatTopUserView.setVisibility(View.GONE);
					chatWelcomeView.setVisibility(View.GONE);
					chatHelpContentView.setVisibility(View.GONE);
					fadeInWomenChat();
					// Online, the session is synced before startSession is passed null; 607, 603
					// and 608 are handled as in the loading screens.
					SessionManager.syncSession(getBaseContext(), new SessionManager.Callback() {
						@Override
						public void onSuccess() {
							SessionManager.startSession(getBaseContext(), null);
							fromWelcome = true;
							backToMainMenu();
							updateProfileViews();
						}


						@Override
						public void onError(int errorCode, String errorMessage) {
							if (errorCode == 607) {
								hideToUpdateScreen();
							} else if (errorCode == 603) {
								showToast(getResources().getString(R.string.error_account_banned));
								fromWelcome = true;
								updateProfileViews();
								backToMainMenu();
							} else if (errorCode == 608) {
								fromWelcome = true;
								showToast(getResources().getString(R.string.error_account_not_found));
								updateProfileViews();
								backToMainMenu();
							} else {
								// Request type 0 binds the retry to the sign-out prompt, so yes
								// asks again.
								showConnectionError(0);
							}
						}
					});
				} else {
					// Offline, startSession is passed null at once, with no sync.
					SessionManager.startSession(getBaseContext(), null);
					fromWelcome = true;
					backToMainMenu();
					updateProfileViews();
				}
			}
		});


		chatDialogNoButton.setText(getResources().getString(R.string.women_chat_connection_error_no));
		chatDialogNoButton.setOnClickListener(chatBackListener); // fungsi yg sama dengan tombol chat back

		fadeInWomenChat();
	}


	private void showWelcome() {
		if (fromWelcome) {
			Random random = new Random();
			// nextInt(3) gives 0, 1 or 2; the check below resets to 0 only if welcomeMessageIds
			// were shorter than three.
			int index = random.nextInt(3);
			if (index > welcomeMessageIds.length - 1) {
				index = 0;
			}
			showGreeting(welcomeMessageIds[index]);
		} else {
			chatMessageText.setText(getResources().getString(R.string.women_chat_welcome_back));
		}
		// Cleared after each use, so the next return to welcome without a reset shows the
		// welcome-back text.
		fromWelcome = false;
		chatHeaderView.setVisibility(View.VISIBLE);
		chatAnswerView.setVisibility(View.VISIBLE);
		chatDialogView.setVisibility(View.GONE);
		chatRoomView.setVisibility(View.GONE);
		chatTableView.setVisibility(View.GONE);
		chatTopUserView.setVisibility(View.GONE);
		chatWelcomeView.setVisibility(View.VISIBLE);
		chatHelpContentView.setVisibility(View.GONE);
		fadeInWomenChat();
	}

	// Spaces out the typed table digits, padding with "_" up to the digit count of tableCount
	private void updateTableNumber() {
		String number;
		// Worked examples. tableCount 250 with tableNumber 0 gives "_ _ _". Number 7 gives "7 _ _"
		// and number 73 gives "7 3 _". A number longer than the count's width only shows its
		// leading digits: count 5 with number 12 gives "1".
		if (tableNumber == 0) {
			// A typed 0 is drawn as underscores only, one per digit of tableCount.
			if (tableCount < 10) {
				number = "_";
			} else if (tableCount < 100) {
				number = "_ _";
			} else if (tableCount < 1000) {
				number = "_ _ _";
			} else {
				number = "_ _ _ _";
			}
		} else {
			// The number is split into single-digit strings for spacing.
			String numStr = String.valueOf(tableNumber);
			String[] digits = new String[numStr.length()];
			for (int i = 0; i < numStr.length(); i++) {
				digits[i] = String.valueOf(numStr.charAt(i));
			}

			if (tableCount < 10) {
				number = digits[0];
			} else if (tableCount < 100) {
				if (digits.length == 2) {
					number = digits[0] + " " + digits[1];
				} else {
					number = digits[0] + " _";
				}
			} else if (tableCount < 1000) {
				if (digits.length == 3) {
					number = digits[0] + " " + digits[1] + " " + digits[2];
				} else if (digits.length == 2) {
					number = digits[0] + " " + digits[1] + " _";
				} else {
					number = digits[0] + " _ _";
				}
			} else {
				if (digits.length == 4) {
					number = digits[0] + " " + digits[1] + " " + digits[2] + " " + digits[3];
				} else if (digits.length == 3) {
					number = digits[0] + " " + digits[1] + " " + digits[2] + " _";
				} else if (digits.length == 2) {
					number = digits[0] + " " + digits[1] + " _ _";
				} else {
					number = digits[0] + " _ _ _";
				}
			}
		}
		// The enter-key text must contain [TABLE_NO]. If it does not, the typed digits never appear.
		tableEnterKey.setText(tableEnterText.replace("[TABLE_NO]", number));
	}

	/**
	 * index 0 shows at once; a worker thread then posts the next message to the handler at fixed
	 * intervals while isAutoCycling stays true.
	 */
	private void startRewardLoadingCycle() {
		cycleIndex = 0;
		showGreeting(loadingStringIds[cycleIndex]);
		chatAnswerView.setVisibility(View.GONE);
		chatHelpContentView.setVisibility(View.GONE);
		chatDialogView.setVisibility(View.GONE);
		isAutoCycling = true;
		rewardCoinInfoShown = false;
		new Thread(new Runnable() {
			// counter starts at 1, so the first change comes after 399 ticks, about 4 seconds, and
			// later ones every 400 ticks.
			private int counter = 1;
			@Override
			public void run() {
				// Ticks every 10 ms and shows the next loading message every 400 ticks
				while (isAutoCycling) {
					try {
						Thread.sleep(10);
					} catch (Exception e) {
						e.getMessage();
					}
					if (isAutoCycling) {
						if (counter == 0) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The flag is checked again on the UI thread, since it may
									// have been cleared after the post.
									if (isAutoCycling) {
										cycleIndex++;
										if (cycleIndex >= loadingStringIds.length) {
											// The wrap goes to 1, so loading0 shows only at the
											// start.
											cycleIndex = 1;
										}
										showGreeting(loadingStringIds[cycleIndex]);
										fadeInWomenChat();
									}
								}
							});
						}
					}
					counter++;
					if (counter >= 400) {
						counter = 0;
					}
				}
			}
		}).start();
	}

	/**
	 * With a reward limit of 0 the limit page shows instead; otherwise the terms page with the
	 * coin value and remaining limit, whose button starts the loading messages.
	 */
	private void showRewardOffer() {
		isLimitReached = false;
		if (SessionManager.getRewardLimit(getBaseContext()) == 0) {
			showRewardLimit();
		} else {
			chatMessageText.setText(getResources().getString(R.string.women_chat_video_reward));
			helpShowing = true;
			chatHeaderView.setVisibility(View.GONE);
			chatAnswerView.setVisibility(View.VISIBLE);
			chatDialogView.setVisibility(View.GONE);
			chatRoomView.setVisibility(View.GONE);
			chatTableView.setVisibility(View.GONE);
			chatTopUserView.setVisibility(View.GONE);
			chatWelcomeView.setVisibility(View.GONE);
			chatHelpContentView.setVisibility(View.VISIBLE);
			final TextView view = findViewById(R.id.women_chat_help_content_text);
			final View htmlContainer = findViewById(R.id.women_chat_help_content);
			view.setText("...");

			htmlContainer.post(new Runnable() {
				@Override
				public void run() {
					String content = readRawResource(R.raw.tos_free_coin);
					// [COIN] and [YOURLIMIT] are replaced with SessionManager's reward value and
					// limit; a page that could not be read becomes empty.
					String html = content != null ? content.replace("[COIN]", String.valueOf(SessionManager.getRewardValue(getBaseContext()))).replace("[YOURLIMIT]", String.valueOf(SessionManager.getRewardLimit(getBaseContext()))) : "";
					view.setText(Html.fromHtml(html, new HtmlImageGetter(getBaseContext(), htmlContainer, (int) view.getTextSize()), null));
					view.setMovementMethod(LinkMovementMethod.getInstance());
				}
			});
			// The help back button becomes the yes button that starts the loading cycle.
			helpBackButton.setText(getResources().getString(R.string.women_chat_video_reward_yes));
			helpBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startRewardLoadingCycle();
				}
			});
			if (womenLayout.getVisibility() == View.GONE) {
				View bg = findViewById(R.id.layout_women_bg);
				bg.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
				bg.setVisibility(View.VISIBLE);
				womenLayout.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
				womenLayout.setVisibility(View.VISIBLE);
			} else {
				fadeInWomenChat();
			}
		}
	}

	private void showRewardCoinInfo() {
		final View htmlContainer = findViewById(R.id.women_chat_help_content);
		// rewardCoinInfoShown stops the status text from being rebuilt while this info is already on
		// screen. The close button clears it.
		if (!rewardCoinInfoShown) {
			rewardCoinInfoShown = true;
			chatMessageText.setText("...");
			chatMessageText.post(new Runnable() {
				@Override
				public void run() {
					// [COIN] becomes the reward value followed by an inline coin image tag,
					// resolved through the image getter passed to Html.fromHtml.
					String text = getResources().getString(R.string.women_chat_video_reward_get_coin).replace("[COIN]", String.valueOf(SessionManager.getRewardValue(getBaseContext())) + " <img src=coin.png> ");
					chatMessageText.setText(Html.fromHtml(text, new HtmlImageGetter(getBaseContext(), htmlContainer, (int) chatMessageText.getTextSize()), null));
				}
			});

		}
		helpShowing = true;
		chatHeaderView.setVisibility(View.GONE);
		chatAnswerView.setVisibility(View.VISIBLE);
		chatDialogView.setVisibility(View.GONE);
		chatRoomView.setVisibility(View.GONE);
		chatTableView.setVisibility(View.GONE);
		chatTopUserView.setVisibility(View.GONE);
		chatWelcomeView.setVisibility(View.GONE);
		chatHelpContentView.setVisibility(View.VISIBLE);
		final TextView view = findViewById(R.id.women_chat_help_content_text);
		view.setText("...");
		// The free-coin page is loaded only while isLimitReached is false; otherwise the
		// placeholder stays.
		if (!isLimitReached) {
			htmlContainer.post(new Runnable() {
				@Override
				public void run() {
					String content = readRawResource(R.raw.get_free_coin);
					String html = content != null ? content.replace("[YOURLIMIT]", String.valueOf(SessionManager.getRewardLimit(getBaseContext()))) : "";
					view.setText(Html.fromHtml(html, new HtmlImageGetter(getBaseContext(), htmlContainer, (int) view.getTextSize()), null));
					view.setMovementMethod(LinkMovementMethod.getInstance());
				}
			});
		}
		helpBackButton.setText(getResources().getString(R.string.women_chat_video_reward_get_coin_close));
		helpBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rewardCoinInfoShown = false;
				hideWomenChat();
			}
		});
		if (womenLayout.getVisibility() == View.GONE) {
			View bg = findViewById(R.id.layout_women_bg);
			bg.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			bg.setVisibility(View.VISIBLE);

			womenLayout.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			womenLayout.setVisibility(View.VISIBLE);
		} else {
			// When the panel is already open, the arrow and bubble are shown without a fade.
			chatArrowView.setVisibility(View.VISIBLE);
			chatContentView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Shows the limit message and the free-coin page with the remaining limit, and a close button.
	 */
	private void showRewardLimit() {
		final View htmlContainer = findViewById(R.id.women_chat_help_content);
		chatMessageText.setText(getResources().getString(R.string.women_chat_video_reward_limit));
		helpShowing = true;
		chatHeaderView.setVisibility(View.GONE);
		chatAnswerView.setVisibility(View.VISIBLE);
		chatDialogView.setVisibility(View.GONE);
		chatRoomView.setVisibility(View.GONE);
		chatTableView.setVisibility(View.GONE);
		chatTopUserView.setVisibility(View.GONE);
		chatWelcomeView.setVisibility(View.GONE);
		chatHelpContentView.setVisibility(View.VISIBLE);
		final TextView view = findViewById(R.id.women_chat_help_content_text);
		view.setText("...");
		htmlContainer.post(new Runnable() {
			@Override
			public void run() {
				String content = readRawResource(R.raw.get_free_coin);
				String html = content != null ? content.replace("[YOURLIMIT]", String.valueOf(SessionManager.getRewardLimit(getBaseContext()))) : "";
				view.setText(Html.fromHtml(html, new HtmlImageGetter(getBaseContext(), htmlContainer, (int) view.getTextSize()), null));
				view.setMovementMethod(LinkMovementMethod.getInstance());
			}
		});
		helpBackButton.setText(getResources().getString(R.string.women_chat_video_reward_get_coin_close));
		// Shares closeWomenChatListener with the help pages. Its close behaviour is defined where that
		// listener is set.
		helpBackButton.setOnClickListener(closeWomenChatListener);
		if (womenLayout.getVisibility() == View.GONE) {
			View bg = findViewById(R.id.layout_women_bg);
			bg.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			bg.setVisibility(View.VISIBLE);
			womenLayout.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			womenLayout.setVisibility(View.VISIBLE);
		} else {
			fadeInWomenChat();
		}
	}

	/**
	 * Closes the chat panel: both help flags reset, the background loses its click listener, and
	 * the background and panel fade out if visible. It leaves isAutoCycling as it is;
	 * onBackPressed clears that itself.
	 */
	private void hideWomenChat() {
		isFirstHelpPage = true;
		helpShowing = false;
		View bg = findViewById(R.id.layout_women_bg);
		bg.setOnClickListener(null);
		if (bg.getVisibility() == View.VISIBLE) {
			bg.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));
			bg.setVisibility(View.GONE);
		}
		if (womenLayout.getVisibility() == View.VISIBLE) {
			womenLayout.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));
			womenLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the help list in the chat slots; each slot opens its help bubble, whose back button
	 * returns here.
	 */
	private void showHelpPages() {
		View arrow = findViewById(R.id.women_chat_arrow);
		arrow.setBackgroundResource(R.drawable.help_dialog_arrow_left);
		View chatPanel = findViewById(R.id.women_chat_content);
		chatPanel.setBackgroundResource(R.drawable.help_dialog_left);
		helpShowing = true;
		for (int i = 0; i < chatRoomIds.length; i++) {
			chatRoomButtons[i].setVisibility(View.GONE);
		}
		int counter = 0;
		for (int i = 0; i < helpTitleIds.length; i++) {
			chatRoomNames[i].setText(getResources().getString(helpTitleIds[i]));
			chatRoomIcons[i].setVisibility(View.GONE);
			chatRoomButtons[i].setVisibility(View.VISIBLE);
			final int index = i;
			chatRoomButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showHelpBubble(index, false);
				}
			});
			counter++;
			if (counter >= chatRoomIds.length) {
				break;
			}
		}
		if (isFirstHelpPage) {
			showGreeting(R.string.women_chat_help);
		} else {
			showGreeting(R.string.women_chat_help_next);
		}
		chatRoomBackButton.setText(getResources().getString(R.string.women_chat_help_back));
		// Later openings show the "next" greeting until hideWomenChat sets the flag back to
		// true.
		isFirstHelpPage = false;
		chatRoomBackButton.setOnClickListener(closeWomenChatListener);
		chatHeaderView.setVisibility(View.GONE);
		chatAnswerView.setVisibility(View.VISIBLE);
		chatDialogView.setVisibility(View.GONE);
		chatRoomView.setVisibility(View.VISIBLE);
		chatTableView.setVisibility(View.GONE);
		chatTopUserView.setVisibility(View.GONE);
		chatWelcomeView.setVisibility(View.GONE);
		chatHelpContentView.setVisibility(View.GONE);
		if (womenLayout.getVisibility() == View.GONE) {
			View bg = findViewById(R.id.layout_women_bg);
			bg.setOnClickListener(closeWomenChatListener);
			bg.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			bg.setVisibility(View.VISIBLE);

			womenLayout.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			womenLayout.setVisibility(View.VISIBLE);
		} else {
			fadeInWomenChat();
		}
	}

	/**
	 * A missing key counts as a first launch.
	 */
	private boolean isFirstLaunch() {
		SharedPreferences prefs = getSharedPreferences("app_start", MODE_PRIVATE);
		return prefs.getBoolean("first_time", true);
	}

	private void markFirstLaunchDone() {
		SharedPreferences prefs = getSharedPreferences("app_start", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// clear() removes every other key in app_start before first_time is written as false;
		// apply() writes in the background.
		editor.clear();
		editor.putBoolean("first_time", false);
		editor.apply();
	}

	/**
	 * Forwards to both sign-in helpers, skipping any that was not created.
	 */
	protected void forwardActivityResult(int requestCode, int resultCode, Intent data) {
		if (facebookLogin != null) {
			facebookLogin.onActivityResult(requestCode, resultCode, data);
		}
		if (googleLogin != null) {
			googleLogin.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		forwardActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// A back press during a session sync cancels the request and clears both flags, so
		// backToMainMenu, which needs transitioning false, can run.
		if (syncPending) {
			SessionManager.cancelRequest();
			transitioning = false;
			syncPending = false;
			backToMainMenu();
		} else if (helpShowing) {
			if (isAutoCycling) {
				// Clearing the flag ends the worker loop in startRewardLoadingCycle on its next tick.
				isAutoCycling = false;
				hideWomenChat();
			} else {
				hideWomenChat();
			}
		} else {
			// Otherwise the screen state picks the way back: -1 and 0 exit, single-player settings
			// return to the single-player menu, host menu and server list to the multiplayer menu,
			// host settings to the host menu, and states 1 to 4 and 6 to the main menu.
			rewardCoinInfoShown = false;
			switch (screenState) {
				case -1:
					animateExit();
					break;
				case 0:
					animateExit();
					break;
				case 1:
					backToMainMenu();
					break;
				case 2:
					backToMainMenu();
					break;
				case 3:
					backToMainMenu();
					break;
				case 4:
					backToMainMenu();
					break;
				case 5:
					hideToSinglePlayerMenu();
					break;
				case 6:
					backToMainMenu();
					break;
				case SCREEN_HOST_MENU:
					transitionToMultiplayerMenu();
					break;
				case SCREEN_HOST_SETTINGS:
					hideToHostMenu();
					break;
				case SCREEN_SERVER_LIST:
					transitionToMultiplayerMenu();
					break;
				default:
					break;
			}
		}
	}

    private ImageView soundButton;
    private ImageView menuImage;
    private ImageView dialogImage;
    private ImageView iconImage;
    private View mainLayout;

    // State flags
    private boolean isDestroyed = false;
    /**
     * Set once the first scaled menu is on screen; onResume restores nothing before that.
     */
    private boolean isReady = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_KEEP_SCREEN_ON keeps the display on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main_screen);

        // The toast's custom layout is inflated without a parent and scaled later with the other
        // panels.
        View toastLayout = getLayoutInflater().inflate(R.layout.layout_toast, null);
        this.toastText = toastLayout.findViewById(R.id.toast_text);
        this.toast = new Toast(getBaseContext());
        this.toast.setView(toastLayout);
        this.toast.setGravity(Gravity.CENTER, 0, 0);
        this.toast.setDuration(Toast.LENGTH_SHORT);
        this.interstitialAd = new InterstitialAdManager(this);
        this.handler = new Handler();
        this.imageLoader = new ImageLoader(this, R.string.cache_folder);
        this.imageCallback = new ImageLoader.LoadCallback() {
            @Override
            public void onFailed(View view) {
                if (view != null) {
                    ((ImageView) view).setImageResource(R.mipmap.user_profile);
                }
            }

            @Override
            public void onLoaded(View view, Bitmap bitmap) {
                if (view != null) {
                    ((ImageView) view).setImageBitmap(bitmap);
                }
            }

            @Override
            public void onLoading(View view) {
                if (view != null) {
                    ((ImageView) view).setImageResource(R.mipmap.user_profile);
                }
            }
        };
        // These views are bound before initMenuOptions, initServerList and initSettingsViews
        // below, and before the layout thread uses them.
        this.mainLayout = findViewById(R.id.layout);
        this.womenLayout = findViewById(R.id.layout_women);
        this.profileLayout = findViewById(R.id.layout_profile);
        this.utilsLayout = findViewById(R.id.layout_utils);
        bindWomenChatViews();
        this.profileImage = findViewById(R.id.user_image_profile);
        this.userName = findViewById(R.id.user_text_name);
        this.userCoin = findViewById(R.id.user_text_coin);
        this.userLevelText = findViewById(R.id.user_text_level);
        this.userLevelImage = findViewById(R.id.user_image_level);
        this.soundButton = findViewById(R.id.button_sound);
        this.videoRewardImage = findViewById(R.id.button_video_reward);
        this.headerLayout = findViewById(R.id.header_layout);
        this.headerLogo = findViewById(R.id.header_image_logo_main);
        this.headerTitle = findViewById(R.id.header_text_title);
        this.headerSubTitle = findViewById(R.id.header_text_sub_title);
        this.headerSubTitleExt = findViewById(R.id.header_text_sub_title_ext);
        this.rowLayout1 = findViewById(R.id.row_layout_1);
        this.row1Button1 = findViewById(R.id.row_1_button_1);
        this.row1Button1Image = findViewById(R.id.row_1_button_1_image);
        this.row1Button1Title = findViewById(R.id.row_1_button_1_title);
        this.row1Button1SubTitle = findViewById(R.id.row_1_button_1_sub_title);
        this.row1Button2 = findViewById(R.id.row_1_button_2);
        this.row1Button2Image = findViewById(R.id.row_1_button_2_image);
        this.row1Button2Title = findViewById(R.id.row_1_button_2_title);
        this.row1Button2SubTitle = findViewById(R.id.row_1_button_2_sub_title);
        this.rowLayout2 = findViewById(R.id.row_layout_2);
        this.row2Button1 = findViewById(R.id.row_2_button_1);
        this.row2Button1Image = findViewById(R.id.row_2_button_1_image);
        this.row2Button1Title = findViewById(R.id.row_2_button_1_title);
        this.row2Button1SubTitle = findViewById(R.id.row_2_button_1_sub_title);
        this.row2Button2 = findViewById(R.id.row_2_button_2);
        this.row2Button2Image = findViewById(R.id.row_2_button_2_image);
        this.row2Button2Title = findViewById(R.id.row_2_button_2_title);
        this.row2Button2SubTitle = findViewById(R.id.row_2_button_2_sub_title);
        this.rowLayout3 = findViewById(R.id.row_layout_3);
        this.row3Button1 = findViewById(R.id.row_3_button_1);
        this.row3Button1Image = findViewById(R.id.row_3_button_1_image);
        this.row3Button1Title = findViewById(R.id.row_3_button_1_title);
        this.row3Button1SubTitle = findViewById(R.id.row_3_button_1_sub_title);
        this.row3Button2 = findViewById(R.id.row_3_button_2);
        this.row3Button2Image = findViewById(R.id.row_3_button_2_image);
        this.row3Button2Title = findViewById(R.id.row_3_button_2_title);
        this.row3Button2SubTitle = findViewById(R.id.row_3_button_2_sub_title);
        this.settingsLayout = findViewById(R.id.layout_settings);
        // The sound icon reflects the stored setting.
        if (SoundStore.isSoundEnabled(this)) {
            this.soundButton.setImageResource(R.mipmap.ic_sound);
        } else {
            this.soundButton.setImageResource(R.mipmap.ic_sound_mute);
        }
        initMenuOptions();
        initServerList();
        // The saved config is loaded into the setting fields here, once per activity.
        initSettingsViews();
        // The long side becomes height and the short side width whatever the current orientation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int height;
        int width;
        if (display.getWidth() < display.getHeight()) {
            height = display.getHeight();
            width = display.getWidth();
        } else {
            height = display.getWidth();
            width = display.getHeight();
        }
        final int screenHeight = height;
        final int screenWidth = width;
        // Waits until the root layout is measured, then scales the panels to the screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 50 ms until the root layout has a width, or until onDestroy sets
                // isDestroyed.
                do {
                    if (MainActivity.this.mainLayout.getWidth() > 0) {
                        // The scale is the smaller of long side over root width and short side
                        // over root height; a 1920 by 1080 screen and a 1280 by 800 root give
                        // min(1.5, 1.35) = 1.35.
                        final float min = Math.min(((float) screenHeight) / ((float) MainActivity.this.mainLayout.getWidth()), ((float) screenWidth) / ((float) MainActivity.this.mainLayout.getHeight()));
                        // dialogScale uses only the width ratio, 1.5 in the same example.
                        MainActivity.this.dialogScale = ((float) screenHeight) / ((float) MainActivity.this.mainLayout.getWidth());
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ViewScaler.scale(MainActivity.this.toastText, min);
                                ViewScaler.scale(MainActivity.this.mainLayout, min);
                                ViewScaler.scale(MainActivity.this.womenLayout, min);
                                ViewScaler.scale(MainActivity.this.profileLayout, min);
                                ViewScaler.scale(MainActivity.this.utilsLayout, min);
                                // Only the main layout stays visible after scaling.
                                MainActivity.this.mainLayout.setVisibility(View.VISIBLE);
                                // The bars are set GONE so showMainMenu slides them in.
                                MainActivity.this.profileLayout.setVisibility(View.GONE);
                                MainActivity.this.utilsLayout.setVisibility(View.GONE);
                                MainActivity.this.soundButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (SoundStore.isSoundEnabled(MainActivity.this)) {
                                            SoundStore.setSoundEnabled(MainActivity.this, false);
                                            MainActivity.this.soundButton.setImageResource(R.mipmap.ic_sound_mute);
                                            return;
                                        }
                                        SoundStore.setSoundEnabled(MainActivity.this, true);
                                        MainActivity.this.soundButton.setImageResource(R.mipmap.ic_sound);
                                    }
                                });
                                // The free-coin button, like the sound toggle, works once the layout is ready.
                                MainActivity.this.videoRewardImage.setOnClickListener(MainActivity.this.videoRewardListener);
                                // The first menu is built here and isReady is set only after it,
                                // so onResume waits for this point.
                                MainActivity.this.showMainMenu();
                                MainActivity.this.updateProfileViews();
                                MainActivity.this.isReady = true;
                            }
                        });
                        return;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                } while (!MainActivity.this.isDestroyed);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // The chat download is cancelled without its callback.
        if (this.chatRequester != null) {
            this.chatRequester.setCallback(null);
            this.chatRequester.cancelAll();
            this.chatRequester = null;
        }
        this.isDestroyed = true;
        stopServerSearch();
        stopTimers();
        // The sync is started with no callback.
        SessionManager.syncSession(getBaseContext(), null);
        this.interstitialAd.cancel();
        if (SessionManager.hasValidSession(getBaseContext())) {
            // The image cache is trimmed but keeps the current avatar.
            this.imageLoader.clearCacheExcept(SessionManager.getSession(getBaseContext()).avatarUrl);
        }
        super.onDestroy();
    }

    // Ends the loading-message cycle and drops the delayed steps still waiting on the handler.
    private void stopTimers() {
        this.isAutoCycling = false;
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        cancelSessionRequest();
        // The flag is cleared because the panels below are forced GONE without their counted
        // animations finishing, so the hide steps that onResume calls can start.
        this.transitioning = false;
        // Each visible panel is faded out and set to GONE, so onResume always starts from hidden
        // panels and rebuilds the screen from screenState.
        if (this.womenLayout.getVisibility() == View.VISIBLE) {
            this.womenLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.womenLayout.setVisibility(View.GONE);
        }
        if (this.profileLayout.getVisibility() == View.VISIBLE) {
            this.profileLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.profileLayout.setVisibility(View.GONE);
        }
        if (this.userLevelImage.getVisibility() == View.VISIBLE) {
            this.userLevelImage.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.userLevelImage.setVisibility(View.GONE);
        }
        if (this.userLevelText.getVisibility() == View.VISIBLE) {
            this.userLevelText.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.userLevelText.setVisibility(View.GONE);
        }
        if (this.utilsLayout.getVisibility() == View.VISIBLE) {
            this.utilsLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.utilsLayout.setVisibility(View.GONE);
        }
        if (this.headerLayout.getVisibility() == View.VISIBLE) {
            this.headerLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.headerLayout.setVisibility(View.GONE);
        }
        if (this.settingsLayout.getVisibility() == View.VISIBLE) {
            this.settingsLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.settingsLayout.setVisibility(View.GONE);
        }
        // serverListLayout is bound by initServerList, which onCreate runs, and is read here without
        // a null check.
        if (this.serverListLayout.getVisibility() == View.VISIBLE) {
            this.serverListLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.serverListLayout.setVisibility(View.GONE);
        }
        if (this.rowLayout1.getVisibility() == View.VISIBLE) {
            this.rowLayout1.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.rowLayout1.setVisibility(View.GONE);
        }
        if (this.rowLayout2.getVisibility() == View.VISIBLE) {
            this.rowLayout2.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.rowLayout2.setVisibility(View.GONE);
        }
        if (this.rowLayout3.getVisibility() == View.VISIBLE) {
            this.rowLayout3.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.rowLayout3.setVisibility(View.GONE);
        }
        super.onPause();
    }

    // Restores the screen that was shown before the activity was paused.
    @Override
    protected void onResume() {
        // The sound icon is refreshed from SoundStore on every resume.
        if (SoundStore.isSoundEnabled(this)) {
            this.soundButton.setImageResource(R.mipmap.ic_sound);
        } else {
            this.soundButton.setImageResource(R.mipmap.ic_sound_mute);
        }
        // Nothing is restored before the first layout pass has finished, or while a sign-in is
        // under way.
        if (this.isReady && !this.signInPending) {
            // The profile bar is refreshed before the screen is rebuilt.
            updateProfileViews();
            // After onPause every counted panel is GONE, so each hide step finds nothing to slide
            // out and calls its show step at once; state 3 returns to the main menu, and 9 reopens
            // the multiplayer menu rather than the list.
            switch (this.screenState) {
                case 0:
                    showMainMenu();
                    break;
                case 2:
                    if (!SessionManager.hasValidSession(this)) {
                        showMainMenu();
                        break;
                    } else {
                        hideMenuThenShowChat();
                        break;
                    }
                case 3:
                    showMainMenu();
                    break;
                case 4:
                    hideToSinglePlayerMenu();
                    break;
                case 5:
                    hideToSinglePlayerSettings();
                    break;
                case 6:
                    transitionToMultiplayerMenu();
                    break;
                case SCREEN_HOST_MENU:
                    hideToHostMenu();
                    break;
                case SCREEN_HOST_SETTINGS:
                    hideToHostSettings();
                    break;
                case SCREEN_SERVER_LIST:
                    transitionToMultiplayerMenu();
                    break;
                default:
                    break;
            }
        }
        super.onResume();
    }

}
