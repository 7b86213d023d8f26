/*
 * Starts a SocketServer, waits up to 5 s for onStarted, stops it, and checks that onStopped fired
 * exactly once.
 */
package id.jaltavik.library.network2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SocketServerTest {

    @Test
    public void stoppingAListeningServerReportsOneStop() throws Exception {
        // Released by onStarted, so stop is called only once the server is listening.
        final CountDownLatch started = new CountDownLatch(1);
        final AtomicInteger stops = new AtomicInteger();
        SocketServer server = new SocketServer(new SocketServer.ServerListener() {
            public void onStopped() { stops.incrementAndGet(); }
            public void onStarted(int port) { started.countDown(); }
            public void onError(String error) { }
            public void onClientConnected(Socket socket) { }
        });
        server.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        server.stop();
        // The half-second pause gives a second onStopped time to arrive before the count is
        // checked.
        Thread.sleep(500);
        assertEquals(1, stops.get());
    }
}
