package id.renmenex.gaple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import id.jaltavik.library.network.WifiUtils;
import id.renmenex.gaple.ads.SessionManager;
import id.renmenex.gaple.game.RoomInfo;
import id.renmenex.gaple.game.model2.RuleSettings;
import id.renmenex.gaple.game.model2.SoundStore;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Each menu job of MainActivity, from the main menu to the screen, setting or activity it ends in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = MainActivityTest.LocalAddress.class,
        instrumentedPackages = "id.jaltavik.library.network")
public class MainActivityTest {

    /** The device's local address as WifiUtils reports it: none (no Wi-Fi) unless a test sets one. */
    @Implements(value = WifiUtils.class, isInAndroidSdk = false)
    public static class LocalAddress {
        static InetAddress address;

        @Implementation
        protected static InetAddress getIpAddress(Context context) {
            return address;
        }
    }

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        LocalAddress.address = null;
        setStatic(SessionManager.class, "playerSession", null);
        setStatic(SessionManager.class, "gameConfig", null);
        setStatic(SoundStore.class, "soundEnabledValue", null);
        firstLaunch(false);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void firstLaunch(boolean first) {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_start", 0).edit().putBoolean("first_time", first).commit();
    }

    /** A signed-in player; the rest of the session is what the server would have sent. */
    private static void signIn() throws Exception {
        RoomInfo session = new RoomInfo();
        session.roomId = "u1";
        session.hostName = "Dewi";
        session.roomCode = "http://cdn.game.example/u1.png";
        session.status = 500;
        setStatic(SessionManager.class, "playerSession", session);
        setStatic(SessionManager.class, "rewardLimit", 3);
        setStatic(SessionManager.class, "rewardValue", 100);
    }

    /** Starts the activity and waits (bounded) for its measuring thread to show the menu. */
    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        for (int i = 0; i < 300 && activity.findViewById(R.id.layout).getVisibility() != View.VISIBLE; i++) {
            settle(100);
            Thread.sleep(10);
        }
        settle(3000);
    }

    /** Runs the main looper for ms of app time in bounded steps, giving the app's own threads time too. */
    private void settle(int ms) throws Exception {
        for (int i = 0; i < ms / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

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

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private int image(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertMenu(String title, String firstTile) {
        assertEquals(title, text(R.id.header_text_title));
        assertEquals(firstTile, text(R.id.row_1_button_1_title));
        assertTrue(shown(R.id.row_layout_1));
    }

    @Test
    public void firstLaunchShowsTheHelpTopics() throws Exception {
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
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("app_start", 0).getBoolean("first_time", true));
    }

    @Test
    public void soundButtonSwitchesTheSavedSetting() throws Exception {
        start();
        tap(R.id.button_sound);
        assertEquals("0", activity.getSharedPreferences("game_sound", 0).getString("enable", null));
        assertEquals(R.mipmap.ic_sound_mute, image(R.id.button_sound));
        tap(R.id.button_sound);
        assertEquals("1", activity.getSharedPreferences("game_sound", 0).getString("enable", null));
        assertEquals(R.mipmap.ic_sound, image(R.id.button_sound));
    }

    @Test
    public void singlePlayerStartsTheGameWithItsExtras() throws Exception {
        start();
        tap(R.id.row_1_button_2);
        assertMenu("Single player", "2");
        tap(R.id.row_1_button_2);
        settle(2000);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SinglePlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("total_player", 0));
        assertEquals(SessionManager.loadConfig(activity).toJson(), started.getStringExtra("game_rules"));
        assertEquals(1, new JSONObject(started.getStringExtra("game_config")).getInt("COIN"));
        assertEquals(1f, started.getFloatExtra("scale_dialog", 0), 0.01f);
    }

    @Test
    public void settingsShowEachOptionAndKeepTheSavedOnes() throws Exception {
        int[][] options = {
                {R.id.awal_round_1_check_1, R.id.awal_round_1_check_2, R.id.awal_round_1_check_3, R.id.awal_round_1_check_4, R.id.awal_round_1_check_5},
                {R.id.awal_round_check_1, R.id.awal_round_check_2, R.id.awal_round_check_3},
                {R.id.m1, R.id.m2, R.id.m3},
                {R.id.nilai_balak_0_mati_1, R.id.nilai_balak_0_mati_2},
                {R.id.nilai_balak_6_mati_1, R.id.nilai_balak_6_mati_2},
                {R.id.putaran_1, R.id.putaran_2},
                {R.id.aduan_1, R.id.aduan_2, R.id.aduan_3}};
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
        for (int[] pick : picks) {
            activity.findViewById(pick[0]).performClick();
        }
        tap(R.id.row_3_button_1);
        assertMenu("Single player", "2");

        setStatic(SessionManager.class, "gameConfig", null);
        RuleSettings saved = SessionManager.loadConfig(activity);
        assertEquals(3, saved.getStartCardRound1());
        assertEquals(4, saved.getStartCardRound());
        assertEquals(2, saved.getStartCardRoundGaple());
        assertEquals(0, saved.getValueGaple0Dead());
        assertEquals(12, saved.getValueGaple6Dead());
        assertFalse(saved.isChangeRotationIfGaple());
        assertEquals(9, saved.getGapleCalculation());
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
        tap(R.id.row_3_button_2);
        assertMenu("Multi player", "2");
        assertTrue(SessionManager.loadConfig(activity).isChangeRotationIfGaple());
        tap(R.id.row_2_button_2);
        assertEquals(R.drawable.main_check_box_selected, image(R.id.putaran_2));
        tap(R.id.row_3_button_1);
        assertMenu("Multi player", "2");
        assertFalse(SessionManager.loadConfig(activity).isChangeRotationIfGaple());
    }

    @Test
    public void hostingStartsTheServerGame() throws Exception {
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
        tap(R.id.row_1_button_2);
        assertTrue(shown(R.id.women_chat_room));
        assertEquals("Open hotspot (tethering) settings", text(R.id.women_chat_room_1_text_title));
        assertFalse(shown(R.id.women_chat_room_3));
        tap(R.id.women_chat_room_2);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        tap(R.id.women_chat_room_back);
        assertFalse(shown(R.id.layout_women));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void joiningShowsTheServerListAndNeedsAnAddress() throws Exception {
        start();
        tap(R.id.row_2_button_1);
        tap(R.id.row_1_button_2);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("No usable network address. Check your Wi-Fi connection.", toast.getText().toString());
        assertMenu("Multi player", "Host");

        LocalAddress.address = InetAddress.getByName("10.77.0.1");
        tap(R.id.row_1_button_2);
        assertTrue(shown(R.id.layout_list_server));
        assertTrue(shown(R.id.layout_list_server_progress_bar));
        assertFalse(shown(R.id.layout_list_server_1));
        assertEquals("Refresh", text(R.id.row_3_button_1_title));
        tap(R.id.row_3_button_2);
        assertMenu("Multi player", "Host");
        assertFalse(shown(R.id.layout_list_server));
    }

    @Test
    public void howToPlayOpensTheWifiHelpPage() throws Exception {
        start();
        tap(R.id.row_2_button_1);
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
        tap(R.id.row_2_button_2);
        assertTrue(activity.isFinishing());
    }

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
        tap(R.id.button_video_reward);
        assertMenu("Sign in", "Facebook");
        assertEquals("Google", text(R.id.row_1_button_2_title));

        signIn();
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
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(607, -1);
            exchange.close();
        });
        server.start();
        try {
            signIn();
            start();
            activity.findViewById(R.id.row_1_button_1).performClick();
            for (int i = 0; i < 300 && !"Update required".equals(text(R.id.header_text_title)); i++) {
                settle(100);
                Thread.sleep(10);
            }
        } finally {
            server.stop(0);
        }
        settle(1000);
        assertMenu("Update required", "Update");
        assertEquals("Exit", text(R.id.row_1_button_2_title));
        tap(R.id.row_1_button_1);
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }
}
