/*
 * Runs a TCP server: start() queues an accept loop on the pool, which binds a ServerSocket on port
 * 0 and gives each accepted client its own pool thread for the listener callback, closing the
 * client afterwards. stop() clears running and queues a stop task that closes every client and the
 * server socket. Closing the server socket makes the blocked accept throw, which ends the loop.
 * The volatile running and listening flags decide when start and stop are allowed.
 */
package id.jaltavik.library.network2;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketServer {
    private ExecutorService executor;
    private ServerSocket serverSocket;
    private ServerListener listener;
    /**
     * Holds clients only while their callback runs, so the stop task can close the ones still in
     * use.
     */
    private List<Socket> clients;
    /**
     * Both tasks are built once in initialize and reused on every start and stop.
     */
    private Runnable acceptTask, stopTask;
    /**
     * running means serving has been requested and listening means the socket is bound. Both are
     * read across pool threads.
     */
    private volatile boolean listening, running;
    /**
     * start() always sets this to 0, so the system picks a free port.
     */
    private int port;

    public interface ServerListener {
        void onStopped();
        void onStarted(int port);
        void onError(String error);
        void onClientConnected(Socket socket);
    }

    public SocketServer() {
        initialize(10, null);
    }

    public SocketServer(ServerListener listener) {
        initialize(10, listener);
    }

    private void initialize(int threadCount, ServerListener listener) {
        this.listener = listener;
        running = false;
        listening = false;
        clients = Collections.synchronizedList(new ArrayList<Socket>());
        // At least 10 threads. The accept loop holds one for as long as it runs, and the rest
        // serve client callbacks and the stop task.
        executor = Executors.newFixedThreadPool(threadCount <= 10 ? 10 : threadCount);

        acceptTask = new Runnable() {
            // Tells a failure to open the socket apart from a failure after it was opened.
            private boolean bound = false;
            @Override
            public void run() {
                bound = false;
                try {
                    serverSocket = new ServerSocket(port);
                    serverSocket.setReuseAddress(true);
                    listening = true;
                    // Reports the port that was actually bound, since 0 was asked for.
                    if (listener != null) listener.onStarted(serverSocket.getLocalPort());
                    bound = true;
                    while (running) {
                        try {
                            Socket socket = serverSocket.accept();
                            if (socket != null) {
                                // each client is handled on its own pool thread and closed when the callback returns
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        clients.add(socket);
                                        if (listener != null) listener.onClientConnected(socket);
                                        try {
                                            if (!socket.isClosed()) socket.close();
                                        } catch (Exception e) {
                                            e.getMessage();
                                        }
                                        clients.remove(socket);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // After stop() the stop task has closed the socket, so accept throws
                            // while running is false and nothing is reported.
                            if (running) if (listener != null) listener.onError(e.getMessage());
                        }
                    }
                    // The loop ends only after stop(); its stop task closes the socket and sends the
                    // one onStopped.
                    running = false;
                    listening = false;
                } catch (Exception e) {
                    // If the socket was bound, the outcome depends on whether stop() had already
                    // cleared running.
                    if (bound) {
                        if (running) {
                            running = false;
                            listening = false;
                            if (listener != null) listener.onError(e.getMessage());
                        } else {
                            running = false;
                            listening = false;
                            if (listener != null) listener.onStopped();
                        }
                    } else {
                        // listening was never set here, so clearing running alone lets start() run
                        // again.
                        running = false;
                        if (listener != null) listener.onError(e.getMessage());
                    }
                }
            }
        };

        stopTask = new Runnable() {
            @Override
            public void run() {
                if (clients.size() > 0) {
                    synchronized (clients) {
                        for (Socket socket : clients) {
                            try {
                                if (!socket.isClosed()) socket.close();
                            } catch (Exception e) {
                                e.getMessage();
                            }
                        }
                        clients.clear();
                    }
                }
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    // Setting this to null ensures that a later run of the stop task does not send
                    // onStopped a second time.
                    serverSocket = null;
                    running = false;
                    listening = false;
                    if (listener != null) listener.onStopped();
                }
            }
        };
    }

    public void start() {
        // Both flags must be clear. For example, between stop() and the stop task clearing
        // listening, start() is ignored.
        if (!running && !listening) {
            running = true;
            port = 0;
            executor.execute(acceptTask);
        }
    }

    public void stop() {
        // Does nothing until the accept task has set listening, so a stop() issued right after
        // start() may be ignored.
        if (running && listening) {
            // running is cleared before the stop task runs, so the accept loop takes the coming
            // exception as a shutdown.
            running = false;
            executor.execute(stopTask);
        }
    }
}
