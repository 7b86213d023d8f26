/*
 * Calls NetworkUtils.getHttpClient from eight threads released together and checks that every
 * thread gets the same client, and that this client uses a ThreadSafeClientConnManager.
 */
package id.jaltavik.library.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.junit.Test;

public class NetworkUtilsTest {

    @Test
    public void threadsAskingAtOnceShareOneThreadSafeClient() throws Exception {
        // The private static field is reset to null through reflection, so the test starts with no
        // client, whatever earlier tests did.
        Field field = NetworkUtils.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        field.set(null, null);
        // An identity set counts distinct objects, so two different clients that compare equal
        // would still count as two.
        final Set<HttpClient> clients = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<HttpClient, Boolean>()));
        // The latch holds each thread until all have started, so their calls overlap.
        final CountDownLatch go = new CountDownLatch(1);
        Thread[] threads = new Thread[8];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return;
                }
                clients.add(NetworkUtils.getHttpClient());
            });
            threads[i].start();
        }
        go.countDown();
        // Each join has a 10 s limit, so a stuck thread can't hang the test.
        for (Thread thread : threads) thread.join(10000);
        assertEquals(1, clients.size());
        assertTrue(clients.iterator().next().getConnectionManager() instanceof ThreadSafeClientConnManager);
    }
}
