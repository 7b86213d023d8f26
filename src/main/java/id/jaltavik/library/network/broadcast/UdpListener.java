package id.jaltavik.library.network.broadcast;

import android.content.Context;
import android.net.wifi.WifiManager;

import id.jaltavik.library.util.Crypto;
import id.jaltavik.library.network.WifiUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * notify if any network packet available, and convert packet to packet object (DatagramPacket)
 * 
 * pemberitahuan jika terdapat paket jaringan yang tersedia, dan mengubah paket menjadi obyek paket (DatagramPacket)
 * 
 * */
public class UdpListener {
	
	private UdpListenerCallback listener;
	private Runnable receiveTask;
	private Runnable wakeUpTask;
	private volatile boolean running;
	private boolean bound;
	private int port;
	private DatagramSocket socket;
	private DatagramSocket wakeUpSocket;
	private ExecutorService executor;
	private String token;
	private WifiManager.MulticastLock multicastLock;
	
	public UdpListener(Context context, UdpListenerCallback callback) {
		init(context, callback);
	}
	
	private void init(final Context context, UdpListenerCallback callback) {
		this.listener = callback;
		this.running = false;
		this.bound = false;
		// Uses two threads: one for the blocking receive loop and one for the wake-up send in
		// stopListening().
		this.executor = Executors.newFixedThreadPool(2);
		// A multicast lock lets Wi-Fi deliver broadcast packets. It is held for the whole receive
		// loop.
		this.multicastLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createMulticastLock(context.getPackageName());
		
		this.receiveTask = new Runnable() {
			
			private boolean connected = false;
			private InetAddress[] addresses;
			
			@Override
			public void run() {
				addresses = WifiUtils.getAddressPair(context);
				if (addresses != null) {
					connected = false;
					multicastLock.acquire();
					while (running) {
						try {
							// A fresh token is made for each socket, so the receive loop can
							// recognise its own wake-up packet.
							token = Crypto.md5(String.valueOf(System.currentTimeMillis()));
							
							socket = new DatagramSocket(port);
							// With the 20 s timeout, receive() throws periodically. The outer loop
							// then refreshes the addresses and rebinds.
							socket.setSoTimeout(20000);
							
							// onListening fires only once per run, not on every rebind.
							if (!connected) {
								connected = true;
								bound = true;
								if (port == 0) {
									port = socket.getPort();
								}
								if (listener != null) {
									listener.onListening(addresses[0], port);
								}
							}
							
							while (running) {
								// Datagrams longer than 1024 bytes are cut off to fit this buffer.
								byte[] buffer = new byte[1024];
								DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
								socket.receive(datagramPacket);
								
								if (running) {
									InetAddress source = datagramPacket.getAddress();
									if (source != null) {
										boolean sentByThisListener = false;
										try {
											sentByThisListener = (source.equals(addresses[0]) && (new String(datagramPacket.getData()).equals(token)));	// packet sent by this listener itself
										}
										catch (Exception ex) { }
										
										if (!sentByThisListener && listener != null) {
											listener.onPacketReceived(datagramPacket);
										}
									}
								}
							}
						}
						catch (Exception ex) {
							ex.getMessage();
							// A socket that could not be bound (its port is taken) ends the run with
							// onError, rather than trying the bind again at once, over and over.
							if (socket == null) {
								running = false;
								if (listener != null) {
									listener.onError(ex.getMessage());
								}
							}
						}
						
						// If the network is lost, the loop ends and onStopped is called.
						if (running) {
							addresses = WifiUtils.getAddressPair(context);
							if (addresses == null) {
								running = false;
							}
						}
						
						// Both sockets are closed and cleared before the next rebind or exit.
						if (wakeUpSocket != null) {
							try {
								if (wakeUpSocket.isConnected()) {
									wakeUpSocket.disconnect();
								}
								if (!wakeUpSocket.isClosed()) {
									wakeUpSocket.close();
								}
							}
							catch (Exception ex) { ex.getMessage(); }
							wakeUpSocket = null;
						}
						
						if (socket != null) {
							try {
								if (socket.isConnected()) {
									socket.disconnect();
								}
								if (!socket.isClosed()) {
									socket.close();
								}
							}
							catch (Exception ex) { ex.getMessage(); }
							socket = null;
						}
					}
					
					// The lock is released only after the loop has ended.
					try {
						multicastLock.release();
					}
					catch (Exception ex) { ex.getMessage(); }
					
					bound = false;
					running = false;
					if (listener != null) {
						listener.onStopped();
					}
				}
				else {
					running = false;
					if (listener != null) {
						listener.onError("No networks connection");
					}
				}
			}
		};
		
		this.wakeUpTask = new Runnable() {
			
			private InetAddress[] addresses;
			
			@Override
			public void run() {
				addresses = WifiUtils.getAddressPair(context);
				if (addresses != null) {
					try {
						wakeUpSocket = new DatagramSocket();
						wakeUpSocket.setBroadcast(true);
						
						wakeUpSocket.send(new DatagramPacket(token.getBytes(), token.length(), addresses[0], port));
						
					}
					catch (Exception ex) { ex.getMessage(); }
				}
			}
		};
	}
	
	/**
	 * 
	 * request to stop listening: sends the token to this address to release the waiting receive
	 * 
	 * permintaan untuk berhenti mendengarkan: mengirim token ke alamat ini untuk melepaskan penerimaan yang menunggu
	 * 
	 * */
	public void stopListening() {
		// Clears running first, then sends the token to this device's own address. This unblocks
		// the pending receive so the loop can exit.
		if (bound && running) {
			this.running = false;
			executor.execute(wakeUpTask);
		}
	}
	
	/**
	 * to start listening any packets
	 * 
	 * untuk mulai mendengarkan paket apapun
	 * 
	 * @param port 1024 to 65535
	 * 
	 * */
	public void startListening(int port) {
		// Only one run is allowed at a time. bound is reset only when the receive loop finishes.
		if (!running && !bound) {
			// Only ports 1024–65535 are accepted, so 0 and privileged ports are rejected.
			if (port > 1023 && port < 65536) {
				this.running = true;
				this.port = port;
				executor.execute(this.receiveTask);
			}
			else if (listener != null) {
				listener.onError("use port range 1024 - 65535");
			}
		}
	}
	
	/* 
	 * callback
	 */
	
	public interface UdpListenerCallback {
		
		/**
		 * called when a network packet is received
		 * dipanggil ketika paket jaringan diterima
		 * 
		 * */
		public void onPacketReceived(DatagramPacket datagramPacket);
		
		/**
		 * called when the server has successfully created and running
		 * 
		 * dipanggil ketika server telah berhasil dibuat dan berjalan
		 * 
		 * */
		public void onListening(InetAddress address, int port);
		
		/**
		 * called when the server is stopped
		 * 
		 * dipanggil ketika server dihentikan
		 * 
		 * */
		public void onStopped();
		
		/**
		 * called when fails to create / binding the server
		 * 
		 * dipanggil ketika gagal membuat / mengikat server
		 * 
		 * */
		public void onError(String info);
		
	}
	
}
