/*
 * Robolectric tests that drive MainActivity through its menus by clicking view ids and running the
 * main looper in bounded steps, then check shown texts, check-box images, saved preferences and
 * the intents the activity starts. setUp clears SessionManager's static session and config, the
 * static sound setting and the first-launch flag, so each test starts only from stored
 * preferences. Tests that talk to a server create ApiServer, GraphServer or OnlineGameServer
 * before start(), and tearDown stops whichever was made. LocalAddress replaces
 * WifiUtils.getIpAddress so each test decides whether the device has a network address.
 */
package id.renmenex.gaple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;

import id.jaltavik.library.network.WifiUtils;
import id.renmenex.gaple.ads.SessionManager;
import id.renmenex.gaple.game.RoomInfo;
import id.renmenex.gaple.game.model2.RuleSettings;
import id.renmenex.gaple.game.model2.SoundStore;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import stubs.GraphServer;
import stubs.OnlineGameServer;

/** Each menu job of MainActivity, from the main menu to the screen, setting or activity it ends in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = MainActivityTest.LocalAddress.class,
        instrumentedPackages = "id.jaltavik.library.network")
public class MainActivityTest {

    /** The device's local address as WifiUtils reports it: none (no Wi-Fi) unless a test sets one. */
    @Implements(value = WifiUtils.class, isInAndroidSdk = false)
    public static class LocalAddress {
        /**
         * Static, so it outlives a test; setUp resets it to null, and null means the device has no
         * usable address.
         */
        static InetAddress address;

        /**
         * Robolectric uses this in place of WifiUtils.getIpAddress because the class is listed in
         * shadows and its package in instrumentedPackages.
         */
        @Implementation
        protected static InetAddress getIpAddress(Context context) {
            // Returns whatever the test stored, so a null here drives the app's no-Wi-Fi paths.
            return address;
        }
    }

    /**
     * Passed to ApiServer when no OnlineGameServer runs; account() passes online.url() instead,
     * which is the server extra the room-list test expects on the started table.
     */
    private static final String ONLINE = "http://api.cardgame.example:3000";
    private MainActivity activity;
    /**
     * Stays null unless a test creates it; tearDown only stops the servers that exist.
     */
    private ApiServer api;
    private GraphServer graph;
    private OnlineGameServer online;

    @Before
    public void setUp() throws Exception {
        LocalAddress.address = null;
        // SessionManager caches these in static fields across tests; nulling them makes the next
        // read rebuild from preferences, which later tests also use to prove what was really
        // saved.
        setStatic(SessionManager.class, "playerSession", null);
        setStatic(SessionManager.class, "gameConfig", null);
        setStatic(SoundStore.class, "soundEnabledValue", null);
        // Off by default so the help topics shown on a first launch do not cover the menu that
        // most tests click through.
        firstLaunch(false);
    }

    @After
    public void tearDown() {
        if (api != null) api.stop();
        if (graph != null) graph.stop();
        if (online != null) online.stop();
    }

    /**
     * Writes a private static field by reflection; the null target in set works only because the
     * field is static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void firstLaunch(boolean first) {
        // commit rather than apply writes synchronously, so an activity built right after reads
        // the new flag.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_start", 0).edit().putBoolean("first_time", first).commit();
    }

    /** A signed-in player; the rest of the session is what the server would have sent. */
    private static void signIn() throws Exception {
        // Builds the cached session directly instead of signing in, so the player exists locally
        // but not on ApiServer unless a test adds it.
        RoomInfo session = new RoomInfo();
        session.playerId = "u1";
        session.displayName = "Dewi";
        session.avatarUrl = "http://cdn.game.example/u1.png";
        session.coins = 500;
        setStatic(SessionManager.class, "playerSession", session);
        // The reward value of 100 is what the free-coins help text later quotes.
        setStatic(SessionManager.class, "rewardLimit", 3);
        setStatic(SessionManager.class, "rewardValue", 100);
    }

    /** A player signed in on the API stand-in through SessionManager.login, as both sign-in dialogs end. */
    private void account() throws Exception {
        // The API server must be listening before login, because waitFor only returns early once
        // SessionManager reports a valid session.
        api = new ApiServer(online == null ? ONLINE : online.url());
        Context app = RuntimeEnvironment.getApplication();
        SessionManager.login(app, 2, "g-7", "http://cdn.game.example/dewi.png", "Dewi", "dewi@mail.example", null);
        // waitFor never fails on its own; if the session never becomes valid the test fails later
        // on an assertion.
        waitFor(() -> SessionManager.hasValidSession(app));
    }

    /** Starts the activity and waits (bounded) for its measuring thread to show the menu. */
    private void start() throws Exception {
        // setup() runs create, start and resume; visible() attaches the window so isShown and
        // clicks behave as on a device.
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        waitFor(() -> activity.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
        // Extra settling lets delayed work after the menu appears finish before the first click.
        settle(2000);
    }

    /** Runs the main looper for ms of app time in bounded steps, giving the app's own threads time too. */
    private void settle(int ms) throws Exception {
        // Steps are whole 100 ms slices, so settle(1000) runs ten of them and any remainder under
        // 100 is dropped; the short real sleep lets the app's background threads catch up between
        // slices.
        for (int i = 0; i < ms / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** Runs the app (bounded) until the condition holds, then lets it settle. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        // At most 300 rounds, each one looper slice plus real sleep, then a further second of
        // settling whether or not the condition ever held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            settle(100);
            Thread.sleep(10);
        }
        settle(1000);
    }

    /**
     * Each click is followed by a second of app time so animations and posted work finish before
     * the next assertion.
     */
    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle(1000);
    }

    private void back() throws Exception {
        activity.onBackPressed();
        settle(1000);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * isShown is true only when the view and every ancestor are visible, so hidden parent layouts
     * also make it false.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private int image(int id) {
        // Compares drawables by the resource id they were created from, which is how the check-box
        // and sound icons are told apart.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A menu is identified by its header text and the first tile's title, and its first row must
     * be on screen.
     */
    private void assertMenu(String title, String firstTile) {
        assertEquals(title, text(R.id.header_text_title));
        assertEquals(firstTile, text(R.id.row_1_button_1_title));
        assertTrue(shown(R.id.row_layout_1));
    }

    @Test
    public void firstLaunchShowsTheHelpTopics() throws Exception {
        // Must be set before start(), since the activity reads the flag while showing the menu.
        firstLaunch(true);
        start();
        assertTrue(shown(R.id.women_chat_room));
        assertEquals("How to play", text(R.id.women_chat_room_1_text_title));
        assertEquals("Top players", text(R.id.women_chat_room_10_text_title));
        tap(R.id.women_chat_room_3);
        assertEquals("You can change how rounds start and end.", text(R.id.women_chat_message));
        assertTrue(text(R.id.women_chat_help_content_text).startsWith("Game settings"));
        tap(R.id.women_chat_help_content_back);
        assertTrue(shown(R.id.women_chat_room));
        tap(R.id.women_chat_room_back);
        assertFalse(shown(R.id.layout_women));
        // Closing the help topics clears the flag, so the next launch opens straight to the menu.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("app_start", 0).getBoolean("first_time", true));
    }

    @Test
    public void soundButtonSwitchesTheSavedSetting() throws Exception {
        start();
        tap(R.id.button_sound);
        // The sound setting is stored as the strings "0" and "1", not as a boolean.
        assertEquals("0", activity.getSharedPreferences("game_sound", 0).getString("enable", null));
        assertEquals(R.mipmap.ic_sound_mute, image(R.id.button_sound));
        tap(R.id.button_sound);
        assertEquals("1", activity.getSharedPreferences("game_sound", 0).getString("enable", null));
        assertEquals(R.mipmap.ic_sound, image(R.id.button_sound));
    }

    @Test
    public void singlePlayerStartsTheGameWithItsExtras() throws Exception {
        start();
        // The main menu's second tile opens the single-player menu; its second tile then starts a
        // table whose total_player is 3.
        tap(R.id.row_1_button_2);
        assertMenu("Single player", "2");
        tap(R.id.row_1_button_2);
        settle(2000);
        // getNextStartedActivity hands back the recorded intent and removes it, so each started
        // intent can be read once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SinglePlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("total_player", 0));
        assertEquals(SessionManager.loadConfig(activity).toJson(), started.getStringExtra("game_rules"));
        // The single-player table's coin value is 1, against 10 for a hosted table and 100 for the
        // online room below.
        assertEquals(1, new JSONObject(started.getStringExtra("game_config")).getInt("COIN"));
        assertEquals(1f, started.getFloatExtra("scale_dialog", 0), 0.01f);
    }

    @Test
    public void settingsShowEachOptionAndKeepTheSavedOnes() throws Exception {
        // Each row is one group of check boxes that act as a single choice: clicking one must
        // select it and clear the rest of its group.
        int[][] options = {
                {R.id.awal_round_1_check_1, R.id.awal_round_1_check_2, R.id.awal_round_1_check_3, R.id.awal_round_1_check_4, R.id.awal_round_1_check_5},
                {R.id.awal_round_check_1, R.id.awal_round_check_2, R.id.awal_round_check_3},
                {R.id.m1, R.id.m2, R.id.m3},
                {R.id.nilai_balak_0_mati_1, R.id.nilai_balak_0_mati_2},
                {R.id.nilai_balak_6_mati_1, R.id.nilai_balak_6_mati_2},
                {R.id.putaran_1, R.id.putaran_2},
                {R.id.aduan_1, R.id.aduan_2, R.id.aduan_3}};
        // Pairs of a label and its check box; clicking the label must select the box, and these
        // picks are the values the saved config is checked against.
        int[][] picks = {{R.id.text_awal_round_1_check_1, R.id.awal_round_1_check_1}, {R.id.text_awal_round_check_1, R.id.awal_round_check_1},
                {R.id.text_m1, R.id.m1}, {R.id.text_nilai_balak_0_mati_1, R.id.nilai_balak_0_mati_1},
                {R.id.text_nilai_balak_6_mati_1, R.id.nilai_balak_6_mati_1}, {R.id.text_putaran_2, R.id.putaran_2}, {R.id.text_aduan_1, R.id.aduan_1}};
        start();
        tap(R.id.row_1_button_2);
        tap(R.id.row_2_button_2);
        assertEquals("Settings", text(R.id.header_text_title));
        assertTrue(shown(R.id.layout_settings));
        for (int[] group : options) {
            for (int option : group) {
                activity.findViewById(option).performClick();
                for (int other : group) {
                    assertEquals(other == option ? R.drawable.main_check_box_selected : R.drawable.main_check_box, image(other));
                }
            }
        }
        // Labels are clicked after the exclusivity loop, so these picks, not the loop's last
        // clicks, are what gets saved.
        for (int[] pick : picks) {
            activity.findViewById(pick[0]).performClick();
        }
        // In settings this button saves and returns to the single-player menu.
        tap(R.id.row_3_button_1);
        assertMenu("Single player", "2");

        // Clearing the cached config forces loadConfig to read the stored preferences, so the
        // values below prove the picks were written and not only held in memory.
        setStatic(SessionManager.class, "gameConfig", null);
        RuleSettings saved = SessionManager.loadConfig(activity);
        assertEquals(3, saved.getStartCardRound1());
        assertEquals(4, saved.getStartCardRound());
        assertEquals(2, saved.getStartCardRoundGaple());
        assertEquals(0, saved.getValueGaple0Dead());
        assertEquals(12, saved.getValueGaple6Dead());
        assertFalse(saved.isChangeRotationIfGaple());
        assertEquals(9, saved.getGapleCalculation());
        // A fresh activity must show the same saved picks selected.
        start();
        tap(R.id.row_1_button_2);
        tap(R.id.row_2_button_2);
        for (int[] pick : picks) {
            assertEquals(R.drawable.main_check_box_selected, image(pick[1]));
        }
    }

    @Test
    public void hostSettingsSaveOnlyWithSaveAndReturnToTheHostMenu() throws Exception {
        start();
        tap(R.id.row_2_button_1);
        tap(R.id.row_1_button_1);
        tap(R.id.row_2_button_2);
        tap(R.id.putaran_2);
        // This button leaves settings without saving, so the loaded config still has its earlier
        // rotation setting.
        tap(R.id.row_3_button_2);
        assertMenu("Multi player", "2");
        assertTrue(SessionManager.loadConfig(activity).isChangeRotationIfGaple());
        tap(R.id.row_2_button_2);
        // The settings screen still shows the unsaved pick; saving with the other button then
        // stores it, turning rotation off.
        assertEquals(R.drawable.main_check_box_selected, image(R.id.putaran_2));
        tap(R.id.row_3_button_1);
        assertMenu("Multi player", "2");
        assertFalse(SessionManager.loadConfig(activity).isChangeRotationIfGaple());
    }

    @Test
    public void hostingStartsTheServerGame() throws Exception {
        // With an address set, hosting goes straight to the server table instead of the Wi-Fi
        // help.
        LocalAddress.address = InetAddress.getByName("10.77.0.1");
        start();
        tap(R.id.row_2_button_1);
        assertMenu("Multi player", "Host");
        tap(R.id.row_1_button_1);
        assertMenu("Multi player", "2");
        tap(R.id.row_2_button_1);
        settle(2000);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MultiPlayerServerActivity.class.getName(), started.getComponent().getClassName());
        // In the host's player-count menu the second row's first tile starts a four-player table.
        assertEquals(4, started.getIntExtra("total_player", 0));
        assertEquals(SessionManager.loadConfig(activity).toJson(), started.getStringExtra("game_rules"));
        assertEquals(10, new JSONObject(started.getStringExtra("game_config")).getInt("COIN"));
        assertEquals(1f, started.getFloatExtra("scale_dialog", 0), 0.01f);
    }

    @Test
    public void hostingWithoutWifiOffersTheWifiAndHotspotSettings() throws Exception {
        start();
        tap(R.id.row_2_button_1);
        tap(R.id.row_1_button_1);
        // Without an address, joining from the player-count menu opens the Wi-Fi and hotspot help
        // instead of the server list.
        tap(R.id.row_1_button_2);
        assertTrue(shown(R.id.women_chat_room));
        assertEquals("Open hotspot (tethering) settings", text(R.id.women_chat_room_1_text_title));
        assertFalse(shown(R.id.women_chat_room_3));
        tap(R.id.women_chat_room_2);
        // The second help entry opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        tap(R.id.women_chat_room_back);
        assertFalse(shown(R.id.layout_women));
        // Null proves closing the help started nothing after the Wi-Fi settings intent was
        // consumed above.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void joiningShowsTheServerListAndNeedsAnAddress() throws Exception {
        start();
        tap(R.id.row_2_button_1);
        tap(R.id.row_1_button_2);
        // Without an address, joining only shows a toast and leaves the multiplayer menu in place.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("No usable network address. Check your Wi-Fi connection.", toast.getText().toString());
        assertMenu("Multi player", "Host");

        LocalAddress.address = InetAddress.getByName("10.77.0.1");
        tap(R.id.row_1_button_2);
        assertTrue(shown(R.id.layout_list_server));
        // With an address the server list opens empty, showing its progress bar while it searches.
        assertTrue(shown(R.id.layout_list_server_progress_bar));
        assertFalse(shown(R.id.layout_list_server_1));
        assertEquals("Refresh", text(R.id.row_3_button_1_title));
        // This button closes the list and returns to the multiplayer menu.
        tap(R.id.row_3_button_2);
        assertMenu("Multi player", "Host");
        assertFalse(shown(R.id.layout_list_server));
    }

    @Test
    public void howToPlayOpensTheWifiHelpPage() throws Exception {
        start();
        tap(R.id.row_2_button_1);
        // In the multiplayer menu the second row's first tile opens the Wi-Fi help page.
        tap(R.id.row_2_button_1);
        assertEquals("Friends nearby can play on the same Wi-Fi.", text(R.id.women_chat_message));
        assertTrue(text(R.id.women_chat_help_content_text).startsWith("Playing on Wi-Fi"));
        assertEquals("Close", text(R.id.women_chat_help_content_back));
        tap(R.id.women_chat_help_content_back);
        assertFalse(shown(R.id.layout_women));
        assertMenu("Multi player", "Host");
    }

    @Test
    public void exitClosesTheApp() throws Exception {
        start();
        // On the main menu the second row's second tile finishes the activity.
        tap(R.id.row_2_button_2);
        assertTrue(activity.isFinishing());
    }

    /**
     * Each back press climbs one level, from settings to the player-count menu to the mode menu,
     * and the server list closes to its menu; only back on the main menu finishes the activity.
     */
    @Test
    public void backKeyLeadsBackFromEachScreen() throws Exception {
        LocalAddress.address = InetAddress.getByName("10.77.0.1");
        start();
        tap(R.id.row_1_button_2);
        tap(R.id.row_2_button_2);
        back();
        assertMenu("Single player", "2");
        back();
        assertMenu("Gaple", "Play");
        tap(R.id.row_2_button_1);
        tap(R.id.row_1_button_1);
        tap(R.id.row_2_button_2);
        back();
        assertMenu("Multi player", "2");
        back();
        assertMenu("Multi player", "Host");
        tap(R.id.row_1_button_2);
        back();
        assertMenu("Multi player", "Host");
        assertFalse(shown(R.id.layout_list_server));
        back();
        assertMenu("Gaple", "Play");
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeCoinsAskForSignInAndOfferTheVideoToAPlayer() throws Exception {
        start();
        // Without a session the free-coins button leads to the sign-in menu.
        tap(R.id.button_video_reward);
        assertMenu("Sign in", "Facebook");
        assertEquals("Google", text(R.id.row_1_button_2_title));

        signIn();
        // The login date is marked before the restart so the second launch shows this signed-in
        // player.
        SessionManager.markLoginDate(activity);
        start();
        assertEquals("Dewi", text(R.id.user_text_name));
        tap(R.id.button_video_reward);
        assertEquals("Watch a short video and the coins are yours.", text(R.id.women_chat_message));
        assertTrue(text(R.id.women_chat_help_content_text).startsWith("Watch a short video to the end and get 100 coins"));
        assertEquals("Watch", text(R.id.women_chat_help_content_back));
    }

    @Test
    public void serverAskingForAnUpdateShowsTheUpdateScreen() throws Exception {
        api = new ApiServer(ONLINE);
        // The minimum version ApiServer reports makes the app ask for an update.
        api.minVersion = 2;
        signIn();
        start();
        // A plain click is used so waitFor, not a fixed settle, covers the round trip to
        // ApiServer.
        activity.findViewById(R.id.row_1_button_1).performClick();
        waitFor(() -> "Update required".equals(text(R.id.header_text_title)));
        assertMenu("Update required", "Update");
        assertEquals("Exit", text(R.id.row_1_button_2_title));
        tap(R.id.row_1_button_1);
        // The update tile opens the app's store page and finishes the activity.
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signingInWithFacebookCreatesTheAccountAndShowsTheProfile() throws Exception {
        api = new ApiServer(ONLINE);
        graph = new GraphServer();
        start();
        tap(R.id.row_1_button_1);
        assertMenu("Sign in", "Facebook");
        tap(R.id.row_1_button_1);
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
        // Calling the web client with the redirect URL plays the end of the web sign-in, handing
        // over an access token that GraphServer issued.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success#access_token="
                + graph.token("fb-42", "Dewi Ñ", "dewi@mail.example") + "&expires_in=5183999");
        waitFor(() -> shown(R.id.women_chat_welcome));
        // Sign-in created account u1 on ApiServer holding the Graph user id.
        assertEquals("fb-42", api.accounts.get("u1").getString("uid"));
        assertEquals("Dewi Ñ", text(R.id.user_text_name));
        // New accounts show 1,000 coins, formatted with a thousands separator.
        assertEquals("1,000", text(R.id.user_text_coin));
        assertEquals("1", text(R.id.user_text_level));
        // The Graph stand-in's picture (src/main/res/mipmap/ai_m_1.png), not the placeholder, under native graphics.
        Bitmap picture = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.user_image_profile)).getDrawable()).getBitmap();
        assertEquals(0xFFCC3D3D, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        // Clearing the cache makes getSession rebuild from storage, proving the Graph picture
        // address was what got saved.
        setStatic(SessionManager.class, "playerSession", null);
        assertEquals("https://graph.facebook.com/fb-42/picture", SessionManager.getSession(activity).avatarUrl);
    }

    @Test
    public void signingInWithGoogleThenSigningOutWipesTheSession() throws Exception {
        api = new ApiServer(ONLINE);
        start();
        tap(R.id.row_1_button_1);
        tap(R.id.row_1_button_2);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Auth.ACTION_SIGN_IN, chooser.intent.getAction());
        // receiveResult delivers the sign-in result to the activity as the system chooser would.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(Auth.EXTRA_ID, "g-7")
                .putExtra(Auth.EXTRA_NAME, "Eko").putExtra(Auth.EXTRA_EMAIL, "eko@mail.example").putExtra(Auth.EXTRA_PHOTO, "http://cdn.game.example/eko.png"));
        waitFor(() -> shown(R.id.women_chat_welcome));
        assertEquals("Eko", text(R.id.user_text_name));
        assertEquals("g-7", api.accounts.get("u1").getString("uid"));

        // The welcome screen's fourth button asks for sign-out confirmation.
        tap(R.id.women_chat_welcome_button_4);
        assertEquals("Do you want to sign out?", text(R.id.women_chat_message));
        assertEquals("Yes No", text(R.id.women_chat_dialog_yes) + " " + text(R.id.women_chat_dialog_no));
        activity.findViewById(R.id.women_chat_dialog_yes).performClick();
        waitFor(() -> "Gaple".equals(text(R.id.header_text_title)));
        assertMenu("Gaple", "Play");
        assertFalse(SessionManager.hasValidSession(activity));
        // Checking again with the cache cleared shows the stored session was removed too, not only
        // the copy in memory.
        setStatic(SessionManager.class, "playerSession", null);
        assertFalse(SessionManager.hasValidSession(activity));
    }

    @Test
    public void playingOnlineSyncsTheSessionThenShowsTheWelcome() throws Exception {
        account();
        // Changed on the server after login, so the values shown can only come from a sync.
        api.accounts.get("u1").put("coin", 9000).put("level", 3).put("version", 5);
        start();
        tap(R.id.row_1_button_1);
        waitFor(() -> shown(R.id.women_chat_welcome));
        assertEquals("9,000", text(R.id.user_text_coin));
        assertEquals("3", text(R.id.user_text_level));
        assertTrue(SessionManager.isLoggedInToday(activity));
        // The welcome screen's third button closes it and returns to the main menu.
        tap(R.id.women_chat_welcome_button_3);
        settle(2000);
        assertFalse(shown(R.id.layout_women));
        assertMenu("Gaple", "Play");
    }

    @Test
    public void syncOfAnAccountTheServerDoesNotKnowWipesTheSession() throws Exception {
        // signIn only sets a local session, so ApiServer has no account u1 and the sync rejects
        // it.
        api = new ApiServer(ONLINE);
        signIn();
        start();
        activity.findViewById(R.id.row_1_button_1).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("This account was not found. Please sign in again.", toast.getText().toString());
        // The rejected sync wipes the session and leaves the main menu.
        assertFalse(SessionManager.hasValidSession(activity));
        assertMenu("Gaple", "Play");
    }

    @Test
    public void roomListLeadsThroughTheTableKeypadToTheOnlineTable() throws Exception {
        online = new OnlineGameServer(4);
        account();
        SessionManager.markLoginDate(RuntimeEnvironment.getApplication());
        start();
        tap(R.id.row_1_button_1);
        tap(R.id.women_chat_welcome_button_1);
        waitFor(() -> shown(R.id.women_chat_room));
        assertEquals("Beginner", text(R.id.women_chat_room_1_text_title));
        assertEquals("5,000", text(R.id.women_chat_room_2_coin));
        // The second room's price is more than the new account's coins, so only a message appears.
        tap(R.id.women_chat_room_2);
        assertEquals("You don't have enough coins for this room.", text(R.id.women_chat_message));
        tap(R.id.women_chat_room_1);
        assertEquals("Room 1 has 50 tables. Type a table number, or let me pick one.", text(R.id.women_chat_message));
        int[] keys = {R.id.women_chat_table_key_1, R.id.women_chat_table_key_2, R.id.women_chat_table_key_9,
                R.id.women_chat_table_key_del, R.id.women_chat_table_key_5};
        // Two digits fill the number, so the third key is ignored until delete clears the last
        // digit.
        String[] shownNumbers = {"1 _", "1 2", "1 2", "1 _", "1 5"};
        for (int i = 0; i < keys.length; i++) {
            tap(keys[i]);
            assertEquals("Table " + shownNumbers[i] + " Play", text(R.id.women_chat_table_key_enter));
        }
        tap(R.id.women_chat_table_key_enter);
        settle(3000);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayOnlineActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(online.url(), started.getStringExtra("server"));
        // The shown table number 15 arrives as extra 14, one less.
        assertEquals(14, started.getIntExtra("table", 0));
        assertEquals(4, started.getIntExtra("total_player", 0));
        assertEquals(100, new JSONObject(started.getStringExtra("game_config")).getInt("COIN"));
        // The player takes a seat at that table on the online stand-in.
        PlayOnlineActivity table = Robolectric.buildActivity(PlayOnlineActivity.class, started).setup().visible().get();
        // Waits until the online server seats the player, then closeGame shuts the table down
        // before the test ends.
        waitFor(() -> table.mySeat == 0);
        assertEquals("Dewi", table.getPlayerInfo(0).displayName);
        table.closeGame();
    }

    @Test
    public void topUsersShowThePlayersOwnPlace() throws Exception {
        account();
        // A second account on ApiServer with 40 exp and 10 coins, so the top list has two entries.
        api.accounts.put("u9", new JSONObject().put("id", "u9").put("image", "http://cdn.game.example/eko.png")
                .put("name", "Eko").put("exp", 40).put("coin", 10));
        SessionManager.markLoginDate(RuntimeEnvironment.getApplication());
        start();
        tap(R.id.row_1_button_1);
        tap(R.id.women_chat_welcome_button_2);
        waitFor(() -> shown(R.id.women_chat_top_user));
        assertEquals("Eko", text(R.id.women_chat_top_user_1_name));
        assertEquals("40", text(R.id.women_chat_top_user_1_exp));
        // The signed-in player is listed second, which puts them in the top three the message
        // reports.
        assertEquals("Dewi", text(R.id.women_chat_top_user_2_name));
        assertEquals("1,000", text(R.id.women_chat_top_user_2_exp));
        assertEquals("You are in the top three!", text(R.id.women_chat_message));
    }
}
