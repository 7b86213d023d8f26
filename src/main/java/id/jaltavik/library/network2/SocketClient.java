/*
 * Opens outgoing TCP connections on a fixed thread pool, passes each connected socket to the
 * listener on a worker thread, then closes it. Sockets whose callback is still running are kept in
 * a synchronized list, so close() can close them all before it stops the pool. close() is final:
 * nothing resets the closed flag, so later connect calls do nothing.
 */
package id.jaltavik.library.network2;

import id.jaltavik.library.util.Validator;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketClient {
    /**
     * Set once by close() and never cleared, so a closed client cannot be reused.
     */
    private boolean closed;
    private ExecutorService executor;
    /**
     * Workers add and remove sockets while close() may be walking the list, hence the synchronized
     * wrapper.
     */
    private List<Socket> sockets;
    private ClientListener listener;

    public interface ClientListener {
        void onError(String message);
        void onConnected(Socket socket);
    }

    public SocketClient() {
        // Two threads, so at most two connections run at once and later requests queue.
        initialize(2, null);
    }

    private void initialize(int threadCount, ClientListener listener) {
        setListener(listener);
        closed = false;
        sockets = Collections.synchronizedList(new ArrayList<Socket>());
        // The pool has at least two threads: a count of 1 gives 2, and 5 gives 5.
        executor = Executors.newFixedThreadPool(threadCount <= 2 ? 2 : threadCount);
    }

    public void close() {
        if (!closed) {
            closed = true;
            if (sockets.size() > 0) {
                // The list's lock is held while iterating, so a worker whose socket is being closed
                // waits to remove it.
                synchronized (sockets) {
                    for (Socket socket : sockets) {
                        try {
                            if (!socket.isClosed()) socket.close();
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                    sockets.clear();
                }
            }
            if (executor != null) {
                try {
                    // shutdownNow interrupts running workers and drops queued connect requests,
                    // which then never reach the listener.
                    if (!executor.isShutdown()) executor.shutdownNow();
                } catch (Exception e) {
                    e.getMessage();
                }
                // connect checks closed before it uses the executor, so the null executor is never
                // touched.
                executor = null;
            }
        }
    }

    public void setListener(ClientListener listener) {
        this.listener = listener;
    }

    public void connect(String ip, int port) {
        if (!closed) {
            // A bad port or an empty address is reported at once on the caller's thread, not on
            // the pool.
            if (port > 0 && !Validator.isEmpty(ip)) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Socket socket = new Socket();
                            // Connect timeout in milliseconds: 15 * 1000 = 15 seconds.
                            socket.connect(new InetSocketAddress(ip, port), 15 * 1000);
                            // The socket joins the list only after it connects, so close() skips
                            // sockets that are still connecting.
                            sockets.add(socket);
                            // the listener works with the socket synchronously; it is closed once the callback returns
                            if (listener != null) listener.onConnected(socket);
                            try {
                                if (!socket.isClosed()) socket.close();
                            } catch (Exception e) {
                                e.getMessage();
                            }
                            sockets.remove(socket);
                        } catch (Exception e) {
                            // Errors after close() are not reported, because closing sockets under
                            // running callbacks makes them throw.
                            if (!closed) if (listener != null) listener.onError(e.getMessage());
                        }
                    }
                });
            } else {
                if (listener != null) listener.onError("server address empty or invalid port");
            }
        }
    }
}
