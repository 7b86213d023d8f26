package id.renmenex.gaple;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import id.renmenex.gaple.ads.InterstitialAdManager;
import id.renmenex.gaple.ads.SessionManager;
import id.renmenex.gaple.game.model2.SoundStore;
import id.jaltavik.library.util.HttpRequester;
import id.jaltavik.library.image.ImageLoader;
import id.jaltavik.library.view.ViewScaler;

public class MainActivity extends Activity {

    private View row1Button2;
    private View row2Button1;
    private View row2Button2;
    private View row3Button1;
    private View row3Button2;
    private ImageView soundButton;
    private ImageView userImage;
    private ImageView headerLogo;
    private ImageView row1Button1Image;
    private ImageView row1Button2Image;
    private ImageView row2Button1Image;
    private ImageView row2Button2Image;
    private ImageView row3Button1Image;
    private ImageView row3Button2Image;
    private ImageView menuImage;
    private ImageView dialogImage;
    private ImageView badgeImage;
    private ImageView iconImage;
    private ImageView bannerImage;
    private InterstitialAdManager adManager;
    private ImageLoader imageLoader;
    private ImageLoader.LoadCallback imageCallback;
    private float widthScale;
    private Toast toast;
    private TextView toastText;
    private TextView userName;
    private TextView userCoin;
    private TextView userLevel;
    private TextView headerTitle;
    private TextView headerSubTitle;
    private TextView headerSubTitleExt;
    private TextView row1Button1Title;
    private TextView row1Button1SubTitle;
    private TextView row1Button2Title;
    private TextView row1Button2SubTitle;
    private TextView row2Button1Title;
    private TextView row2Button1SubTitle;
    private TextView row2Button2Title;
    private TextView row2Button2SubTitle;
    private TextView row3Button1Title;
    private TextView row3Button1SubTitle;
    private TextView row3Button2Title;
    private TextView row3Button2SubTitle;
    private HttpRequester requester;
    private View popupLayout;
    private Handler handler;
    private View userLevelImage;
    private View mainLayout;
    private View womenLayout;
    private View profileLayout;
    private View utilsLayout;
    private View headerLayout;
    private View rowLayout1;
    private View rowLayout2;
    private View rowLayout3;
    private View settingsLayout;
    private View row1Button1;

    // State flags
    private boolean isDestroyed = false;
    private boolean isReady = false;
    private boolean transitioning = false;
    private int currentScreen = 0;

    private int playerCount = 2;
    private int bonus = 25;
    private boolean isAdShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main_screen);

        View toastLayout = getLayoutInflater().inflate(R.layout.layout_toast, null);
        this.toastText = (TextView) toastLayout.findViewById(R.id.toast_text);
        this.toast = new Toast(getBaseContext());
        this.toast.setView(toastLayout);
        // The gravity 17 is Gravity.CENTER and the duration 0 is Toast.LENGTH_SHORT.
        this.toast.setGravity(17, 0, 0);
        this.toast.setDuration(0);
        this.adManager = new InterstitialAdManager(this);
        this.handler = new Handler();
        this.imageLoader = new ImageLoader(this, R.string.cache_folder);
        // The same callback shows the user_profile placeholder while loading and on failure, and
        // checks the view for null before casting it.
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
        this.mainLayout = findViewById(R.id.layout);
        this.womenLayout = findViewById(R.id.layout_women);
        this.profileLayout = findViewById(R.id.layout_profile);
        this.utilsLayout = findViewById(R.id.layout_utils);
        bindWomenChatViews();
        this.userImage = (ImageView) findViewById(R.id.user_image_profile);
        this.userName = (TextView) findViewById(R.id.user_text_name);
        this.userCoin = (TextView) findViewById(R.id.user_text_coin);
        this.userLevel = (TextView) findViewById(R.id.user_text_level);
        this.userLevelImage = findViewById(R.id.user_image_level);
        this.soundButton = (ImageView) findViewById(R.id.button_sound);
        this.headerLayout = findViewById(R.id.header_layout);
        this.headerLogo = (ImageView) findViewById(R.id.header_image_logo_main);
        this.headerTitle = (TextView) findViewById(R.id.header_text_title);
        this.headerSubTitle = (TextView) findViewById(R.id.header_text_sub_title);
        this.headerSubTitleExt = (TextView) findViewById(R.id.header_text_sub_title_ext);
        this.rowLayout1 = findViewById(R.id.row_layout_1);
        this.row1Button1 = findViewById(R.id.row_1_button_1);
        this.row1Button1Image = (ImageView) findViewById(R.id.row_1_button_1_image);
        this.row1Button1Title = (TextView) findViewById(R.id.row_1_button_1_title);
        this.row1Button1SubTitle = (TextView) findViewById(R.id.row_1_button_1_sub_title);
        this.row1Button2 = findViewById(R.id.row_1_button_2);
        this.row1Button2Image = (ImageView) findViewById(R.id.row_1_button_2_image);
        this.row1Button2Title = (TextView) findViewById(R.id.row_1_button_2_title);
        this.row1Button2SubTitle = (TextView) findViewById(R.id.row_1_button_2_sub_title);
        this.rowLayout2 = findViewById(R.id.row_layout_2);
        this.row2Button1 = findViewById(R.id.row_2_button_1);
        this.row2Button1Image = (ImageView) findViewById(R.id.row_2_button_1_image);
        this.row2Button1Title = (TextView) findViewById(R.id.row_2_button_1_title);
        this.row2Button1SubTitle = (TextView) findViewById(R.id.row_2_button_1_sub_title);
        this.row2Button2 = findViewById(R.id.row_2_button_2);
        this.row2Button2Image = (ImageView) findViewById(R.id.row_2_button_2_image);
        this.row2Button2Title = (TextView) findViewById(R.id.row_2_button_2_title);
        this.row2Button2SubTitle = (TextView) findViewById(R.id.row_2_button_2_sub_title);
        this.rowLayout3 = findViewById(R.id.row_layout_3);
        this.row3Button1 = findViewById(R.id.row_3_button_1);
        this.row3Button1Image = (ImageView) findViewById(R.id.row_3_button_1_image);
        this.row3Button1Title = (TextView) findViewById(R.id.row_3_button_1_title);
        this.row3Button1SubTitle = (TextView) findViewById(R.id.row_3_button_1_sub_title);
        this.row3Button2 = findViewById(R.id.row_3_button_2);
        this.row3Button2Image = (ImageView) findViewById(R.id.row_3_button_2_image);
        this.row3Button2Title = (TextView) findViewById(R.id.row_3_button_2_title);
        this.row3Button2SubTitle = (TextView) findViewById(R.id.row_3_button_2_sub_title);
        this.settingsLayout = findViewById(R.id.layout_settings);
        if (SoundStore.isSoundEnabled(this)) {
            this.soundButton.setImageResource(R.mipmap.ic_sound);
        } else {
            this.soundButton.setImageResource(R.mipmap.ic_sound_mute);
        }
        setupUserViews();
        setupHeaderViews();
        setupMenuRows();
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        int height;
        int width;
        // The two sides are ordered so height holds the longer side and width the shorter,
        // whatever the rotation when the activity starts.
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
                do {
                    // A width of 0 means the root layout has not been measured yet, so the loop
                    // sleeps 50 ms and polls again.
                    if (MainActivity.this.mainLayout.getWidth() > 0) {
                        // The panels are laid out for portrait, so the long screen side is divided
                        // by the layout width and the short side by its height, and the smaller
                        // ratio is used so both fit. For example, a 1920x1080 screen with an
                        // 800x480 layout gives min(2.4, 2.25) = 2.25.
                        final float min = Math.min(((float) screenHeight) / ((float) MainActivity.this.mainLayout.getWidth()), ((float) screenWidth) / ((float) MainActivity.this.mainLayout.getHeight()));
                        // Only the long-side ratio is kept, without the min, so it can differ from
                        // the factor passed to ViewScaler.scale.
                        MainActivity.this.widthScale = ((float) screenHeight) / ((float) MainActivity.this.mainLayout.getWidth());
                        // The views can only be changed on the UI thread, so all scaling and
                        // listener setup is posted there from this worker thread.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ViewScaler.scale(MainActivity.this.toastText, min);
                                ViewScaler.scale(MainActivity.this.mainLayout, min);
                                ViewScaler.scale(MainActivity.this.womenLayout, min);
                                ViewScaler.scale(MainActivity.this.profileLayout, min);
                                ViewScaler.scale(MainActivity.this.utilsLayout, min);
                                // The visibility values are View.VISIBLE (0) and View.GONE (8), so
                                // only the main layout stays visible after scaling.
                                MainActivity.this.mainLayout.setVisibility(0);
                                MainActivity.this.profileLayout.setVisibility(8);
                                MainActivity.this.utilsLayout.setVisibility(8);
                                // The sound toggle is attached only after scaling, so taps before
                                // the layout is ready do nothing.
                                MainActivity.this.soundButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The stored setting is read on each tap, not a cached
                                        // field, so the button follows changes made elsewhere.
                                        if (SoundStore.isSoundEnabled(MainActivity.this)) {
                                            SoundStore.setSoundEnabled(MainActivity.this, false);
                                            MainActivity.this.soundButton.setImageResource(R.mipmap.ic_sound_mute);
                                            return;
                                        }
                                        SoundStore.setSoundEnabled(MainActivity.this, true);
                                        MainActivity.this.soundButton.setImageResource(R.mipmap.ic_sound);
                                    }
                                });
                                MainActivity.this.showMainMenu();
                                MainActivity.this.refreshUserInfo();
                                // isReady is set only after the first scale and menu display, and
                                // onResume skips restoring a screen until then.
                                MainActivity.this.isReady = true;
                            }
                        });
                        // After the first non-zero width the work is posted once and the thread
                        // ends, so the scaling is never applied twice.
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
        // The callback is cleared before cancelAll so a cancelled request does not report back
        // into a destroyed activity.
        if (this.requester != null) {
            this.requester.setCallback((HttpRequester.Callback) null);
            this.requester.cancelAll();
            this.requester = null;
        }
        // isDestroyed is set before the other teardown so the measuring thread's loop can stop.
        this.isDestroyed = true;
        stopSearch();
        stopTimers();
        SessionManager.syncSession(getBaseContext(), null);
        this.adManager.cancel();
        // The cached image for the current session is kept only when a valid session exists.
        if (SessionManager.hasValidSession(getBaseContext())) {
            this.imageLoader.clearCacheExcept(SessionManager.getSession(getBaseContext()).imageUrl);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pending tasks are cancelled and transitioning is reset so no transition left running
        // when the activity pauses can finish later.
        cancelPendingTasks();
        this.transitioning = false;
        // Each visible panel is faded out and set to GONE, so onResume always starts from hidden
        // panels and rebuilds the screen from currentScreen.
        if (this.womenLayout.getVisibility() == 0) {
            this.womenLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.womenLayout.setVisibility(8);
        }
        if (this.profileLayout.getVisibility() == 0) {
            this.profileLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.profileLayout.setVisibility(8);
        }
        if (this.userLevelImage.getVisibility() == 0) {
            this.userLevelImage.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.userLevelImage.setVisibility(8);
        }
        if (this.userLevel.getVisibility() == 0) {
            this.userLevel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.userLevel.setVisibility(8);
        }
        if (this.utilsLayout.getVisibility() == 0) {
            this.utilsLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.utilsLayout.setVisibility(8);
        }
        if (this.headerLayout.getVisibility() == 0) {
            this.headerLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.headerLayout.setVisibility(8);
        }
        if (this.settingsLayout.getVisibility() == 0) {
            this.settingsLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.settingsLayout.setVisibility(8);
        }
        // popupLayout is not assigned in onCreate and is read here without a null check, so it
        // must be bound before the first pause.
        if (this.popupLayout.getVisibility() == 0) {
            this.popupLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.popupLayout.setVisibility(8);
        }
        if (this.rowLayout1.getVisibility() == 0) {
            this.rowLayout1.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.rowLayout1.setVisibility(8);
        }
        if (this.rowLayout2.getVisibility() == 0) {
            this.rowLayout2.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.rowLayout2.setVisibility(8);
        }
        if (this.rowLayout3.getVisibility() == 0) {
            this.rowLayout3.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            this.rowLayout3.setVisibility(8);
        }
        super.onPause();
    }

    // Restores the screen that was shown before the activity was paused.
    @Override
    protected void onResume() {
        // The sound icon is refreshed on every resume because the setting can change while this
        // activity is paused.
        if (SoundStore.isSoundEnabled(this)) {
            this.soundButton.setImageResource(R.mipmap.ic_sound);
        } else {
            this.soundButton.setImageResource(R.mipmap.ic_sound_mute);
        }
        // Nothing is restored before the first layout pass has finished, or while an interstitial
        // ad is shown.
        if (this.isReady && !this.isAdShown) {
            refreshUserInfo();
            switch (this.currentScreen) {
                case 0:
                    showMainMenu();
                    break;
                // Screen 2 is shown again only with a valid session; otherwise the main menu is
                // shown.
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
                // Screen values 4 to 9 each replay their own transition, and screens 6 and 9 both
                // lead back to the multiplayer menu.
                case 4:
                    exitToMainMenu();
                    break;
                case 5:
                    transitionOutAndStart();
                    break;
                case 6:
                    transitionToMultiplayerMenu();
                    break;
                case 7:
                    hideToMainMenu();
                    break;
                case 8:
                    hideToSettingsMenu();
                    break;
                case 9:
                    transitionToMultiplayerMenu();
                    break;
                // Values other than 0 and 2 to 9, including 1, restore nothing, so the panels stay
                // hidden as onPause left them.
                default:
                    break;
            }
        }
        super.onResume();
    }

}
