/*
 * Sends text as UDP broadcast datagrams on the Wi-Fi network. sendMessage checks the port and
 * message, gets the address pair from WifiUtils, and passes a packet aimed at the broadcast
 * address to sendPacket, which sends it on a pool thread. Results reach the optional
 * BroadcastCallback through onSent or onError. After close, sendMessage does nothing.
 */
package id.jaltavik.library.network.broadcast;

import android.content.Context;

import id.jaltavik.library.util.Validator;
import id.jaltavik.library.network.WifiUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * client for udp broadcaster
 * 
 * client for udp broadcaster
 * 
 * */
public class UdpBroadcaster {
	
	private Context context;
	private BroadcastCallback listener;
	private ExecutorService executor;
	/**
	 * Once set by close it is never cleared, so an instance cannot be reused.
	 */
	private boolean closed;
	private DatagramSocket socket;
	
	public UdpBroadcaster(Context context) {
		init(context, 2, null);
	}
	
	private void init(Context context, int threadCount, BroadcastCallback callback) {
		this.setListener(callback);
		this.context = context;
		this.closed = false;
		// The pool never has fewer than 2 threads: a count of 1 or 2 gives 2, and 5 gives 5.
		this.executor = Executors.newFixedThreadPool((threadCount <= 2) ? 2 : threadCount);
	}
	
	public void close() {
		if (!closed) {
			closed = true;
			if (socket != null) {
				try {
					if (!socket.isClosed()) {
						socket.close();
					}
					if (socket.isConnected()) {
						socket.disconnect();
					}
				}
				catch (Exception ex) { ex.getMessage(); }
				socket = null;
			}
			if (executor != null) {
				try {
					if (!executor.isShutdown()) {
						executor.shutdownNow();
					}
				}
				catch (Exception ex) { ex.getMessage(); }
				executor = null;
			}
			if (context != null) {
				context = null;
			}
		}
	}
	
	public void setListener(BroadcastCallback callback) {
		this.listener = callback;
	}
	
	public void sendMessage(String message, int port) {
		if (!closed) {
			// Only ports 1024 to 65535 pass; for example, 80 or 70000 leads to onError.
			if (port > 1023 && port < 65536) {
				if (!Validator.isEmpty(message)) {
					// This is null unless both the own address and its broadcast address are
					// found; index 1 is the broadcast address.
					InetAddress[] addresses = WifiUtils.getAddressPair(context);	// main UI THREAD may cause slowly performance when the start of creating / fetching process
					if (addresses != null) {
						byte[] data = message.getBytes();
						sendPacket(new DatagramPacket(data, data.length, addresses[1], port));
					}
					else if (listener != null) {
						listener.onError("no connection");
					}
				}
				else if (listener != null) {
					listener.onError("message empty");
				}
			}
			else if (listener != null) {
				listener.onError("use port range 1024 - 65535");
			}
		}
	}
	
	public void sendPacket(final DatagramPacket datagramPacket) {
		if (datagramPacket != null) {
			executor.execute(new Runnable() {

				@Override
				public void run() {
					DatagramSocket socket = null;
					try {
						// Each packet gets a new socket of its own, so sends on the pool's two
						// threads never share one.
						socket = new DatagramSocket();
						socket.setBroadcast(true);
						socket.send(datagramPacket);
						if (listener != null) {
							// This runs on a pool thread, and the socket is closed right after it
							// returns, so the callback must not keep the socket.
							listener.onSent(socket);
						}
						try {
							if (!socket.isClosed()) {
								socket.close();
							}
						}
						catch (Exception ex) { ex.getMessage(); }
					}
					catch (Exception ex) {
						if (socket != null) {
							socket.close();
						}
						if (listener != null) {
							// The exception message passed here may be null.
							listener.onError(ex.getMessage());
						}
					}
				}
				
			});
		}
		else if (listener != null) {
			listener.onError("datagram_packet empty");
		}
	}
	
	/* 
	 * callback
	 */
	
	public interface BroadcastCallback {
		
		public void onSent(DatagramSocket socket);
		
		public void onError(String info);
		
	}
	
}
