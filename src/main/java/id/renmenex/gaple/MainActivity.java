package id.renmenex.gaple;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import id.renmenex.gaple.data.GameData;
import id.jaltavik.library.ads.AdHelper;
import id.jaltavik.library.dialog.helper.DialogHelper;
import id.jaltavik.library.dialog.google.GoogleLoginHelper;
import id.jaltavik.library.image.ImageLoader;
import id.jaltavik.library.network.WifiUtils;
import id.jaltavik.library.network.broadcast.UdpListener;
import id.jaltavik.library.view.CircleProgressBarView;
import java.lang.reflect.Array;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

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
    private GameData gameData;
    private AdHelper adHelper;
    private AdHelper.Callback adCallback;
    private float scale;
    // Toast support
    private Toast currentToast;
    private TextView toastTextView;
    private ImageView avatarImage;
    private ImageView levelStarImage;
    private ImageView coinImage;
    private ImageView womenChatImage;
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
    private TextView backButton3;
    private TextView confirmButton;
    private View.OnClickListener womenChatListener;
    private View.OnClickListener videoRewardListener;
    private View.OnClickListener topUserListener;
    private View.OnClickListener chatRoomListener;
    private View.OnClickListener backClickListener2;
    private View.OnClickListener helpCloseListener;
    private JSONArray chatRoomArray;
    private ImageLoader imageLoader;
    private View womenChatHeader;
    private View womenChatFooter;
    private TextView chatStatusText;
    private View headerView;
    private View chatListPanel;
    private View bannerView;
    private View errorView;
    private View chatsView;
    private View retryPanel;
    private View contentPanel;
    private View extraView;
    private View footerView;
    private TextView womenChatNameText;
    private TextView greetingText;

    // Account data
    private String chatName;
    private String chatText2;
    private String chatTitle;
    private String chatCoin;
    private String chatNote;
    private String backLabel3;
    private String backHintText;
    private String chatStatus;
    private String authSuccessText;
    private String authErrorText;
    private DialogHelper dialogHelper;
    private GoogleLoginHelper dataStore;
    private View.OnClickListener facebookClick;
    private View.OnClickListener googleClick;
    private View.OnClickListener backClick;

    // Server Discovery
    private UdpListener serverDiscovery;

    // Screen state and layout
    private View bottomPanelAlt;
    private CircleProgressBarView loadingCircle;
    private Handler handler;
    private View headerView2;
    private View chatPanel;
    private View bottomPanel;
    private View leftPanel;
    private View rightPanel;
    private View emojiView;
    private View bottomLeftPanel;
    private View bottomMiddlePanel;
    private View avatarContainer;
    private View bottomPanelAlt2;
    private View dividerView2;

    // State flags
    private boolean isConnecting = false;
    private boolean isPaused = false;
    private boolean transitioning = false;
    private boolean isFirstRun = true;
    /**
     * Tracks which screen is showing, starting at 0.
     */
    private int screenState = 0;
    private int animationsDone = 0;
    private int animationsTotal = 0;

    // Game settings
    private int playerCount = 2;
    private int gameMode = 1;
    private int handSize = 6;
    private int bonus = 25;
    private int timeLimit = 50;
    private int bettingLevel = 7;

    // Click listeners
    private View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showHelpPages();
        }
    };

    private View.OnClickListener startListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startGame();
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goBack();
        }
    };

    private View.OnClickListener helpListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideMenuThenLoad();
        }
    };

    private View.OnClickListener soundListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideMenuThenLoadAndStart();
        }
    };

    private View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exitToMainMenu();
        }
    };

    private View.OnClickListener listener2 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            slideOutPanels(2);
        }
    };

    private View.OnClickListener listener3 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            slideOutPanels(3);
        }
    };

    private View.OnClickListener fourPlayerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            slideOutPanels(4);
        }
    };

    private View.OnClickListener restartListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            transitionOutAndStart();
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            transitionToMultiplayerMenu();
        }
    };

    private View.OnClickListener backListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideToMainMenu();
        }
    };

    private View.OnClickListener levelListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            connectIfNetworkAvailable(2);
        }
    };

    private View.OnClickListener levelListener3 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            connectIfNetworkAvailable(3);
        }
    };

    private View.OnClickListener fourPlayerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            connectIfNetworkAvailable(4);
        }
    };

    private View.OnClickListener nextRoundListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideToSettingsMenu();
        }
    };

    private View.OnClickListener clientListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            checkNetworkAndStart();
        }
    };

    private View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            resetServerList();
        }
    };

    private View.OnClickListener adListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showHelpBubble(6, true);
        }
    };

    /**
     * Settings are saved before leaving so the exit screen sees the new values.
     */
    private View.OnClickListener retryGameListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveSettings();
            exitToMainMenu();
        }
    };

    /**
     * Saving runs first so the main menu reads the updated settings.
     */
    private View.OnClickListener backDefaultListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveSettings();
            hideToMainMenu();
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
     * Each view array is sized from its id array, so a row added to the ids gets a slot without
     * further changes; the four row arrays must keep equal lengths.
     */
    private View[] chatRoomButtons = new View[chatRoomIds.length];
    private TextView[] chatRoomNames = new TextView[chatRoomTitleIds.length];
    private TextView[] chatRoomCoins = new TextView[chatRoomCoinIds.length];
    private View[] chatRoomIcons = new View[chatRoomLayoutIds.length];
    private int chatRoomIndex = 0;
    private String chatRoomFilter = "";
    private int chatRoomOffset = 0;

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

    /**
     * One slot per top-user entry, in the same order as the id arrays above.
     */
    private View[] keyViews = new View[topUserIds.length];
    private ImageView[] keyIcons = new ImageView[topUserImageIds.length];
    private TextView[] topUserNames = new TextView[topUserNameIds.length];
    private TextView[] keyBottomTexts = new TextView[topUserExpIds.length];
    private ImageView[] keyImages = new ImageView[topUserStarIds.length];

    // Welcome messages
    private final int[] welcomeMessageIds = {
            R.string.women_chat_welcome1, R.string.women_chat_welcome2, R.string.women_chat_welcome3
    };

    private boolean isAutoCycling = false;
    private int cycleIndex = 0;

    // Video loading strings
    private final int[] loadingStringIds = {
            R.string.women_chat_video_reward_loading0, R.string.women_chat_video_reward_loading1,
            R.string.women_chat_video_reward_loading2, R.string.women_chat_video_reward_loading3,
            R.string.women_chat_video_reward_loading4, R.string.women_chat_video_reward_loading5,
            R.string.women_chat_video_reward_loading6
    };

    // Help state
    private boolean isHelpVisible = false;
    private boolean isLimitReached = false;
    private boolean helpShowing = false;
    private boolean isFirstHelpPage = true;

    /**
     * helpTitleIds, helpContentIds and helpRawIds are read by the same index, so all three must
     * keep the same length and order.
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

    private final int[] helpRawIds = {
            R.raw.help0, R.raw.help1, R.raw.help2, R.raw.help3, R.raw.help4,
            R.raw.help5, R.raw.help6, R.raw.help7, R.raw.help8, R.raw.help9
    };

    private boolean isExitPending = false;
    private boolean isAdShown = false;

    /**
     * Help page views and texts hold 8 slots each, separate from the 10 help titles below.
     */
    private View[] helpViews = new View[8];
    private TextView[] helpTexts = new TextView[8];
    private ImageView[][] playerCardImages;

    // Connection data - initialized in constructor
    private ArrayList<String> connectedAddresses;
    private ArrayList<JSONObject> connectedUserData;

    /**
     * The card image grid is 8 by 4, built with reflection as an ImageView[8][4]. The two
     * connection lists start empty and are filled in order as clients connect.
     */
    public MainActivity() {
        // The first number gives the rows and the second the columns.
        int[] dimensions = {8, 4};
        playerCardImages = (ImageView[][]) Array.newInstance(ImageView.class, dimensions);
        connectedAddresses = new ArrayList<>();
        connectedUserData = new ArrayList<>();
    }

    /**
     * Shows the help topic list in the shared chat-room panel, only while isFirstLaunch() holds;
     * markFirstLaunchDone() at the end means it runs at most once per first-launch state. Every
     * row is hidden first so rows left over from an earlier use of the panel do not stay visible.
     */
    private void showHelpPage() {
        if (isFirstLaunch()) {
            View arrow = findViewById(R.id.women_chat_arrow);
            arrow.setBackgroundResource(R.drawable.help_dialog_arrow_left);
            View content = findViewById(R.id.women_chat_content);
            content.setBackgroundResource(R.drawable.help_dialog_left);
            helpShowing = true;
            // The loop is bounded twice: by helpTitleIds and by the count of chat-room rows. Both
            // arrays hold 10 entries today, so all 10 help titles fill all 10 rows; if
            // helpTitleIds grows past chatRoomIds, the break stops before chatRoomNames[pos] would
            // go out of bounds.
            for (int i = 0; i < chatRoomIds.length; i++) {
                chatRoomButtons[i].setVisibility(View.GONE);
            }
            int count = 0;
            // Row pos shows help title pos, so the row arrays and helpTitleIds must stay in the
            // same order.
            for (int pos = 0; pos < helpTitleIds.length; pos++) {
                String label = getResources().getString(helpTitleIds[pos]);
                chatRoomNames[pos].setText(label);
                chatRoomIcons[pos].setVisibility(View.GONE);
                chatRoomButtons[pos].setVisibility(View.VISIBLE);
                // The index is copied to a final local so each anonymous listener captures its own
                // row number rather than the changing loop variable.
                final int itemIndex = pos;
                chatRoomButtons[pos].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showHelpBubble(itemIndex, false);
                    }
                });
                count++;
                // This guard is what keeps a longer help list from indexing past the ten row
                // views; the row arrays are sized from the id arrays, so adding a title without
                // adding a row is cut off here instead of crashing.
                if (count >= chatRoomIds.length) break;
            }
            showGreeting(R.string.women_chat_first_time);
            backButton3.setText(getResources().getString(R.string.women_chat_help_back));
            isFirstHelpPage = false;
            backButton3.setOnClickListener(backClickListener2);
            headerView.setVisibility(View.GONE);
            chatListPanel.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            chatsView.setVisibility(View.VISIBLE);
            retryPanel.setVisibility(View.GONE);
            contentPanel.setVisibility(View.GONE);
            bannerView.setVisibility(View.GONE);
            extraView.setVisibility(View.GONE);
            // The background and bottom panel fade in only when the panel is fully hidden; if it
            // is already showing, fadeInWomenChat() handles the switch so the background is not
            // faded in a second time.
            if (bottomPanel.getVisibility() == View.GONE) {
                View bg = findViewById(R.id.layout_women_bg);
                // Tapping the dimmed background closes the panel the same way the back button
                // does.
                bg.setOnClickListener(backClickListener2);
                // A fresh animation is loaded for each view, since one Animation instance driving
                // two views would share its timing state.
                Animation fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                bg.setAnimation(fade);
                bg.setVisibility(View.VISIBLE);
                fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                bottomPanel.setAnimation(fade);
                bottomPanel.setVisibility(View.VISIBLE);
            } else {
                fadeInWomenChat();
            }
            // Marked done only after the panel is built, so a failure above leaves the
            // first-launch help to be shown again.
            markFirstLaunchDone();
        }
    }

    /**
     * Reuses the chat-room rows as a two-item menu pointing to tethering and Wi-Fi settings. All
     * ten rows are hidden first and only rows 0 and 1 are shown again, so this needs at least two
     * row views to have been bound.
     */
    private void showConnectionMenu() {
        helpShowing = true;
        for (int i = 0; i < chatRoomIds.length; i++) {
            chatRoomButtons[i].setVisibility(View.GONE);
        }

        // Row 0: Tethering
        String tetherLabel = getResources().getString(R.string.menu_tethering);
        chatRoomNames[0].setText(tetherLabel);
        // The picture area is hidden because these rows are plain settings links, not rooms.
        chatRoomIcons[0].setVisibility(View.GONE);
        // Listeners are replaced on each call, so whatever handler an earlier use of this panel
        // set on row 0 no longer fires.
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
        backButton3.setText(noLabel);
        // The back label is set to the "no" string, so declining the menu closes it through the
        // shared back handler.
        backButton3.setOnClickListener(backClickListener2);

        // Show no wifi message
        String noWifi = getResources().getString(R.string.menu_no_wifi);
        chatStatusText.setText(noWifi);
        // Only the chat list and chats view stay visible; every other section of the panel is
        // hidden so content from an earlier screen cannot show through.
        chatListPanel.setVisibility(View.VISIBLE);
        headerView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        chatsView.setVisibility(View.VISIBLE);
        retryPanel.setVisibility(View.GONE);
        contentPanel.setVisibility(View.GONE);
        bannerView.setVisibility(View.GONE);
        extraView.setVisibility(View.GONE);

        // Unlike the help page, the background here gets no click listener, so tapping outside
        // does not close this menu; only the back button does.
        if (bottomPanel.getVisibility() == View.GONE) {
            View bg = findViewById(R.id.layout_women_bg);
            Animation fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            bg.setAnimation(fade);
            bg.setVisibility(View.VISIBLE);
            fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            bottomPanel.setAnimation(fade);
            bottomPanel.setVisibility(View.VISIBLE);
        } else {
            fadeInWomenChat();
        }
    }
}
