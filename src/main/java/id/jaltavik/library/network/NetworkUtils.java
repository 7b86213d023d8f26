package id.jaltavik.library.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Holds one process-wide HTTP client, and tells whether any network connection is active.
 */
public class NetworkUtils {
	
	private static HttpClient httpClient;
	
	/**
	 * can be used for Multithreaded HTTP Connections
	 * 
	 * buat menggunakan Multithreaded Connections pada HTTP
	 * 
	 * @return httpClient
	 * */
	public static synchronized HttpClient getHttpClient() {
		
		// The client is built on the first call only. Every later call returns that same instance.
		if (httpClient != null) {
			return httpClient;
		}
		
		// This first client only lends its default params and scheme registry. It is replaced at
		// once, two lines below.
		httpClient = new DefaultHttpClient();
		ClientConnectionManager connectionManager = httpClient.getConnectionManager();
		HttpParams httpParams = httpClient.getParams();
		
		// A ThreadSafeClientConnManager lets several threads share this one client and its pooled
		// connections.
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, connectionManager.getSchemeRegistry()), httpParams);
		
		return httpClient;
	}
	
	/**
	 * to check is any network connection available (ethernet, wifi, 3g)
	 * @note you need to add permission "android.permission.ACCESS_NETWORK_STATE" in manifest
	 * 
	 * untuk memeriksa apakah tersedia koneksi jaringan / tidak (ethernet, wifi, 3g).
	 * @catatan anda harus menambahkan permisi "android.permission.ACCESS_NETWORK_STATE" pada manifest
	 * 
	 * @return true if connected, false otherwise
	 * 
	 * */
	public static boolean isNetworkConnected(Context context) {
		// A null context reports "not connected" instead of throwing.
		if (context == null) {
			return false;
		}
		
		// detect networks
		// mendeteksi jaringan
		ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as not connected. So does having no active
		// network.
		if (connectionManager != null) {
			NetworkInfo activeNetworkInfo = connectionManager.getActiveNetworkInfo();
			if (activeNetworkInfo != null) {
				return activeNetworkInfo.isConnected();
			}
		}
		
		return false;
	}
	
}
