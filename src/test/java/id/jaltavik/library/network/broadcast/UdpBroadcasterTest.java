/*
 * Sends 1000 packets through one UdpBroadcaster to a loopback receiver and checks that every send
 * is reported and none fails.
 */
package id.jaltavik.library.network.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class UdpBroadcasterTest {

    @Test
    public void packetsSentTogetherAllGoOut() throws Exception {
        final AtomicInteger errors = new AtomicInteger();
        // Counts one per callback, whether sent or error, so the wait ends once all 1000 have
        // reported.
        final CountDownLatch done = new CountDownLatch(1000);
        UdpBroadcaster broadcaster = new UdpBroadcaster(null);
        broadcaster.setListener(new UdpBroadcaster.BroadcastCallback() {
            public void onSent(DatagramSocket socket) { done.countDown(); }
            public void onError(String info) { errors.incrementAndGet(); done.countDown(); }
        });
        // The receiver is bound to a free loopback port only as the packets' destination; it never
        // reads them.
        try (DatagramSocket receiver = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            byte[] data = "{\"header\":\"h1\",\"length\":1}".getBytes();
            for (int i = 0; i < 1000; i++)
                broadcaster.sendPacket(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), receiver.getLocalPort()));
            // Fails if fewer than 1000 callbacks arrive within 10 s.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            // Closed in finally, so the broadcaster is shut down even when the wait fails.
            broadcaster.close();
        }
        // Errors are checked after closing, once every callback has been counted.
        assertEquals(0, errors.get());
    }
}
