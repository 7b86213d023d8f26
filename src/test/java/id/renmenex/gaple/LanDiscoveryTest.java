/*
 * Starts a host table activity and the join screen in one Robolectric process. It steps the join
 * screen to its server list, then checks the listed row and the client intent that joining starts
 * against the host's own values. Setup refuses to run where any other non-loopback IPv4 address
 * exists, and makes Wi-Fi appear connected. The second test binds a loopback UDP port, asks
 * UdpListener to listen on the same port, and waits for onError.
 */
package id.renmenex.gaple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import id.jaltavik.library.network.broadcast.UdpListener;
import id.renmenex.gaple.ads.SessionManager;
import id.renmenex.gaple.game.GameTableDriver;
import id.renmenex.gaple.game.model2.TimingSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A hosted table is heard and listed by the join screen, and a listener whose port is taken says so. Discovery broadcasts UDP on the Wi-Fi
 * interface, so this runs only inside the network namespace .ci/run makes, whose one interface
 * besides loopback is wlan0 at 10.77.0.1 (see README); the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LanDiscoveryTest {

    @Before
    public void insideTheTestNamespaceWithWifi() throws Exception {
        // Fails on any non-loopback IPv4 address other than wlan0's 10.77.0.1.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress address : Collections.list(nic.getInetAddresses()))
                if (address instanceof Inet4Address && !address.isLoopbackAddress()
                        && !(nic.getName().equals("wlan0") && address.getHostAddress().equals("10.77.0.1")))
                    fail("run inside the test network namespace only, not with " + nic.getName() + " " + address);
        // Robolectric's Wi-Fi reports the connection WifiUtils asks about.
        Context app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // A connected, available TYPE_WIFI NetworkInfo, set both as the active network and as the
        // Wi-Fi entry, so either lookup sees Wi-Fi up.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    @Test
    public void joinScreenListsAHostedTableAndJoinsIt() throws Exception {
        // The coin set here goes to the host in its game_config extra.
        TimingSettings timing = new TimingSettings();
        timing.setCoin(10);
        // The host gets three seats, the stored rules, the timing JSON and a dialog scale of 1.
        Intent hostIntent = new Intent(RuntimeEnvironment.getApplication(), MultiPlayerServerActivity.class);
        hostIntent.putExtra("total_player", 3);
        hostIntent.putExtra("game_rules", SessionManager.loadConfig(RuntimeEnvironment.getApplication()).toJson());
        hostIntent.putExtra("game_config", timing.toJson());
        hostIntent.putExtra("scale_dialog", 1f);
        MultiPlayerServerActivity host = Robolectric.buildActivity(MultiPlayerServerActivity.class, hostIntent).setup().visible().get();

        MainActivity join = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Waits up to 300 idle steps of 100 for the main layout to show, then idles 3000 more
        // before clicking.
        for (int i = 0; i < 300 && join.findViewById(R.id.layout).getVisibility() != View.VISIBLE; i++)
            GameTableDriver.idle(100);
        GameTableDriver.idle(3000);
        // Clicks the two buttons that bring up the server list, with a 1000 idle between them.
        join.findViewById(R.id.row_2_button_1).performClick();
        GameTableDriver.idle(1000);
        join.findViewById(R.id.row_1_button_2).performClick();
        // The first list row, waited for up to 300 steps, because it shows only once the host's
        // table has been heard.
        View row = join.findViewById(R.id.layout_list_server_1);
        for (int i = 0; i < 300 && !row.isShown(); i++)
            GameTableDriver.idle(100);

        assertTrue("the host's table is listed", row.isShown());
        // The row's title is the host's display name.
        assertEquals(host.getPlayerInfo(0).displayName, ((TextView) join.findViewById(R.id.layout_list_server_1_text_title)).getText().toString());
        // The host sits in the first place; the two others are free.
        assertEquals(R.mipmap.user_profile, shadowOf(((ImageView) join.findViewById(R.id.layout_list_server_1_p1)).getDrawable()).getCreatedFromResId());
        // The second place holds no player, so its image has no bitmap; the third place shows and
        // the fourth is hidden, matching total_player 3.
        assertNull(((BitmapDrawable) ((ImageView) join.findViewById(R.id.layout_list_server_1_p2)).getDrawable()).getBitmap());
        assertTrue(join.findViewById(R.id.layout_list_server_1_p3).isShown());
        assertTrue(!join.findViewById(R.id.layout_list_server_1_p4).isShown());

        // Clicking the row starts the client activity; the test waits up to 50 steps for that
        // intent.
        row.performClick();
        Intent started = null;
        for (int i = 0; i < 50 && started == null; i++) {
            GameTableDriver.idle(100);
            started = shadowOf(join).getNextStartedActivity();
        }
        assertEquals(MultiPlayerClientActivity.class.getName(), started.getComponent().getClassName());
        // The address must be the namespace's Wi-Fi address, and the key, IV, seat count and rules
        // must equal the host's.
        assertEquals("10.77.0.1", started.getStringExtra("server_ip"));
        assertEquals(host.secretKey, started.getStringExtra("secret_key"));
        assertEquals(host.ivKey, started.getStringExtra("iv_key"));
        assertEquals(3, started.getIntExtra("total_player", 0));
        assertEquals(host.getRulesJson(), started.getStringExtra("game_rules"));
        // The host shows its port after the last colon of its chat header title; a title ending
        // ":5000" gives 5000, which must equal the server_port extra.
        String title = ((TextView) host.findViewById(R.id.header_chat_text_title)).getText().toString();
        assertEquals(title.substring(title.lastIndexOf(':') + 1), String.valueOf(started.getIntExtra("server_port", 0)));
    }

    @Test
    public void aListenerWhosePortIsTakenReportsAnError() throws Exception {
        final CountDownLatch error = new CountDownLatch(1);
        // The loopback port is bound first, so the listener's own bind on that port should fail.
        try (DatagramSocket taken = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            new UdpListener(RuntimeEnvironment.getApplication(), new UdpListener.UdpListenerCallback() {
                public void onPacketReceived(DatagramPacket datagramPacket) { }
                public void onListening(InetAddress address, int port) { }
                public void onStopped() { }
                public void onError(String info) { error.countDown(); }
            }).startListening(taken.getLocalPort());
            // Waits up to 5 s for onError; the other callbacks are ignored.
            assertTrue(error.await(5, TimeUnit.SECONDS));
        }
    }
}
