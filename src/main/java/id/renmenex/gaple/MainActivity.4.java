package id.renmenex.gaple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import id.renmenex.gaple.ads.InterstitialAdManager;
import id.renmenex.gaple.ads.SessionManager;
import id.jaltavik.library.network.WifiUtils;
import java.net.InetAddress;

// This file holds one section of the MainActivity class: the slide animations between the
// main, settings, player-count and refresh menus, plus the session and network checks.
// Members it uses that are declared in other sections:
//   private void showConnectionMenu()
//   private void transitionToMultiplayerMenu()
//   private void startServerSearch()
//   private void stopServerSearch()
//   private void resetServerList()
//   private String resourceText(int i)
//   private void showSettings(boolean z)
//   private void showToast(String s)
//   private void connectIfNetworkAvailable(int i)
public class MainActivity extends Activity {
    private static final int MENU1 = 7;
    private static final int MENU2 = 8;
    private static final int MENU3_REFRESH = 9;

    private boolean transitioning = false;
    private Handler handler;
    private int screenState = 0;
    private int animationsDone = 0;
    private int animationsTotal = 0;


    private View backButton;
    private View googleButton;
    private View dividerView;
    private View dividerView2;
    private View backButton2;
    private View logoView;
    private View emojiView;

    private View bottomPanelAlt;
    private View bottomLeftPanel;
    private View bottomMiddlePanel;
    private View avatarContainer;
    private View leftPanel;
    private View rightPanel;
    private View bottomPanelAlt2;

    private InterstitialAdManager chatAdapter;
    private TextView devText;
    private TextView domainText;
    private TextView googleHint;
    private TextView googleLabel;
    private TextView facebookHint;
    private TextView facebookLabel;
    private TextView fourPlayerCountText;
    private TextView fourPlayerLabel;
    private TextView titleText;
    private TextView backHint;
    private TextView backLabel;
    private TextView backHint2;
    private TextView backLabel2;

    private ImageView logoImage;
    private ImageView cloudIcon;
    private ImageView backIcon;
    private ImageView fourPlayerIcon;
    private ImageView avatarLeft;
    private ImageView avatarRight;
    private ImageView titleImage;
    private ImageView bannerImage;
    private ImageView badgeImage;
    private ImageView avatarImage;
    private ImageView refreshIcon;
    private TextView refreshLabel;
    private TextView refreshBadge;
    private ImageView avatarTop;
    private ImageView backIcon2;
    private ImageView loadingIcon;
    private ImageView avatarCenter;

    /**
     * Builds the player-count menu (2, 3 or 4 players, settings and back) and slides in whichever
     * panels are hidden. It is reached as the end step of hideToMainMenu, which has already set
     * transitioning; this method is what clears it.
     */
    private void showMainMenu2(){
        // Leaving the refresh menu, so any running server search is stopped first.
        stopServerSearch();

        loadingIcon.setVisibility(View.GONE);

        String title = resourceText(R.string.menu_multi)+" "+resourceText(R.string.menu_player);
        titleText.setText(title);
        devText.setText(resourceText(R.string.dev));
        domainText.setText(resourceText(R.string.domain));

        titleText.setVisibility(View.VISIBLE);
        devText.setVisibility(View.VISIBLE);
        domainText.setVisibility(View.VISIBLE);


        dividerView2.setVisibility(View.VISIBLE);
        dividerView2.setOnClickListener(levelListener2);
        cloudIcon.setImageResource(R.mipmap.ic_2_player);
        facebookLabel.setText("2");
        facebookHint.setText(resourceText(R.string.menu_player));
        facebookHint.setVisibility(View.VISIBLE);

        googleButton.setVisibility(View.VISIBLE);
        googleButton.setOnClickListener(levelListener3);
        avatarLeft.setImageResource(R.mipmap.ic_3_player);
        googleLabel.setText("3");
        googleHint.setText(resourceText(R.string.menu_player));
        googleHint.setVisibility(View.VISIBLE);

        dividerView.setVisibility(View.VISIBLE);
        dividerView.setOnClickListener(fourPlayerClickListener);
        fourPlayerIcon.setImageResource(R.mipmap.ic_4_player);
        fourPlayerCountText.setText("4");
        fourPlayerLabel.setText(resourceText(R.string.menu_player));
        fourPlayerLabel.setVisibility(View.VISIBLE);

        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(nextRoundListener);
        backIcon.setImageResource(R.mipmap.ic_settting);
        backLabel.setText(resourceText(R.string.menu_settings));
        backHint.setVisibility(View.GONE);

        // The refresh button belongs to the refresh menu only, so it is hidden here but keeps its
        // layout space.
        logoView.setVisibility(View.INVISIBLE);

        backButton2.setVisibility(View.VISIBLE);
        backButton2.setOnClickListener(backClickListener);
        backIcon2.setImageResource(R.mipmap.ic_back);
        backLabel2.setText(resourceText(R.string.menu_back));
        backHint2.setVisibility(View.GONE);

        //animation
        animationsDone = 0;
        // Count the views that are GONE now, before any of them is made visible, because the
        // blocks below test the same visibility again; flipping a view first would make the count
        // and the started animations disagree.
        animationsTotal = 0;
        if (leftPanel.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (rightPanel.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (emojiView.getVisibility() == View.GONE) {
            animationsTotal++;
        }

        if (bottomLeftPanel.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (bottomMiddlePanel.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (avatarContainer.getVisibility() == View.GONE) {
            animationsTotal++;
        }

        // With nothing hidden no animation runs and no onAnimationEnd arrives, so the else branch
        // must clear transitioning directly or every later menu change would be blocked.
        if (animationsTotal > 0) {
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Each view that slides in shares this one listener, so transitioning is
                    // released only after the last of the animationsTotal animations ends;
                    // animationsTotal must match exactly the views animated below, or the flag is
                    // never cleared.
                    animationsDone++;
                    if (animationsDone == animationsTotal) {
                        transitioning = false;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            if (leftPanel.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                a.setAnimationListener(listener);
                leftPanel.setAnimation(a);
                leftPanel.setVisibility(View.VISIBLE);
            }
            if (rightPanel.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                a.setAnimationListener(listener);
                rightPanel.setAnimation(a);
                rightPanel.setVisibility(View.VISIBLE);
            }
            if (emojiView.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                a.setAnimationListener(listener);
                emojiView.setAnimation(a);
                emojiView.setVisibility(View.VISIBLE);
            }
            if (bottomLeftPanel.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_3);
                a.setAnimationListener(listener);
                bottomLeftPanel.setAnimation(a);
                bottomLeftPanel.setVisibility(View.VISIBLE);

            }
            if (bottomMiddlePanel.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_2);
                a.setAnimationListener(listener);
                bottomMiddlePanel.setAnimation(a);
                bottomMiddlePanel.setVisibility(View.VISIBLE);
            }
            if (avatarContainer.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_1);
                a.setAnimationListener(listener);
                avatarContainer.setAnimation(a);
                avatarContainer.setVisibility(View.VISIBLE);
            }

        } else {
            transitioning = false;
        }

    }

    /**
     * Slides out the visible panels and then shows the player-count menu. Calls made while a
     * transition is running are dropped, so repeated taps cannot start overlapping animations that
     * would share the same counters.
     */
    private void hideToMainMenu(){
        if(transitioning){
            return;
        }

        // screenState records the target menu at the start of the transition, not when it
        // finishes.
        screenState = MENU1;
        transitioning = true;

        animationsDone = 0;
        // Counted from views still VISIBLE, checked before the blocks below set any of them to
        // GONE; with, for example, emojiView and avatarContainer visible, animationsTotal is 2 and
        // the menu is built after the second animation ends.
        animationsTotal = 0;
        if (emojiView.getVisibility() == View.VISIBLE) {
            animationsTotal++;
        }

        if (bottomPanelAlt2.getVisibility() == View.VISIBLE) {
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
                public void onAnimationEnd(Animation animation) {
                    // The menu change runs from the last ending animation, so the new content
                    // appears only after every panel has left the screen.
                    animationsDone++;
                    if (animationsDone == animationsTotal) {
                        showMainMenu2();
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            if (emojiView.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                a.setAnimationListener(listener);
                emojiView.setAnimation(a);
                emojiView.setVisibility(View.GONE);
            }
            if (bottomPanelAlt2.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                a.setAnimationListener(listener);
                bottomPanelAlt2.setAnimation(a);
                bottomPanelAlt2.setVisibility(View.GONE);
            }
            if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                a.setAnimationListener(listener);
                bottomLeftPanel.setAnimation(a);
                bottomLeftPanel.setVisibility(View.GONE);
            }
            if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
                a.setAnimationListener(listener);
                bottomMiddlePanel.setAnimation(a);
                bottomMiddlePanel.setVisibility(View.GONE);
            }
            if (avatarContainer.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
                a.setAnimationListener(listener);
                avatarContainer.setAnimation(a);
                avatarContainer.setVisibility(View.GONE);
            }

        } else {
            // No visible panel means no animation callback, so the next menu is shown at once; it
            // also clears transitioning when it runs.
            showMainMenu2();
        }

    }

    /**
     * Same pattern as hideToMainMenu but ends in the settings screen; leftPanel is slid out here
     * as well, whereas bottomPanelAlt2 is not.
     */
    private void hideToSettingsMenu() {
        if(transitioning){
            return;
        }

        screenState = MENU2;
        transitioning = true;

        animationsDone = 0;
        animationsTotal = 0;
        if (leftPanel.getVisibility() == View.VISIBLE) {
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
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationsDone++;
                    if (animationsDone == animationsTotal) {
                        // showSettings is given false here and in the else branch below, so both
                        // routes open the settings screen the same way.
                        showSettings(false);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            if (leftPanel.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                a.setAnimationListener(listener);
                leftPanel.setAnimation(a);
                leftPanel.setVisibility(View.GONE);
            }
            if (emojiView.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                a.setAnimationListener(listener);
                emojiView.setAnimation(a);
                emojiView.setVisibility(View.GONE);
            }
            if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                a.setAnimationListener(listener);
                bottomLeftPanel.setAnimation(a);
                bottomLeftPanel.setVisibility(View.GONE);
            }
            if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {

                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
                a.setAnimationListener(listener);
                bottomMiddlePanel.setAnimation(a);
                bottomMiddlePanel.setVisibility(View.GONE);
            }
            if (avatarContainer.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
                a.setAnimationListener(listener);
                avatarContainer.setAnimation(a);
                avatarContainer.setVisibility(View.GONE);
            }

        } else {
            showSettings(false);
        }

    }

    /**
     * Builds the refresh menu and starts the server search. It runs as the last step of
     * hideToRefreshMenu and is the one that clears transitioning once its slide-in animations
     * finish.
     */
    private void showRefreshMenu() {
        startServerSearch();

        loadingIcon.setVisibility(View.GONE);

        String title = resourceText(R.string.menu_multi) + " " + resourceText(R.string.menu_player);
        titleText.setText(title);
        devText.setText(resourceText(R.string.dev));
        domainText.setText(resourceText(R.string.domain));

        titleText.setVisibility(View.VISIBLE);
        devText.setVisibility(View.VISIBLE);
        domainText.setVisibility(View.VISIBLE);

        // The refresh button is bound to menuListener, which resets the server list.
        logoView.setVisibility(View.VISIBLE);
        logoView.setOnClickListener(menuListener);
        refreshIcon.setImageResource(R.mipmap.ic_refresh);
        refreshLabel.setText(resourceText(R.string.menu_refresh));
        refreshBadge.setVisibility(View.GONE);

        backButton2.setVisibility(View.VISIBLE);
        backButton2.setOnClickListener(backClickListener);
        backIcon2.setImageResource(R.mipmap.ic_back);
        backLabel2.setText(resourceText(R.string.menu_back));
        backHint2.setVisibility(View.GONE);


        //animation
        animationsDone = 0;
        // Unlike showMainMenu2, this counts bottomPanelAlt instead of the bottom left and middle
        // panels, since the refresh menu uses a different bottom row.
        animationsTotal = 0;
        if (leftPanel.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (rightPanel.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (emojiView.getVisibility() == View.GONE) {
            animationsTotal++;
        }

        if (bottomPanelAlt.getVisibility() == View.GONE) {
            animationsTotal++;
        }
        if (avatarContainer.getVisibility() == View.GONE) {
            animationsTotal++;
        }

        // Same rule as the other show methods: with no hidden panel transitioning is cleared
        // straight away.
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

            if (leftPanel.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                a.setAnimationListener(listener);
                leftPanel.setAnimation(a);
                leftPanel.setVisibility(View.VISIBLE);
            }
            if (rightPanel.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                a.setAnimationListener(listener);
                rightPanel.setAnimation(a);
                rightPanel.setVisibility(View.VISIBLE);
            }
            if (emojiView.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                a.setAnimationListener(listener);
                emojiView.setAnimation(a);
                emojiView.setVisibility(View.VISIBLE);
            }
            if (bottomPanelAlt.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_3);
                a.setAnimationListener(listener);
                bottomPanelAlt.setAnimation(a);
                bottomPanelAlt.setVisibility(View.VISIBLE);
            }
            if (avatarContainer.getVisibility() == View.GONE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_1);
                a.setAnimationListener(listener);
                avatarContainer.setAnimation(a);
                avatarContainer.setVisibility(View.VISIBLE);
            }

        } else {
            transitioning = false;
        }

    }

    /**
     * Slides out the current panels and then shows the refresh menu. The guard drops a second
     * request while one is under way; screenState and transitioning are set before any animation
     * starts.
     */
    private void hideToRefreshMenu(){
        if(transitioning){
            return;
        }

        screenState = MENU3_REFRESH;
        transitioning = true;

        animationsDone = 0;
        animationsTotal = 0;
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
                public void onAnimationEnd(Animation animation) {
                    animationsDone++;
                    if (animationsDone == animationsTotal) {
                        // Reached only when the last of the counted slide-out animations ends.
                        showRefreshMenu();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            if (emojiView.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                a.setAnimationListener(listener);
                emojiView.setAnimation(a);
                emojiView.setVisibility(View.GONE);
            }
            if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                a.setAnimationListener(listener);
                bottomLeftPanel.setAnimation(a);
                bottomLeftPanel.setVisibility(View.GONE);
            }
            if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
                a.setAnimationListener(listener);
                bottomMiddlePanel.setAnimation(a);
                bottomMiddlePanel.setVisibility(View.GONE);
            }
            if (avatarContainer.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
                a.setAnimationListener(listener);
                avatarContainer.setAnimation(a);
                avatarContainer.setVisibility(View.GONE);
            }

        } else {
            // Nothing to animate, so the refresh menu is shown synchronously.
            showRefreshMenu();
        }

    }

    /**
     * Only cancels the pending SessionManager request; view state is left unchanged.
     */
    private void clearSession() {
        SessionManager.cancelRequest();

    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            transitionToMultiplayerMenu();
        }
    };

    /**
     * The 2, 3 and 4 player buttons pass their player count to connectIfNetworkAvailable.
     */
    private View.OnClickListener levelListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            connectIfNetworkAvailable(2);
        }
    };
    private View.OnClickListener levelListener3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            connectIfNetworkAvailable(3);
        }
    };
    private View.OnClickListener fourPlayerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            connectIfNetworkAvailable(4);
        }
    };
    /**
     * The settings button in the player-count menu goes through hideToSettingsMenu, so it is
     * ignored while a transition runs.
     */
    private View.OnClickListener nextRoundListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideToSettingsMenu();
        }

    };
    private View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetServerList();
        }
    };

    /**
     * Goes to the refresh menu only when the device has a usable local address. Without one, an
     * enabled Wi-Fi radio leads to the network error toast and a disabled one to the connection
     * menu.
     */
    private void checkNetworkAndStart() {
        InetAddress localhostAddr = WifiUtils.getIpAddress(this);
        boolean connected = localhostAddr != null && !localhostAddr.getHostAddress().equals("0.0.0.0") && !localhostAddr.getHostAddress().equals("127.0.0.1");
        if (connected) {
            hideToRefreshMenu();
        } else {
            // Wi-Fi is on but no usable address was found, so only the error toast is shown and
            // the menu stays as it is.
            boolean wifiConnected = WifiUtils.isWifiEnabled2((Context) this);
            if (wifiConnected) {
                showToast(resourceText(R.string.menu_error_network));
            } else {
                showConnectionMenu();
            }
        }
    }


}
