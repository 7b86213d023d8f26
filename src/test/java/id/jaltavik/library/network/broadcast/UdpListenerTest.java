package id.jaltavik.library.network.broadcast;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import id.jaltavik.library.network.WifiUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UdpListenerTest {

    @Test
    public void aPortAlreadyTakenOnLoopbackIsReportedAsAnError() throws Exception {
        // Robolectric's Wi-Fi reports a connection, so the listener goes on to bind; it sends nothing.
        Context app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        assumeNotNull((Object) WifiUtils.getAddressPair(app));
        final CountDownLatch error = new CountDownLatch(1);
        try (DatagramSocket taken = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            new UdpListener(app, new UdpListener.UdpListenerCallback() {
                public void onPacketReceived(DatagramPacket datagramPacket) { }
                public void onListening(InetAddress address, int port) { }
                public void onStopped() { }
                public void onError(String info) { error.countDown(); }
            }).startListening(taken.getLocalPort());
            assertTrue(error.await(5, TimeUnit.SECONDS));
        }
    }
}
