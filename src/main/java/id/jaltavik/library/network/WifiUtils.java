package id.jaltavik.library.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * utilities for wifi connection with example case for wifi ap / hotspot
 * 
 * utilitas untuk koneksi wifi dengan contoh kasus untuk ap / hotspot wifi
 * 
 * */
public class WifiUtils {
	
	/**
	 * Find the broadcast address of the interface of a specified address. [MUST RUN ON BACKGROUND]
	 * 
	 * @param address an address of the interface.
	 * @return InetAddress The broadcast address, null if not found or there is an error.
	 * */
	private static InetAddress findBroadcastAddress(InetAddress address) {
		// A null address, or any exception during the lookup, gives null.
		if (address != null) {
			try {
				NetworkInterface iface = NetworkInterface.getByInetAddress(address);
				
				// On API 9+, the interface that owns the address is searched first. The first
				// entry with a non-null broadcast wins; IPv6 entries have none.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					// API 9+ more accurate way of getting the broadcast address
					// API 9+ cara lebih akurat untuk mendapatkan alamat broadcast
					
					@SuppressWarnings("deprecation")
					List<InterfaceAddress> interfaceAddresses = iface.getInterfaceAddresses();
					for (int i = 0; i < interfaceAddresses.size(); i++) {
						InterfaceAddress interfaceAddress = interfaceAddresses.get(i);
						if (interfaceAddress != null) {
							InetAddress broadcastAddress = interfaceAddress.getBroadcast();
							if (broadcastAddress != null) {
								return broadcastAddress;
							}
						}
					}
				}
				
				// As a fallback, every interface is scanned, and the result comes from the first
				// non-loopback one.
				Enumeration<NetworkInterface> allNetworks = NetworkInterface.getNetworkInterfaces();
				while (allNetworks.hasMoreElements()) {
					NetworkInterface networkInterface = allNetworks.nextElement();
					
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
						// Before API 9, only the first address of each interface is looked at.
						if (!networkInterface.getInetAddresses().nextElement().isLoopbackAddress()) {
							
							byte[] ip = networkInterface.getInetAddresses().nextElement().getAddress();
							// hack: build a broadcast address by setting the host part, the last byte, to 0xFF
							// hack: membuat alamat broadcast dengan mengubah bagian host, byte terakhir, menjadi 0xFF
							if (ip.length <= 1) {
								continue;
							}
							
							ip[ip.length - 1] = (byte) 0xFF;
							
							return InetAddress.getByAddress(ip);
						}
					}
					else if (!networkInterface.isLoopback()) {
						List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
						if (interfaceAddresses != null && interfaceAddresses.size() > 0) {
							// This can be null if the first entry has no broadcast, and that null
							// is returned as is.
							return interfaceAddresses.get(0).getBroadcast();	// assume first is broadcast, di sini anggap pertama merupakan broadcast
						}
					}
				}
			}
			catch (Exception ex) { ex.getMessage(); }
		}
		
		return null;
	}
	
	/**
	 * open network settings for tethering mode (hotspot mode)
	 * 
	 * membuka pengaturan jaringan untuk mode tethering (hotspot mode)
	 * @catatan akan di arahkan menuju wireless settings manual jika tidak ada handler
	 * 
	 * @param from {@link Activity} context
	 * 
	 * */
    public static void openTetherSettings(Activity from) {
        try {
            Intent intent = new Intent();
            // The explicit Settings component may not exist on a device. Then startActivity
            // throws, and the catch below opens the wireless settings.
            intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
            from.startActivity(intent);
            // mungkin memiliki handler beberapa device manufacturers
        }
        catch (Exception ex) {
            // might have a handler only wireless settings
            // fallback to wireless settings
            
            from.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }
	
	/**
	 * check is wifi enable (station or hotspot mode)
	 * 
	 * memeriksa apakah wifi diaktifkan (mode station or hotspot)
	 * 
	 * @param context
	 * @return true if enable, false otherwise
	 * 
	 * */
	public static boolean isWifiEnabled(Context context) {
		if (context == null) {
			return false;
		}
		
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// True only while WifiManager reports station Wi-Fi as enabled.
		return wifiManager.isWifiEnabled();
	}
	
	/**
     * open wifi settings 
     * 
     * membuka pengaturan wifi
     * 
     * @param from activity context
     * 
     * */
	public static void openWifiSettings(Activity from) {
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		from.startActivity(intent);
	}
	
	/**
	 * check is any hotspot address already available 
	 * @note need to call this method as non-UI Thread -- to prevent blocking other Threads (blocking UI Thread)
	 * 
	 * memeriksa apakah alamat hotspot tersedia 
	 * @catatan perlu untuk memanggil metode ini di selain Thread UI -- untuk menghindari memblokir Thread lainnya (dapat memblokir Thread UI)
	 * 
	 * @param context
	 * @return true if a hotspot address is found, false otherwise
	 * 
	 * */
	public static boolean hasHotspotAddress(Context context) {
		// Uses only the hotspot lookup. A station-mode address does not count here.
		return (getHotspotAddress(context) != null);
	}
	
	/**
	 * 
	 * gets hotspot address or wifi connection address for station mode
	 * @note need to call this method as non-UI Thread -- to prevent blocking other Threads (blocking UI Thread)
	 * 
	 * mendapatkan alamat hotspot atau alamat koneksi wifi untuk pengaturan station mode
	 * @catatan perlu untuk memanggil metode ini di selain Thread UI -- untuk menghindari memblokir Thread lainnya  (dapat memblokir Thread UI)
	 * 
	 * @param context
	 * @return InetAddress or null if address not found
	 * 
	 * */
	public static InetAddress getIpAddress(Context context) {
		if (context == null) { return null; }
		
		InetAddress address;
		
		// The hotspot address has priority over any station address.
		address = getHotspotAddress(context);	// get hotspot address first / dapatkan alamat hotspot terlebih dahulu
		if (address != null) {
			return address;
		}
		
		// The station lookup is only tried while Wi-Fi is enabled.
		if (!isWifiEnabled(context)) { return null; }
		
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();	// active connection / koneksi aktif
			// First choice is the active network, but only if it is Wi-Fi and connected.
			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				if (networkInfo.isConnected()) {
					address = getStationAddress(context);
				}
				if (address != null) {
					return address;
				}
			}
			
			// Fallback: the Wi-Fi network's own info, which is used even when another network is
			// the active one.
			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);		// connected connections / koneksi yang terhubungan
			if (networkInfo != null && networkInfo.isConnected()) {
				address = getStationAddress(context);
			}
			if (address != null) {
				return address;
			}
		}
		
		return null;
	}
	
	/**
	 * gets couple address of receive and broadcast
	 * note: call as non-UI Thread
	 * 
	 * mendapatkan alamat pasang menerima dan penyiaran
	 * catatan: memanggil sebagai selain Thread UI
	 * 
	 * @param context
	 * @return InetAddress[] with [0] = receive, [1] = broadcast
	 * 
	 * */
	public static InetAddress[] getAddressPair(Context context) {
		// Stays null unless both the local address and its broadcast address are found.
		InetAddress pair[] = null;
		
		// get the address
		// dapatkan alamat
		InetAddress address = getIpAddress(context);
		
		// get broadcast address / dapatkan alamat broadcast
		InetAddress broadcastAddress = findBroadcastAddress(address);
		
		
		if (address != null && broadcastAddress != null) {
			pair = new InetAddress[2];
			// Index 0 is the local (receive) address and index 1 is the broadcast address. Callers
			// rely on this order.
			pair[0] = address;
			pair[1] = broadcastAddress;
		}
		
		
		return pair;
	}
	
	/**
	 * 
	 * get ip on STATION MODE
	 * 
	 * dapatkan ip pada STATION MODE
	 * 
	 * @param context
	 * @return null if not found
	 * 
	 * */
	private static InetAddress getStationAddress(Context context) {
		if (context == null) {
			return null;
		}
		
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			return null;
		}
		else {
			int wifiState = wifiManager.getWifiState();
			
			// This also returns null while Wi-Fi is shutting down.
			if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING) {
				return null;
			}
		}
		
		InetAddress wlanAddress = null;
		InetAddress ethAddress = null;
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				
				Enumeration<InetAddress> ipAddresses = networkInterface.getInetAddresses();
				while (ipAddresses.hasMoreElements()) {
					InetAddress ipAddress = ipAddresses.nextElement();
					
					if (ipAddress.isLoopbackAddress()) {
						continue;
					}
					
					boolean ipv4Address = InetAddressUtils.isIPv4Address(ipAddress.getHostAddress());
					if (ipv4Address) {
						int i = 0;
						// Checks the names wlan0, wlan1 and wlan2. The match uses contains, so
						// "wlan10" would also match wlan1. Only the first IPv4 hit is kept.
						while (true) {
							if (wlanAddress == null && networkInterface.getDisplayName().contains("wlan" + i)) {
								wlanAddress = ipAddress;
								break;
							}
							i++;
							if (i >= 3) {	// check wlan0, wlan1, 2 / pemeriksaan wlan0, wlan1, 2
								break;
							}
						}
						i = 0;
						while (true) {
							if (ethAddress == null && networkInterface.getDisplayName().contains("eth" + i)) {
								ethAddress = ipAddress;
								break;
							}
							i++;
							if (i >= 3) {	// check eth0, eth1, 2 / pemeriksaan eth0, eth1, 2
								break;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any error throws away a partial result, so the method returns null.
			wlanAddress = null;
			ethAddress = null;
		}
		
		// A wlan address takes priority over an eth address.
		return (wlanAddress != null) ? wlanAddress : ethAddress;
	}
	
	/**
	 * 
	 * get ip on HOTSPOT MODE
	 * 
	 * dapatkan ip pada HOTSPOT MODE
	 * 
	 * @param context
	 * @return null if not found
	 * 
	 * */
	private static InetAddress getHotspotAddress(Context context) {
		if (context == null) {
			return null;
		}
		
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The hotspot is only looked for while station Wi-Fi reports disabled and is not enabling.
		if (wifiManager.isWifiEnabled()) {
			return null;
		}
		else {
			int wifiState = wifiManager.getWifiState();
			
			if (wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED) {
				return null;
			}
		}
		
		InetAddress hotspotAddress = null;
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				
				Enumeration<InetAddress> ipAddresses = networkInterface.getInetAddresses();
				while (ipAddresses.hasMoreElements()) {
					InetAddress ipAddress = ipAddresses.nextElement();
					
					if (ipAddress.isLoopbackAddress()) {
						continue;
					}
					
					boolean ipv4Address = InetAddressUtils.isIPv4Address(ipAddress.getHostAddress());
					if (ipv4Address) {
						int i = 0;
						// Checks the names ap0, ap1 and ap2, keeping the first IPv4 address found.
						while (true) {
							if (hotspotAddress == null && networkInterface.getDisplayName().contains("ap" + i)) {
								hotspotAddress = ipAddress;
								break;
							}
							i++;
							if (i >= 3) {	// check ap0, ap1, 2 / pemeriksaan ap0, ap1, 2
								break;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			hotspotAddress = null;
		}
		
		return hotspotAddress;
	}
	
}
