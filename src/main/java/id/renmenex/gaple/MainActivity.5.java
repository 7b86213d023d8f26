package id.renmenex.gaple;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import id.renmenex.gaple.ads.InterstitialAdManager;
import id.renmenex.gaple.ads.SessionManager;
import id.jaltavik.library.dialog.DialogListener;
import id.jaltavik.library.dialog.UserInfo;
import id.jaltavik.library.auth.facebook.FacebookLoginHelper;
import id.jaltavik.library.dialog.google.GoogleLoginHelper;
import id.jaltavik.library.image.ImageLoader;
import id.jaltavik.library.network.broadcast.UdpListener;
import id.jaltavik.library.util.Validator;
import id.jaltavik.library.view.CircleProgressBarView;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Menu screen of the game: signs in through Facebook or Google, lists servers found on the local
 * network and moves between menu panels with counted animations.
 */
public class MainActivity extends Activity {

    private View googleButton;
    private View dividerView;
    private View backButton;
    private View logoView;
    private View backButton2;

    private ImageView logoImage;
    private ImageView loadingIcon;
    private ImageView cloudIcon;
    private ImageView avatarLeft;
    private ImageView profileImage;
    private ImageView avatarBack;
    private ImageView levelImage;
    private ImageView avatarImage;
    private ImageView bannerImage;
    private ImageView rankImage;
    private ImageView coinImage;

    private InterstitialAdManager chatAdapter;

    private ImageLoader imageLoader;
    private ImageLoader.LoadCallback dialogHelperListener;

    private Toast toast;
    private TextView toastText;

    private TextView chatText;
    private TextView titleText;
    private TextView devText;
    private TextView domainText;
    private TextView facebookLabel;
    private TextView facebookHint;
    private TextView googleLabel;
    private TextView googleHint;

    private TextView helpBackButton;
    private View.OnClickListener backClickListener2;
    private View.OnClickListener backListener3;

    private TextView chatStatusText;
    private View chatRoomsHeader;
    private View actionPanel;
    private View bannerView;
    private View errorView;
    private View chatsView;
    private View retryPanel;
    private View contentPanel;
    private View extraView;
    private View refreshButton;
    private TextView prevTableButton;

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

    private FacebookLoginHelper facebookLogin;
    private GoogleLoginHelper dataStore;

    private View.OnClickListener facebookClick;
    private View.OnClickListener googleClick;
    private View.OnClickListener backClick;

    private UdpListener serverDiscovery;
    private CircleProgressBarView loadingCircle;

    private Handler handler;

    private View headerView;
    private View bottomPanel;
    private View leftPanel;
    private View rightPanel;
    private View emojiView;
    private View bottomLeftPanel;
    private View bottomMiddlePanel;
    private View avatarContainer;
    private View dividerView2;

    private boolean isPaused = false;
    private boolean isConnecting = false;
    private boolean transitioning = false;

    private int screenState = 0;
    private int animationsDone = 0;
    private int animationsTotal = 0;
    private int playerCount = 2;
    private int handSize = 6;

    private View.OnClickListener startListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitGame();
        }
    };

    private boolean fromWelcome = true;

    private int chatRoomIndex = 0;
    private String chatRoomFilter = "";
    private int chatRoomOffset = 0;

    private boolean helpShowing = false;
    private boolean isAdShown = false;

    private View[] helpViews = new View[8];
    private TextView[] helpTexts = new TextView[8];

    private ImageView[][] playerImageViews;
    private ArrayList<String> connectedAddresses;
    private ArrayList<JSONObject> connectedUserData;

    /**
     * Rebuilds the server rows from connectedAddresses and connectedUserData, which are read by
     * the same index and so must stay the same length and order. Only 8 rows exist, so a ninth
     * entry would make helpTexts[8] throw.
     */
    private void refreshServerList() {
        for(int i=0; i<8; i++) {
            helpViews[i].setVisibility(View.GONE);
        }

        // With no servers the spinner stays visible and every row stays hidden.
        int total = connectedAddresses.size();

        if(total == 0) {
            loadingCircle.setVisibility(View.VISIBLE);
        } else {
            loadingCircle.setVisibility(View.GONE);

            // A row whose data lacks a key throws inside the try, so that row stays hidden and the
            // loop moves on to the next entry.
            for (int index = 0; index < total; index++) {
                try {
                    final JSONObject userData = connectedUserData.get(index);

                    final int serverPort = userData.getInt("server_port");
                    String serverName = userData.getString("server_name");

                    helpTexts[index].setText(serverName);

                    final String address = connectedAddresses.get(index);

                    final int totalPlayer = userData.getInt("total_player");
                    final String gameRules = userData.getString("game_rules");
                    final String gameConfig = userData.getString("game_config");

                    final String secretKey = userData.getString("secret_key");
                    final String ivKey = userData.getString("iv_key");

                    int playerIndex;

                    // All 4 player slots are hidden first, so a row reused for a table with fewer
                    // players shows no leftover avatars. A total_player above 4 would throw inside
                    // the try, and that row would then stay hidden.
                    for (playerIndex = 0; playerIndex < 4; playerIndex++) {
                        playerImageViews[index][playerIndex].setVisibility(View.GONE);
                    }

                    for (playerIndex = 0; playerIndex < totalPlayer; playerIndex++) {
                        final int imageRes;
                        // Codes 1 to 21 map to bundled images and 0 means an empty slot. Any other
                        // code falls back to the player_image_url value.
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

                                // Unknown code with no URL shows the default profile image. A URL
                                // gives -1, which means load the image from the network.
                                if (Validator.isEmpty(userData.getString("player_image_url_" + playerIndex))) {
                                    imageRes = R.mipmap.user_profile;
                                } else {
                                    imageRes = -1;
                                }

                                break;
                        }

                        // Above 0 is a resource id, 0 clears the image and -1 loads the URL
                        // through imageLoader.
                        if (imageRes > 0) {
                            playerImageViews[index][playerIndex].setImageResource(imageRes);
                        } else if (imageRes == 0) {
                            playerImageViews[index][playerIndex].setImageBitmap(null);
                        } else {
                            imageLoader.displayDefault(userData.getString("player_image_url_" + playerIndex), playerImageViews[index][playerIndex], dialogHelperListener);
                        }

                        playerImageViews[index][playerIndex].setVisibility(View.VISIBLE);
                    }

                    // The listener captures this row's own server values. Each refresh sets a new
                    // listener, so a click always opens the server currently shown in that row.
                    helpViews[index].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hidePanelsThenOpenWithConfig(secretKey, ivKey, address, serverPort, totalPlayer, gameRules, gameConfig);
                        }
                    });

                    helpViews[index].setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            // Repeats the empty check after the rows are drawn. The list can be cleared while a
            // refresh is running.
            if (connectedAddresses.size() == 0) {
                loadingCircle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears earlier results before listening again on port 9000, so servers that have gone away
     * drop out of the list.
     */
    private void startServerSearch() {
        resetServerList();
        this.serverDiscovery.startListening(9000);
    }

    private void stopServerSearch() {
        this.serverDiscovery.announce();
    }

    /**
     * Clears both lists together so their indexes stay paired, then redraws the empty state.
     */
    private void resetServerList() {
        this.connectedAddresses.clear();
        this.connectedUserData.clear();
        this.refreshServerList();
    }

    /**
     * Shows the update prompt with update and exit choices, then slides in only the panels that
     * are still hidden. transitioning is released once the last of these animations ends.
     */
    private void showUpdateScreen() {
        stopServerSearch();

        loadingIcon.setVisibility(View.VISIBLE);

        titleText.setText(getStringRes(R.string.menu_update_title));
        devText.setText(getStringRes(R.string.menu_update_title_desc));

        titleText.setVisibility(View.VISIBLE);
        devText.setVisibility(View.VISIBLE);
        domainText.setVisibility(View.GONE);

        dividerView2.setVisibility(View.VISIBLE);
        dividerView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager.openPlayStore(MainActivity.this);
            }
        });

        cloudIcon.setImageResource(R.mipmap.ic_cloud);

        facebookLabel.setText(getStringRes(R.string.menu_update));
        facebookHint.setText(getStringRes(R.string.menu_update_desc));
        facebookHint.setVisibility(View.VISIBLE);

        googleButton.setVisibility(View.VISIBLE);
        googleButton.setOnClickListener(startListener);

        avatarLeft.setImageResource(R.mipmap.ic_exit);
        googleLabel.setText(getStringRes(R.string.menu_exit));
        googleHint.setText(getStringRes(R.string.menu_game));
        googleHint.setVisibility(View.VISIBLE);

        dividerView.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        logoView.setVisibility(View.GONE);
        backButton2.setVisibility(View.GONE);

        // The counters are reset here because hideMenuPanels calls this from its own last
        // animation end, and the old totals would otherwise carry over.
        animationsDone = 0;
        animationsTotal = 0;

        if (emojiView.getVisibility() == View.GONE) {
            animationsTotal++;
        }

        if (bottomLeftPanel.getVisibility() == View.GONE) {
            animationsTotal++;
        }

        // With nothing to animate, no end callback would ever fire, so the flag is cleared right
        // away to keep the menu usable.
        if (animationsTotal > 0) {
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Both panels share one listener, so transitioning clears only when the last
                    // animation ends. Example: with two panels, the first end gives 1 of 2 and the
                    // second gives 2 of 2, which clears the flag.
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

            if (emojiView.getVisibility() == View.GONE) {
                animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
                animation.setAnimationListener(animationListener);
                emojiView.setAnimation(animation);
                emojiView.setVisibility(View.VISIBLE);
            }

            if (bottomLeftPanel.getVisibility() == View.GONE) {
                animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_in_3);
                animation.setAnimationListener(animationListener);
                bottomLeftPanel.setAnimation(animation);
                bottomLeftPanel.setVisibility(View.VISIBLE);
            }
        } else {
            transitioning = false;
        }
    }

    /**
     * Hides every visible menu panel and then shows the update screen. The transitioning flag
     * drops calls made while an animation is still running. The flag stays set until
     * showUpdateScreen clears it.
     */
    private void hideMenuPanels() {
        if (!transitioning) {
            fromWelcome = true;
            screenState = 0;
            transitioning = true;
            animationsDone = 0;
            animationsTotal = 0;

            // Counts the visible panels before any of them is hidden. The counting and the
            // animating read the same visibility, so the total matches the number of listeners
            // that will fire.
            if (leftPanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (rightPanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (chatText.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (headerView.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (bottomPanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (emojiView.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (avatarContainer.getVisibility() == View.VISIBLE) {
                animationsTotal++;
            }

            if (animationsTotal > 0) {
                Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animationsDone++;

                        // Only the last end callback moves to the update screen, so it runs once
                        // and no panel is cut off halfway through its fade.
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

                if (leftPanel.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out);
                    animation.setAnimationListener(animationListener);
                    leftPanel.setAnimation(animation);
                    leftPanel.setVisibility(View.GONE);
                }

                if (rightPanel.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out);
                    animation.setAnimationListener(animationListener);
                    rightPanel.setAnimation(animation);
                    rightPanel.setVisibility(View.GONE);
                }

                if (chatText.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out);
                    animation.setAnimationListener(animationListener);
                    chatText.setAnimation(animation);
                    chatText.setVisibility(View.GONE);
                }

                if (headerView.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out);
                    animation.setAnimationListener(animationListener);
                    headerView.setAnimation(animation);
                    headerView.setVisibility(View.GONE);
                }

                if (bottomPanel.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out);
                    animation.setAnimationListener(animationListener);
                    bottomPanel.setAnimation(animation);
                    bottomPanel.setVisibility(View.GONE);
                }

                if (emojiView.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(animationListener);
                    emojiView.setAnimation(animation);
                    emojiView.setVisibility(View.GONE);
                }

                if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_1);
                    animation.setAnimationListener(animationListener);
                    bottomLeftPanel.setAnimation(animation);
                    bottomLeftPanel.setVisibility(View.GONE);
                }

                if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_2);
                    animation.setAnimationListener(animationListener);
                    bottomMiddlePanel.setAnimation(animation);
                    bottomMiddlePanel.setVisibility(View.GONE);
                }

                if (avatarContainer.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_3);
                    animation.setAnimationListener(animationListener);
                    avatarContainer.setAnimation(animation);
                    avatarContainer.setVisibility(View.GONE);
                }
            } else {
                showUpdateScreen();
            }
        }
    }

    private String getStringRes(int id) {
        return getResources().getString(id);
    }

    /**
     * Loads the menu strings and builds the shared login listener and the click handlers. This
     * must run before those fields are used.
     */
    private void initMenuOptions() {

        chatName = getStringRes(R.string.menu_sign_in);
        chatText2 = getStringRes(R.string.dev);
        chatTitle = getStringRes(R.string.domain);
        chatCoin = "Facebook";
        chatNote = "Google";
        backLabel3 = getStringRes(R.string.menu_back);
        backHintText = getStringRes(R.string.menu_back_to_main_menu);

        chatStatus = getStringRes(R.string.menu_verification);
        authSuccessText = getStringRes(R.string.menu_auth_success);
        authErrorText = getStringRes(R.string.menu_auth_error);

        // One listener serves both Facebook and Google sign-in. The provider's result is passed to
        // SessionManager.login, and the dialog is updated with the outcome.
        final DialogListener dialogListener = new DialogListener() {
            @Override
            public void onDismiss() {
                hidePanels(screenState);
                // isAdShown is set when sign-in starts and is cleared on every way the flow can
                // end.
                isAdShown = false;
            }

            @Override
            public void onButtonClick(int buttonId, final String username) {
                showToast(username);
                hidePanels(screenState);
                isAdShown = false;
            }

            @Override
            public void onViewCreated(UserInfo detail, final Dialog dialog, final TextView confirmButton, final TextView messageTextView) {
                messageTextView.setText(chatStatus);

                SessionManager.Callback callback = new SessionManager.Callback() {
                    @Override
                    public void onSuccess() {
                        refreshUserProfile();

                        // The dialog may already be closed when the server answers, so the message
                        // and the delayed dismiss are applied only while it is still showing.
                        if (dialog != null && dialog.isShowing()) {
                            messageTextView.setText(authSuccessText);

                            // Keeps the result message on screen for 1.5 s before the dialog
                            // closes. isShowing is checked again because the user may have closed
                            // it in the meantime.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            }, 1500L);
                        }

                        isAdShown = false;
                        SessionManager.markLoginDate(getBaseContext());

                        // When screenState is 2, success continues to the chat. Any other state
                        // returns to the main menu.
                        if (screenState == 2) {
                            hideMenuThenShowChat();
                        } else {
                            showMainMenu();
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        // Unlike onSuccess, the whole error path, including the navigation and the
                        // flag reset, runs only while the dialog is showing.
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

                            // Code 607 leads to the update screen and 603 to a banned-account
                            // message. Any other code restores the current panels.
                            if (code == 607) {
                                hideMenuPanels();
                            } else if (code == 603) {
                                showToast(getResources().getString(R.string.error_account_banned));
                                showMainMenu();
                            } else {
                                hidePanels(screenState);
                            }

                            isAdShown = false;
                        }
                    }
                };

                // A missing photo URL is replaced with a fixed default image address before login.
                SessionManager.login(getBaseContext(), detail.getId(), detail.getName(), Validator.isEmpty(detail.getPhotoUrl()) ? "http://cdn.game.example/profile.png" : detail.getPhotoUrl(), detail.getEmail(), detail.getBirthday(), callback);
            }
        };

        this.facebookLogin = new FacebookLoginHelper(this, "YOUR_FACEBOOK_APP_ID", new String[]{"user_birthday", "user_hometown", "email"}, dialogListener);

        this.facebookClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAdShown = true;
                facebookLogin.startSignIn();
            }
        };

        this.dataStore = new GoogleLoginHelper(this, dialogListener);

        this.googleClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAdShown = true;
                dataStore.startSignIn();
            }
        };

        this.backClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainMenu();
            }
        };
    }

    /**
     * Fills the help bubble and shows it. When direct is true, the bubble points left and its back
     * button closes the bubble. Otherwise the back button uses backListener3.
     */
    private void showHelpBubble(final int index, final boolean direct) {
        chatStatusText.setText(getStringRes(helpContentIds[index]));

        final TextView contentText = (TextView) findViewById(R.id.women_chat_help_content_text);
        final View contentView = findViewById(R.id.women_chat_help_content);
        // Shows a placeholder first. The HTML is parsed in a posted runnable so that contentView
        // exists when its images are loaded and sized to the text size.
        contentText.setText("...");

        contentView.post(new Runnable() {
            @Override
            public void run() {
                Spanned span = Html.fromHtml(readRawResource(helpRawIds[index]), new HtmlImageGetter(getBaseContext(), contentView, (int) contentText.getTextSize()), null);
                contentText.setText(span);
                contentText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        helpShowing = true;
        chatRoomsHeader.setVisibility(View.GONE);
        actionPanel.setVisibility(View.VISIBLE);

        errorView.setVisibility(View.GONE);
        chatsView.setVisibility(View.GONE);

        retryPanel.setVisibility(View.GONE);
        contentPanel.setVisibility(View.GONE);
        bannerView.setVisibility(View.GONE);

        extraView.setVisibility(View.VISIBLE);

        if (direct) {
            findViewById(R.id.women_chat_arrow).setBackgroundResource(R.drawable.help_dialog_arrow_left);
            findViewById(R.id.women_chat_content).setBackgroundResource(R.drawable.help_dialog_left);
            helpBackButton.setText(this.getResources().getString(R.string.women_chat_help_content_back_direct));
            helpBackButton.setOnClickListener(this.backClickListener2);
        } else {
            helpBackButton.setText(this.getResources().getString(R.string.women_chat_help_content_back));
            helpBackButton.setOnClickListener(backListener3);
        }

        // When bottomPanel is hidden, the background and the panel fade in together, and a tap on
        // the background works as the back action. Otherwise the panel is already showing and only
        // the chat content fades in.
        if (bottomPanel.getVisibility() == View.GONE) {
            View background = findViewById(R.id.layout_women_bg);
            background.setOnClickListener(this.backClickListener2);

            background.setAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_in));
            background.setVisibility(View.VISIBLE);

            bottomPanel.setAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_in));
            bottomPanel.setVisibility(View.VISIBLE);
        } else {
            fadeInWomenChat();
        }
    }

    private void showToast(final String message) {
        this.toastText.setText(message);
        this.toast.show();
    }

    /**
     * Shows the loading text and slides in emojiView. After the animation and a further 1.5 s, an
     * interstitial ad is shown, and the game starts only once the ad finishes.
     */
    private void startTableLoading(final String address, final int port, final int localPlayer, final int realPlayer) {
        stopServerSearch();

        loadingIcon.setVisibility(View.VISIBLE);

        titleText.setText(getStringRes(R.string.menu_loading));
        devText.setText(getStringRes(R.string.dev));
        domainText.setText(getStringRes(R.string.domain));

        titleText.setVisibility(View.VISIBLE);
        devText.setVisibility(View.VISIBLE);
        domainText.setVisibility(View.VISIBLE);

        Animation.AnimationListener animationListener2 = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.chatAdapter.showAd(new InterstitialAdManager.AdCallback() {
                            @Override
                            public void onFinished() {
                                startGame(address, port, localPlayer, realPlayer);
                                // transitioning stays set through the whole ad delay, which blocks
                                // menu transitions until the game has started.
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
        animation.setAnimationListener(animationListener2);
        emojiView.setAnimation(animation);
        emojiView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the table picker for a room. totalTables is stored in chatRoomIndex and the page
     * offset resets to 0.
     */
    private void showTableScreen(final String address, int roomNumber, int totalTables, final int port, final int localPlayer) {
        this.chatRoomIndex = totalTables;
        this.chatRoomOffset = 0;
        this.chatRoomFilter = this.getResources().getString(R.string.women_chat_table_key_enter);

        // The template's [ROOM_NUMBER] and [TOTAL_TABLE] tokens are replaced. Example: room 3 with
        // 10 tables fills in 3 and 10.
        chatStatusText.setText(this.getResources().getString(R.string.women_chat_table)
                .replace("[ROOM_NUMBER]", String.valueOf(roomNumber))
                .replace("[TOTAL_TABLE]", String.valueOf(totalTables))
        );

        updateTableNumber();

        chatRoomsHeader.setVisibility(View.VISIBLE);
        actionPanel.setVisibility(View.VISIBLE);

        errorView.setVisibility(View.GONE);
        chatsView.setVisibility(View.GONE);

        retryPanel.setVisibility(View.VISIBLE);
        contentPanel.setVisibility(View.GONE);
        bannerView.setVisibility(View.GONE);

        extraView.setVisibility(View.GONE);

        fadeInWomenChat();

        prevTableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromWelcome = true;
                // Reads chatRoomOffset when clicked, not when the listener is set, so it moves one
                // step back from the current offset.
                hidePanelsThenOpen(address, chatRoomOffset - 1, port, localPlayer);
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromWelcome = true;
                // An offset of -1 reopens the same address and port as a refresh, not as a step to
                // a given page.
                hidePanelsThenOpen(address, -1, port, localPlayer);
            }
        });
    }
}
