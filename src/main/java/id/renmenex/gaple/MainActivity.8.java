package id.renmenex.gaple;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import id.renmenex.gaple.ads.InterstitialAdManager;
import id.renmenex.gaple.ads.SessionManager;
import id.renmenex.gaple.game.PlayerProfile;
import id.jaltavik.library.image.ImageLoader;
import id.jaltavik.library.network.NetworkUtil;
import id.jaltavik.library.util.Validator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Main menu activity. Its screens switch through panel animations that are counted and guarded by
 * the transitioning flag, so that a second tap cannot start another switch while one is running.
 */
public class MainActivity extends Activity {
    private View singlePlayerButton;
    private View multiPlayerButton;
    private View exitButton;
    private ImageView profileImage;
    private ImageView loadingIcon;
    private ImageView onlineIcon;
    private ImageView singlePlayerIcon;
    private ImageView multiPlayerIcon;
    private ImageView exitIcon;
    private ImageView playerCount3Check;
    private ImageView playerCount2Check;
    private ImageView playerCount4Check;
    private ImageView playerCount5Check;
    private ImageView playerCountDefaultCheck;
    private ImageView gameMode4Check;
    private ImageView gameMode5Check;
    private ImageView gameModeDefaultCheck;
    private ImageView handSize2Check;
    private ImageView handSize3Check;
    private ImageView handSizeDefaultCheck;
    private ImageView bonusLowCheck;
    private InterstitialAdManager adManager;
    private ImageLoader imageLoader;
    private ImageLoader.LoadCallback imageLoadCallback;
    private ImageView bonusHighCheck;
    private ImageView timeLimitLowCheck;
    private ImageView timeLimitHighCheck;
    private ImageView firstRunOnCheck;
    private ImageView firstRunOffCheck;
    private ImageView bettingLevel9Check;
    private ImageView bettingLevel7Check;
    private ImageView bettingLevelDefaultCheck;
    private TextView profileNameText;
    private TextView profileTotalText;
    private TextView profilePointsText;
    private TextView titleText;
    private TextView devText;
    private TextView domainText;
    private TextView onlineLabel;
    private TextView onlineHint;
    private TextView singlePlayerLabel;
    private TextView singlePlayerHint;
    private TextView multiPlayerLabel;
    private TextView multiPlayerHint;
    private TextView exitLabel;
    private TextView exitHint;
    private TextView connectionNoButton;
    private View.OnClickListener reconnectClickListener;
    private View.OnClickListener reloadRoomsClickListener;
    private View.OnClickListener reloadChatClickListener;
    private View.OnClickListener closeChatErrorListener;
    private TextView connectionErrorText;
    private View chatErrorBackground;
    private View chatErrorDialog;
    private View chatContentView;
    private View chatErrorButtons;
    private View chatRoomsView;
    private View chatMessagesView;
    private View chatInputView;
    private View chatLoadingView;
    private TextView connectionYesButton;
    private Handler handler;
    private View headerView;
    private View bottomPanel;
    private View leftPanel;
    private View rightPanel;
    private View titlePanel;
    private View bottomLeftPanel;
    private View bottomMiddlePanel;
    private View bottomRightPanel;
    private View onlineButton;
    /**
     * Set when a screen switch starts. It is cleared only when showMainMenu finishes its slide-in
     * or finds nothing to slide in, or when the game start callback runs. Until then animateExit
     * and backToMainMenu do nothing.
     */
    private boolean transitioning = false;
    private boolean isFirstRun = true;
    /**
     * backToMainMenu sets this to 0 when it returns to the main menu.
     */
    private int screenState = 0;
    /**
     * animationsDone and animationsTotal are shared by every animated transition. Each transition
     * resets both to 0 before counting, so two transitions must never overlap.
     */
    private int animationsDone = 0;
    private int animationsTotal = 0;
    /**
     * The defaults here match the selected boxes drawn by updateSettingChecks: two players,
     * betting level 7, bonus and time limit on the high side.
     */
    private int playerCount = 2;
    private int gameMode = 1;
    private int handSize = 6;
    private int bonus = 25;
    private int timeLimit = 50;
    private int bettingLevel = 7;
    private View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity.this.animateExit();
        }
    };
    private View.OnClickListener onlineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity.this.openOnlineMenu();
        }
    };
    private View.OnClickListener singlePlayerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity.this.openSinglePlayerMenu();
        }
    };
    private View.OnClickListener multiPlayerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity.this.openMultiPlayerMenu();
        }
    };
    private boolean fromWelcome = true;
    /**
     * When set, the reward coin info is shown once the main menu has finished sliding in, and then
     * the flag is cleared.
     */
    private boolean rewardInfoPending = false;
    private boolean isExitPending = false;

    /**
     * An empty photo URL shows the bundled user_profile image and skips the image loader. Totals
     * and points go through formatNumber, so large values get grouping commas.
     */
    private void updateProfileViews() {
        PlayerProfile profile = SessionManager.getSession(getBaseContext());
        if (Validator.isEmpty(profile.photoUrl)) {
            profileImage.setImageResource(R.mipmap.user_profile);
        } else {
            imageLoader.displayDefault(profile.photoUrl, profileImage, imageLoadCallback);
        }
        profileNameText.setText(profile.name);
        profileTotalText.setText(formatNumber(profile.total));
        profilePointsText.setText(formatNumber(profile.points));
    }

    // Shows the chat connection error; the retry button's action depends on which request failed.
    private void showConnectionError(int requestType) {
        // The message depends on whether a network is available. The same dialog serves both the
        // no-internet case and the general-failure case.
        if (NetworkUtil.isNetworkAvailable(getBaseContext())) {
            connectionErrorText.setText(getResources().getString(R.string.women_chat_connection_error_general));
        } else {
            connectionErrorText.setText(getResources().getString(R.string.women_chat_connection_error_no_internet));
        }
        chatErrorDialog.setVisibility(View.VISIBLE);
        chatErrorBackground.setVisibility(View.VISIBLE);
        chatErrorButtons.setVisibility(View.VISIBLE);
        // Hides all chat content, including the loading view, so that only the error dialog and
        // its buttons remain visible.
        chatRoomsView.setVisibility(View.GONE);
        chatMessagesView.setVisibility(View.GONE);
        chatInputView.setVisibility(View.GONE);
        chatContentView.setVisibility(View.GONE);
        chatLoadingView.setVisibility(View.GONE);
        // requestType 1 makes the retry button reconnect and 2 makes it reload the rooms. Any
        // other value makes it reload the chat.
        switch (requestType) {
            case 1:
                connectionYesButton.setOnClickListener(reconnectClickListener);
                break;
            case 2:
                connectionYesButton.setOnClickListener(reloadRoomsClickListener);
                break;
            default:
                connectionYesButton.setOnClickListener(reloadChatClickListener);
                break;
        }
        connectionYesButton.setText(getResources().getString(R.string.women_chat_connection_error_yes));
        connectionNoButton.setText(getResources().getString(R.string.women_chat_connection_error_no));
        connectionNoButton.setOnClickListener(closeChatErrorListener);
        showChatError();
    }

    /**
     * Values above 999 get US grouping whatever the device locale is, so 1234567 becomes
     * "1,234,567". Values of 999 and below, including negative ones, are shown plain, so -5000
     * stays "-5000".
     */
    private String formatNumber(int val) {
        return val > 999 ? NumberFormat.getNumberInstance(Locale.US).format(val) : String.valueOf(val);
    }

    // Marks the selected option of every game setting.
    private void updateSettingChecks() {
        switch (playerCount) {
            case 2:
                playerCount3Check.setImageResource(R.drawable.main_check_box);
                playerCount2Check.setImageResource(R.drawable.main_check_box_selected);
                playerCount4Check.setImageResource(R.drawable.main_check_box);
                playerCount5Check.setImageResource(R.drawable.main_check_box);
                playerCountDefaultCheck.setImageResource(R.drawable.main_check_box);
                break;
            case 3:
                playerCount3Check.setImageResource(R.drawable.main_check_box_selected);
                playerCount2Check.setImageResource(R.drawable.main_check_box);
                playerCount4Check.setImageResource(R.drawable.main_check_box);
                playerCount5Check.setImageResource(R.drawable.main_check_box);
                playerCountDefaultCheck.setImageResource(R.drawable.main_check_box);
                break;
            case 4:
                playerCount3Check.setImageResource(R.drawable.main_check_box);
                playerCount2Check.setImageResource(R.drawable.main_check_box);
                playerCount4Check.setImageResource(R.drawable.main_check_box_selected);
                playerCount5Check.setImageResource(R.drawable.main_check_box);
                playerCountDefaultCheck.setImageResource(R.drawable.main_check_box);
                break;
            case 5:
                playerCount3Check.setImageResource(R.drawable.main_check_box);
                playerCount2Check.setImageResource(R.drawable.main_check_box);
                playerCount4Check.setImageResource(R.drawable.main_check_box);
                playerCount5Check.setImageResource(R.drawable.main_check_box_selected);
                playerCountDefaultCheck.setImageResource(R.drawable.main_check_box);
                break;
            default:
                playerCount3Check.setImageResource(R.drawable.main_check_box);
                playerCount2Check.setImageResource(R.drawable.main_check_box);
                playerCount4Check.setImageResource(R.drawable.main_check_box);
                playerCount5Check.setImageResource(R.drawable.main_check_box);
                playerCountDefaultCheck.setImageResource(R.drawable.main_check_box_selected);
                break;
        }
        switch (gameMode) {
            case 4:
                gameMode4Check.setImageResource(R.drawable.main_check_box_selected);
                gameMode5Check.setImageResource(R.drawable.main_check_box);
                gameModeDefaultCheck.setImageResource(R.drawable.main_check_box);
                break;
            case 5:
                gameMode4Check.setImageResource(R.drawable.main_check_box);
                gameMode5Check.setImageResource(R.drawable.main_check_box_selected);
                gameModeDefaultCheck.setImageResource(R.drawable.main_check_box);
                break;
            default:
                gameMode4Check.setImageResource(R.drawable.main_check_box);
                gameMode5Check.setImageResource(R.drawable.main_check_box);
                gameModeDefaultCheck.setImageResource(R.drawable.main_check_box_selected);
                break;
        }
        switch (handSize) {
            case 2:
                handSize2Check.setImageResource(R.drawable.main_check_box_selected);
                handSize3Check.setImageResource(R.drawable.main_check_box);
                handSizeDefaultCheck.setImageResource(R.drawable.main_check_box);
                break;
            case 3:
                handSize2Check.setImageResource(R.drawable.main_check_box);
                handSize3Check.setImageResource(R.drawable.main_check_box_selected);
                handSizeDefaultCheck.setImageResource(R.drawable.main_check_box);
                break;
            default:
                handSize2Check.setImageResource(R.drawable.main_check_box);
                handSize3Check.setImageResource(R.drawable.main_check_box);
                handSizeDefaultCheck.setImageResource(R.drawable.main_check_box_selected);
                break;
        }
        // The split falls at 25, so a bonus of 24 marks the low box and 25 or more marks the high
        // box.
        if (bonus < 25) {
            bonusLowCheck.setImageResource(R.drawable.main_check_box_selected);
            bonusHighCheck.setImageResource(R.drawable.main_check_box);
        } else {
            bonusLowCheck.setImageResource(R.drawable.main_check_box);
            bonusHighCheck.setImageResource(R.drawable.main_check_box_selected);
        }
        // The split falls at 50, so a time limit of 49 marks the low box and 50 or more marks the
        // high box.
        if (timeLimit < 50) {
            timeLimitLowCheck.setImageResource(R.drawable.main_check_box_selected);
            timeLimitHighCheck.setImageResource(R.drawable.main_check_box);
        } else {
            timeLimitLowCheck.setImageResource(R.drawable.main_check_box);
            timeLimitHighCheck.setImageResource(R.drawable.main_check_box_selected);
        }
        if (isFirstRun) {
            firstRunOnCheck.setImageResource(R.drawable.main_check_box_selected);
            firstRunOffCheck.setImageResource(R.drawable.main_check_box);
        } else {
            firstRunOnCheck.setImageResource(R.drawable.main_check_box);
            firstRunOffCheck.setImageResource(R.drawable.main_check_box_selected);
        }
        switch (bettingLevel) {
            case 7:
                bettingLevel9Check.setImageResource(R.drawable.main_check_box);
                bettingLevel7Check.setImageResource(R.drawable.main_check_box_selected);
                bettingLevelDefaultCheck.setImageResource(R.drawable.main_check_box);
                break;
            case 9:
                bettingLevel9Check.setImageResource(R.drawable.main_check_box_selected);
                bettingLevel7Check.setImageResource(R.drawable.main_check_box);
                bettingLevelDefaultCheck.setImageResource(R.drawable.main_check_box);
                break;
            default:
                bettingLevel9Check.setImageResource(R.drawable.main_check_box);
                bettingLevel7Check.setImageResource(R.drawable.main_check_box);
                bettingLevelDefaultCheck.setImageResource(R.drawable.main_check_box_selected);
                break;
        }
    }

    /**
     * Reads a raw resource one byte at a time. If any read fails it returns null instead of
     * partial text. The bytes are decoded with the platform default charset.
     */
    private String resourceText(int resId) {
        InputStream stream = getResources().openRawResource(resId);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        String result = null;
        try {
            // stream.read() returns -1 at the end of the stream. Every other value is a single
            // byte from 0 to 255.
            for (int read = stream.read(); read != -1; read = stream.read()) {
                output.write(read);
            }
            stream.close();
        } catch (Exception e) {
            return result;
        }
        result = output.toString();
        return result;
    }

    // Slides every visible panel out, then closes the activity.
    private void animateExit() {
        if (!transitioning) {
            transitioning = true;
            animationsDone = 0;
            animationsTotal = 0;
            // This count must use the same visibility tests as the animation block below. If it
            // counts a panel that never gets an animation, done never reaches total and the
            // activity never finishes.
            if (leftPanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (rightPanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (titlePanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (bottomRightPanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            // When every panel is already hidden, no animation will fire a callback, so the search
            // is stopped and the activity finishes right away.
            if (animationsTotal > 0) {
                Animation.AnimationListener listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The activity finishes only when the last of the exit animations ends,
                        // not the first one.
                        MainActivity.this.animationsDone++;
                        if (MainActivity.this.animationsDone == MainActivity.this.animationsTotal) {
                            // The server search is stopped before finish so that it does not
                            // outlive the activity.
                            MainActivity.this.stopServerSearch();
                            MainActivity.this.finish();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationStart(Animation animation) {}
                };
                // The visibility is checked again because the count above was taken before any
                // panel was hidden. Each panel is set to GONE right after its animation is
                // attached, so the check for one panel does not affect the others.
                if (leftPanel.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_up_out);
                    animation.setAnimationListener(listener);
                    leftPanel.setAnimation(animation);
                    leftPanel.setVisibility(View.GONE);
                }
                if (rightPanel.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_up_out);
                    animation.setAnimationListener(listener);
                    rightPanel.setAnimation(animation);
                    rightPanel.setVisibility(View.GONE);
                }
                if (titlePanel.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_up_out);
                    animation.setAnimationListener(listener);
                    titlePanel.setAnimation(animation);
                    titlePanel.setVisibility(View.GONE);
                }
                if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_down_out_1);
                    animation.setAnimationListener(listener);
                    bottomLeftPanel.setAnimation(animation);
                    bottomLeftPanel.setVisibility(View.GONE);
                }
                if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_down_out_2);
                    animation.setAnimationListener(listener);
                    bottomMiddlePanel.setAnimation(animation);
                    bottomMiddlePanel.setVisibility(View.GONE);
                }
                if (bottomRightPanel.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_down_out_3);
                    animation.setAnimationListener(listener);
                    bottomRightPanel.setAnimation(animation);
                    bottomRightPanel.setVisibility(View.GONE);
                }
            } else {
                stopServerSearch();
                finish();
            }
        }
    }

    // Fills the main menu and slides its hidden panels in.
    private void showMainMenu() {
        // Any search left running by the previous screen is stopped before the menu becomes usable
        // again.
        stopServerSearch();
        loadingIcon.setVisibility(View.VISIBLE);
        titleText.setText(stringResource(R.string.app_name));
        devText.setText(stringResource(R.string.dev));
        domainText.setText(stringResource(R.string.domain));
        titleText.setVisibility(View.VISIBLE);
        devText.setVisibility(View.VISIBLE);
        domainText.setVisibility(View.VISIBLE);
        onlineButton.setVisibility(View.VISIBLE);
        onlineButton.setOnClickListener(onlineClickListener);
        onlineIcon.setImageResource(R.mipmap.ic_cloud);
        onlineLabel.setText(stringResource(R.string.menu_play));
        onlineHint.setText(stringResource(R.string.menu_play_online));
        onlineHint.setVisibility(View.VISIBLE);
        singlePlayerButton.setVisibility(View.VISIBLE);
        singlePlayerButton.setOnClickListener(singlePlayerClickListener);
        singlePlayerIcon.setImageResource(R.mipmap.ic_single_player);
        singlePlayerLabel.setText(stringResource(R.string.menu_single));
        singlePlayerHint.setText(stringResource(R.string.menu_player));
        singlePlayerHint.setVisibility(View.VISIBLE);
        multiPlayerButton.setVisibility(View.VISIBLE);
        multiPlayerButton.setOnClickListener(multiPlayerClickListener);
        multiPlayerIcon.setImageResource(R.mipmap.ic_multi_player);
        multiPlayerLabel.setText(stringResource(R.string.menu_multi));
        multiPlayerHint.setText(stringResource(R.string.menu_player));
        multiPlayerHint.setVisibility(View.VISIBLE);
        exitButton.setVisibility(View.VISIBLE);
        exitButton.setOnClickListener(exitClickListener);
        exitIcon.setImageResource(R.mipmap.ic_exit);
        exitLabel.setText(stringResource(R.string.menu_exit));
        exitHint.setText(stringResource(R.string.menu_game));
        exitHint.setVisibility(View.VISIBLE);
        animationsDone = 0;
        animationsTotal = 0;
        // Only panels that are currently GONE are counted and slid in. bottomRightPanel is neither
        // counted nor touched here, so it keeps whatever visibility it already has.
        if (leftPanel.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (rightPanel.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (titlePanel.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (bottomLeftPanel.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (bottomMiddlePanel.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        // The menu is ready for input only after the last slide-in ends. Until then transitioning
        // stays set, and taps on exit or back are ignored.
        if (animationsTotal > 0) {
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    MainActivity.this.animationsDone++;
                    if (MainActivity.this.animationsDone == MainActivity.this.animationsTotal) {
                        MainActivity.this.transitioning = false;
                        MainActivity.this.onMenuShown();
                        // The reward info waits until the panels have settled, so it does not
                        // appear over the moving menu.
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
            if (leftPanel.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.slide_up_in);
                animation.setAnimationListener(listener);
                leftPanel.setAnimation(animation);
                leftPanel.setVisibility(View.VISIBLE);
            }
            if (rightPanel.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.slide_up_in);
                animation.setAnimationListener(listener);
                rightPanel.setAnimation(animation);
                rightPanel.setVisibility(View.VISIBLE);
            }
            if (titlePanel.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.slide_up_in);
                animation.setAnimationListener(listener);
                titlePanel.setAnimation(animation);
                titlePanel.setVisibility(View.VISIBLE);
            }
            if (bottomLeftPanel.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.slide_down_in_3);
                animation.setAnimationListener(listener);
                bottomLeftPanel.setAnimation(animation);
                bottomLeftPanel.setVisibility(View.VISIBLE);
            }
            if (bottomMiddlePanel.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.slide_down_in_2);
                animation.setAnimationListener(listener);
                bottomMiddlePanel.setAnimation(animation);
                bottomMiddlePanel.setVisibility(View.VISIBLE);
            }
        } else {
            transitioning = false;
        }
    }

    // Shows the loading title, waits, shows an ad and then starts the game.
    private void showLoadingThenStart(final int mode) {
        stopServerSearch();
        loadingIcon.setVisibility(View.VISIBLE);
        titleText.setText(stringResource(R.string.menu_loading));
        devText.setText(stringResource(R.string.dev));
        domainText.setText(stringResource(R.string.domain));
        titleText.setVisibility(View.VISIBLE);
        devText.setVisibility(View.VISIBLE);
        domainText.setVisibility(View.VISIBLE);
        // Only the title panel slides in. Its end is the starting point for the delay and the ad.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation endedAnimation) {
                // After the slide-in, the loading title stays on screen for 1500 ms before the
                // interstitial ad is requested.
                MainActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.adManager.showAd(new InterstitialAdManager.AdCallback() {
                            @Override
                            public void onFinished() {
                                // The game starts only from the ad's onFinished callback. If that
                                // callback never runs, the game never starts and transitioning
                                // stays set.
                                MainActivity.this.startGame(mode);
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
        titlePanel.setAnimation(animation);
        titlePanel.setVisibility(View.VISIBLE);
    }

    // Hides the current screen and returns to the main menu.
    private void backToMainMenu() {
        if (!transitioning) {
            isExitPending = false;
            fromWelcome = true;
            screenState = 0;
            transitioning = true;
            animationsDone = 0;
            animationsTotal = 0;
            // The count and the animation block below must test the same views in the same way.
            // Otherwise done never equals total and the main menu never appears.
            if (profilePointsText.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (headerView.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (bottomPanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (titlePanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (bottomRightPanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }
            if (animationsTotal > 0) {
                Animation.AnimationListener listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        MainActivity.this.animationsDone++;
                        // showMainMenu runs only after every hide animation has ended. It clears
                        // transitioning once its own slide-in finishes.
                        if (MainActivity.this.animationsDone == MainActivity.this.animationsTotal) {
                            MainActivity.this.showMainMenu();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationStart(Animation animation) {}
                };
                // Profile points, the header and the bottom panel fade out. The title and bottom
                // panels slide out, to match the exit animations.
                if (profilePointsText.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.fade_out);
                    animation.setAnimationListener(listener);
                    profilePointsText.setAnimation(animation);
                    profilePointsText.setVisibility(View.GONE);
                }
                if (headerView.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.fade_out);
                    animation.setAnimationListener(listener);
                    headerView.setAnimation(animation);
                    headerView.setVisibility(View.GONE);
                }
                if (bottomPanel.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.fade_out);
                    animation.setAnimationListener(listener);
                    bottomPanel.setAnimation(animation);
                    bottomPanel.setVisibility(View.GONE);
                }
                if (titlePanel.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_up_out);
                    animation.setAnimationListener(listener);
                    titlePanel.setAnimation(animation);
                    titlePanel.setVisibility(View.GONE);
                }
                if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_down_out_1);
                    animation.setAnimationListener(listener);
                    bottomLeftPanel.setAnimation(animation);
                    bottomLeftPanel.setVisibility(View.GONE);
                }
                if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_down_out_2);
                    animation.setAnimationListener(listener);
                    bottomMiddlePanel.setAnimation(animation);
                    bottomMiddlePanel.setVisibility(View.GONE);
                }
                if (bottomRightPanel.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_down_out_3);
                    animation.setAnimationListener(listener);
                    bottomRightPanel.setAnimation(animation);
                    bottomRightPanel.setVisibility(View.GONE);
                }
            } else {
                showMainMenu();
            }
        }
    }
}
