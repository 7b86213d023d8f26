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
import id.renmenex.gaple.game.RoomInfo;
import id.renmenex.gaple.game.model2.RuleSettings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main screen that switches between the loading, settings and chat-room panels with slide
 * animations, and keeps the settings the user picks in fields until they are saved.
 */
public class MainActivity extends Activity {

    private View
            logoView,
            backButton2;
    private ImageView
            loadingIcon,
            avatarRight,
            backIcon2,
            avatarCenter,
            startRound1Check2,
            startRound1Check3,
            startRound1Check4,
            startRound1Check5,
            startRoundCheck1,
            bannerImage,
            startRoundCheck3,
            avatarImage,
            helpPanel,
            gapleRoundCheck3,
            avatarBack,
            balakZeroDie2,
            balakSixDie1,
            balakSixDie2,
            rotationCheck1,
            rotationCheck2,
            aduanOne,
            aduanTwo,
            aduanThree;
    private InterstitialAdManager chatAdapter;
    private TextView
            titleText,
            devText,
            domainText,
            refreshLabel,
            refreshBadge,
            backLabel2,
            backHint2,
            backButton3;
    private View.OnClickListener chatBackListener;
    private JSONArray chatRooms;
    private TextView chatStatusText;
    private View
            chatRoomsHeader,
            actionPanel,
            bannerView,
            errorView,
            chatsView,
            retryPanel,
            contentPanel,
            extraView;
    private Handler handler;
    private View
            rightPanel,
            emojiView,
            bottomLeftPanel,
            bottomMiddlePanel,
            avatarContainer,
            bottomPanelAlt2;

    /**
     * transitioning is the guard for panel animations: hidePanels ignores calls while it is true,
     * and the animation-end callbacks are what set it back to false.
     */
    private boolean
            isConnecting = false,
            isPaused = false,
            transitioning = false,
            isFirstRun = true;
    /**
     * These defaults hold only until initViews loads the saved config. bettingLevel is not read
     * from the config, so it starts at 7 on every launch.
     */
    private int
            screenState = 0,
            animationsDone = 0,
            animationsTotal = 0,
            playerCount = 2,
            gameMode = 1,
            handSize = 6,
            bonus = 25,
            timeLimit = 50,
            bettingLevel = 7;

    /**
     * Leaves settings without saving; the two listeners below save first.
     */
    private View.OnClickListener backListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideToMainMenu();
        }
    };

    /**
     * Used when settings were opened from a game: it saves the choices, then exits to the main
     * menu instead of just hiding the panels.
     */
    private View.OnClickListener retryGameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveSettings();
            exitToMainMenu();
        }
    };

    private View.OnClickListener backDefaultListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveSettings();
            hideToMainMenu();
        }
    };

    private View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitToMainMenu();
        }
    };

    /**
     * Shows the loading panel, then after the slide-in, a pause and an interstitial, opens the
     * multiplayer client with the given parameters.
     */
    private void startLoading(final String server, final String deviceId, final String appKey,
                               final int localPlayerCount, final int localGameMode,
                               final String lang, final String code) {
        // Server search is stopped first so it cannot change the panels while the loading screen
        // is shown.
        stopServerSearch();
        loadingIcon.setVisibility(View.VISIBLE);
        titleText.setText(resourceText(R.string.menu_loading));
        devText.setText(resourceText(R.string.dev));
        domainText.setText(resourceText(R.string.domain));

        titleText.setVisibility(View.VISIBLE);
        devText.setVisibility(View.VISIBLE);
        domainText.setVisibility(View.VISIBLE);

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
                        chatAdapter.showAd(new InterstitialAdManager.AdCallback() {
                            @Override
                            public void onFinished() {
                                // The client opens only from the ad callback, so nothing starts
                                // until showAd reports that it has finished.
                                openMultiPlayerClient(server, deviceId, appKey,
                                        localPlayerCount, localGameMode, lang, code);
                                // transitioning is cleared only here, after the client is opened.
                                // Until the ad finishes, hidePanels stays blocked.
                                transitioning = false;
                            }
                        });
                    }
                }, 1500L);
            }
        });
        // The animation is attached before the view is made visible, so the slide-in plays as it
        // appears.
        emojiView.setAnimation(animation);
        emojiView.setVisibility(View.VISIBLE);
    }

    /**
     * The four slot arrays are sized from their id arrays. showChatRooms indexes all of them with
     * a bound taken from chatRoomIds, so the other id arrays must be at least that long.
     */
    private View[] chatRoomButtons = new View[chatRoomIds.length];

    private TextView[] chatRoomNames = new TextView[chatRoomTitleIds.length];

    private TextView[] chatRoomCoins = new TextView[chatRoomCoinIds.length];

    private View[] chatRoomIcons = new View[chatRoomLayoutIds.length];

    /**
     * Fills the room slots from the server list and shows the chat-room panel. If rooms is null,
     * or any entry lacks server, coin, room, player or name, it falls through to showChatError(1).
     * Slots filled before the failing entry keep their new text.
     */
    private void showChatRooms(JSONArray rooms) {
        if (rooms != null) {
            try {
                // Every slot is hidden first, so slots left over from an earlier, longer list do
                // not stay visible. For example, with 5 slots and 2 rooms, slots 3 to 5 remain
                // hidden.
                for (int i = 0; i < chatRoomIds.length; i++) {
                    chatRoomButtons[i].setVisibility(View.GONE);
                }
                RoomInfo session = SessionManager.getSession(getBaseContext());
                if (rooms.length() > 0) {
                    for (int i = 0; i < rooms.length(); i++) {
                        JSONObject room = rooms.getJSONObject(i);
                        // These are final copies because the click listener below captures them
                        // per room.
                        final String server = room.getString("server");
                        final int coin = room.getInt("coin");
                        // Table numbers are 1-based: the first room in the list is table 1.
                        final int tableNo = i + 1;
                        final int roomId = room.getInt("room");
                        final int player = room.getInt("player");
                        chatRoomNames[i].setText(room.getString("name"));
                        chatRoomIcons[i].setVisibility(View.VISIBLE);
                        chatRoomCoins[i].setText(formatCoins(coin));
                        chatRoomButtons[i].setVisibility(View.VISIBLE);
                        // A room can be entered only when session.status is at least its coin
                        // value. Otherwise, tapping it just shows the error text and does not
                        // leave the list.
                        if (session.status >= coin) {
                            chatRoomButtons[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showTableScreen(server, tableNo,
                                            roomId, player, coin);
                                }
                            });
                        } else {
                            chatRoomButtons[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    chatStatusText.setText(getResources().getString(R.string.women_chat_room_error));
                                }
                            });
                        }
                        // Only as many rooms as there are room slots are shown.
                        if (i + 1 >= chatRoomIds.length) {
                            break;
                        }
                    }
                    // The status text is set after the loop, so it also covers the case where more
                    // rooms arrived than there are slots.
                    chatStatusText.setText(getResources().getString(R.string.women_chat_room));
                } else {
                    chatStatusText.setText(getResources().getString(R.string.women_chat_room_empty));
                }
                backButton3.setText(getResources().getString(R.string.women_chat_room_back));
                backButton3.setOnClickListener(chatBackListener);
                // The list is stored only once every shown entry parsed without error.
                chatRooms = rooms;
                chatRoomsHeader.setVisibility(View.VISIBLE);
                actionPanel.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                chatsView.setVisibility(View.VISIBLE);
                retryPanel.setVisibility(View.GONE);
                contentPanel.setVisibility(View.GONE);
                bannerView.setVisibility(View.GONE);
                extraView.setVisibility(View.GONE);
                fadeInWomenChat();
                // The return skips the error panel below. Reaching showChatError means rooms was
                // null or parsing threw.
                return;
            } catch (Exception exception) {
                exception.getMessage();
            }
        }
        showChatError(1);
    }

    /**
     * Shows the settings panel. fromGame decides whether save and back exit to the main menu or
     * only hide the panels.
     */
    private void showSettings(boolean fromGame) {
        stopServerSearch();
        loadingIcon.setVisibility(View.GONE);
        titleText.setText(resourceText(R.string.menu_settings));
        devText.setText(resourceText(R.string.dev));
        domainText.setText(resourceText(R.string.domain));
        titleText.setVisibility(View.VISIBLE);
        devText.setVisibility(View.VISIBLE);
        domainText.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.VISIBLE);
        if (fromGame) {
            // Saving from a game exits to the main menu, while saving from the menu only hides the
            // panels; both save first.
            logoView.setOnClickListener(retryGameListener);
        } else {
            logoView.setOnClickListener(backDefaultListener);
        }
        avatarRight.setImageResource(R.mipmap.ic_save);
        refreshLabel.setText(resourceText(R.string.menu_save));
        refreshBadge.setVisibility(View.GONE);
        backButton2.setVisibility(View.VISIBLE);
        // The back button never saves, in either mode.
        backButton2.setOnClickListener(fromGame ? exitListener : backListener2);
        backIcon2.setImageResource(R.mipmap.ic_back);
        backLabel2.setText(resourceText(R.string.menu_back));
        backHint2.setVisibility(View.GONE);
        // Count the panels that still have to slide in; the transition ends after the last one.
        animationsDone = 0;
        animationsTotal = 0;
        // These checks must match the ones below exactly. Otherwise animationsTotal would not
        // equal the number of callbacks, and transitioning would never be cleared.
        if (rightPanel.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (emojiView.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (bottomPanelAlt2.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (avatarContainer.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (animationsTotal > 0) {
            // One listener is shared by every panel animation. It counts the ends and clears
            // transitioning only at the last one. For example, with 3 panels hidden, the third
            // onAnimationEnd clears it.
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
            // Each check in this second pass still sees the state from before this method ran,
            // because every branch changes only its own view.
            if (rightPanel.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                animation.setAnimationListener(listener);
                rightPanel.setAnimation(animation);
                rightPanel.setVisibility(View.VISIBLE);
            }
            if (emojiView.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                animation.setAnimationListener(listener);
                emojiView.setAnimation(animation);
                emojiView.setVisibility(View.VISIBLE);
            }
            if (bottomPanelAlt2.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_3);
                animation.setAnimationListener(listener);
                bottomPanelAlt2.setAnimation(animation);
                bottomPanelAlt2.setVisibility(View.VISIBLE);
            }
            if (avatarContainer.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_1);
                animation.setAnimationListener(listener);
                avatarContainer.setAnimation(animation);
                avatarContainer.setVisibility(View.VISIBLE);
            }
        } else {
            // Nothing has to slide in, so the transition ends at once.
            transitioning = false;
        }
    }

    /**
     * Looks up the settings option views, loads the saved config into the fields and wires each
     * option to set its value. Must run before updateSettingsView or any of these fields are read.
     */
    private void initViews() {
        avatarCenter = (ImageView) findViewById(R.id.awal_round_1_check_1);
        startRound1Check2 = (ImageView) findViewById(R.id.awal_round_1_check_2);
        startRound1Check3 = (ImageView) findViewById(R.id.awal_round_1_check_3);
        startRound1Check4 = (ImageView) findViewById(R.id.awal_round_1_check_4);
        startRound1Check5 = (ImageView) findViewById(R.id.awal_round_1_check_5);
        startRoundCheck1 = (ImageView) findViewById(R.id.awal_round_check_1);
        bannerImage = (ImageView) findViewById(R.id.awal_round_check_2);
        startRoundCheck3 = (ImageView) findViewById(R.id.awal_round_check_3);
        avatarImage = (ImageView) findViewById(R.id.m1);
        helpPanel = (ImageView) findViewById(R.id.m2);
        gapleRoundCheck3 = (ImageView) findViewById(R.id.m3);
        avatarBack = (ImageView) findViewById(R.id.nilai_balak_0_mati_1);
        balakZeroDie2 = (ImageView) findViewById(R.id.nilai_balak_0_mati_2);
        balakSixDie1 = (ImageView) findViewById(R.id.nilai_balak_6_mati_1);
        balakSixDie2 = (ImageView) findViewById(R.id.nilai_balak_6_mati_2);
        rotationCheck1 = (ImageView) findViewById(R.id.putaran_1);
        rotationCheck2 = (ImageView) findViewById(R.id.putaran_2);
        aduanOne = (ImageView) findViewById(R.id.aduan_1);
        aduanTwo = (ImageView) findViewById(R.id.aduan_2);
        aduanThree = (ImageView) findViewById(R.id.aduan_3);
        // The saved config overrides the field defaults, so the first panel draw shows the stored
        // choices.
        RuleSettings settings = SessionManager.loadConfig(getBaseContext());
        playerCount = settings.getStartCardRound1();
        gameMode = settings.getStartCardRound();
        handSize = settings.getStartCardRoundGaple();
        bonus = settings.getValueGaple0Dead();
        timeLimit = settings.getValueGaple6Dead();
        isFirstRun = settings.isChangeRotationIfGaple();
        // Each option has one listener that sets a fixed value and refreshes the view. The same
        // instance is attached to both the image and its text label, so tapping either one gives
        // the same result.
        View.OnClickListener playerCount3Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerCount = 3;
                updateSettingsView();
            }
        };
        View.OnClickListener playerCount2Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerCount = 2;
                updateSettingsView();
            }
        };
        View.OnClickListener playerCount4Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerCount = 4;
                updateSettingsView();
            }
        };
        View.OnClickListener playerCount5Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerCount = 5;
                updateSettingsView();
            }
        };
        View.OnClickListener playerCount1Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerCount = 1;
                updateSettingsView();
            }
        };
        View.OnClickListener gameMode4Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameMode = 4;
                updateSettingsView();
            }
        };
        View.OnClickListener gameMode5Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameMode = 5;
                updateSettingsView();
            }
        };
        View.OnClickListener gameMode1Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameMode = 1;
                updateSettingsView();
            }
        };
        View.OnClickListener handSize2Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handSize = 2;
                updateSettingsView();
            }
        };
        View.OnClickListener handSize3Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handSize = 3;
                updateSettingsView();
            }
        };
        View.OnClickListener handSize6Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handSize = 6;
                updateSettingsView();
            }
        };
        View.OnClickListener bonus0Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bonus = 0;
                updateSettingsView();
            }
        };
        View.OnClickListener bonus25Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bonus = 25;
                updateSettingsView();
            }
        };
        View.OnClickListener timeLimit12Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeLimit = 12;
                updateSettingsView();
            }
        };
        View.OnClickListener timeLimit50Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeLimit = 50;
                updateSettingsView();
            }
        };
        View.OnClickListener firstRunTrueListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFirstRun = true;
                updateSettingsView();
            }
        };
        View.OnClickListener firstRunFalseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFirstRun = false;
                updateSettingsView();
            }
        };
        View.OnClickListener bettingLevel9Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bettingLevel = 9;
                updateSettingsView();
            }
        };
        View.OnClickListener bettingLevel8Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bettingLevel = 8;
                updateSettingsView();
            }
        };
        View.OnClickListener bettingLevel7Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bettingLevel = 7;
                updateSettingsView();
            }
        };
        // The pairing of view to value here is the only mapping from option views to setting
        // values. Changing it changes what gets saved.
        avatarCenter.setOnClickListener(playerCount3Listener);
        startRound1Check2.setOnClickListener(playerCount2Listener);
        startRound1Check3.setOnClickListener(playerCount4Listener);
        startRound1Check4.setOnClickListener(playerCount5Listener);
        startRound1Check5.setOnClickListener(playerCount1Listener);
        startRoundCheck1.setOnClickListener(gameMode4Listener);
        bannerImage.setOnClickListener(gameMode5Listener);
        startRoundCheck3.setOnClickListener(gameMode1Listener);
        avatarImage.setOnClickListener(handSize2Listener);
        helpPanel.setOnClickListener(handSize3Listener);
        gapleRoundCheck3.setOnClickListener(handSize6Listener);
        avatarBack.setOnClickListener(bonus0Listener);
        balakZeroDie2.setOnClickListener(bonus25Listener);
        balakSixDie1.setOnClickListener(timeLimit12Listener);
        balakSixDie2.setOnClickListener(timeLimit50Listener);
        rotationCheck1.setOnClickListener(firstRunTrueListener);
        rotationCheck2.setOnClickListener(firstRunFalseListener);
        aduanOne.setOnClickListener(bettingLevel9Listener);
        aduanTwo.setOnClickListener(bettingLevel8Listener);
        aduanThree.setOnClickListener(bettingLevel7Listener);
        // The text labels reuse the image listeners so they can never disagree.
        findViewById(R.id.text_awal_round_1_check_1).setOnClickListener(playerCount3Listener);
        findViewById(R.id.text_awal_round_1_check_2).setOnClickListener(playerCount2Listener);
        findViewById(R.id.text_awal_round_1_check_3).setOnClickListener(playerCount4Listener);
        findViewById(R.id.text_awal_round_1_check_4).setOnClickListener(playerCount5Listener);
        findViewById(R.id.text_awal_round_1_check_5).setOnClickListener(playerCount1Listener);
        findViewById(R.id.text_awal_round_check_1).setOnClickListener(gameMode4Listener);
        findViewById(R.id.text_awal_round_check_2).setOnClickListener(gameMode5Listener);
        findViewById(R.id.text_awal_round_check_3).setOnClickListener(gameMode1Listener);
        findViewById(R.id.text_m1).setOnClickListener(handSize2Listener);
        findViewById(R.id.text_m2).setOnClickListener(handSize3Listener);
        findViewById(R.id.text_m3).setOnClickListener(handSize6Listener);
        findViewById(R.id.text_nilai_balak_0_mati_1).setOnClickListener(bonus0Listener);
        findViewById(R.id.text_nilai_balak_0_mati_2).setOnClickListener(bonus25Listener);
        findViewById(R.id.text_nilai_balak_6_mati_1).setOnClickListener(timeLimit12Listener);
        findViewById(R.id.text_nilai_balak_6_mati_2).setOnClickListener(timeLimit50Listener);
        findViewById(R.id.text_putaran_1).setOnClickListener(firstRunTrueListener);
        findViewById(R.id.text_putaran_2).setOnClickListener(firstRunFalseListener);
        findViewById(R.id.text_aduan_1).setOnClickListener(bettingLevel9Listener);
        findViewById(R.id.text_aduan_2).setOnClickListener(bettingLevel8Listener);
        findViewById(R.id.text_aduan_3).setOnClickListener(bettingLevel7Listener);
        // Refreshes the option marks so they match the values just loaded.
        updateSettingsView();
    }

    /**
     * Slides out the visible panels and then shows the menu panels. state is stored in screenState
     * before anything moves, and calls made during a running transition are ignored.
     */
    private void hidePanels(int state) {
        if (!transitioning) {
            screenState = state;
            // Set before any animation starts, so a second tap while panels are sliding out does
            // nothing.
            transitioning = true;
            // Count the visible panels that have to slide out before the menu is shown.
            animationsDone = 0;
            animationsTotal = 0;
            // Only panels visible now are counted, so animationsTotal matches the number of
            // slide-out animations started below.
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
                        // showMenuPanels runs once, after the last slide-out ends.
                        if (animationsDone == animationsTotal) {
                            showMenuPanels();
                        }
                    }
                };
                if (emojiView.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(listener);
                    emojiView.setAnimation(animation);
                    // The view is set to GONE right after the animation is attached. The attached
                    // slide-out still plays, then the view stays gone.
                    emojiView.setVisibility(View.GONE);
                }
                if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                    animation.setAnimationListener(listener);
                    bottomLeftPanel.setAnimation(animation);
                    bottomLeftPanel.setVisibility(View.GONE);
                }
                if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
                    animation.setAnimationListener(listener);
                    bottomMiddlePanel.setAnimation(animation);
                    bottomMiddlePanel.setVisibility(View.GONE);
                }
                if (avatarContainer.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
                    animation.setAnimationListener(listener);
                    avatarContainer.setAnimation(animation);
                    avatarContainer.setVisibility(View.GONE);
                }
            } else {
                // No panel was visible, so the menu is shown at once instead of waiting for a
                // callback that would never come.
                showMenuPanels();
            }
        }
    }
}
