/*
 * Signs a user in with Facebook and reports the outcome to a DialogListener. login() checks the
 * constructor inputs, then either hands off to the installed Facebook app through
 * startActivityForResult, when that app's signing certificate matches, or shows a WebView dialog
 * with the mobile OAuth page. Both paths end in fetchProfile, which reads the Graph API /me
 * endpoint on a background thread and posts the result back to the UI thread. The app path works
 * only if the host activity forwards its results to onActivityResult. Every listener call is
 * skipped when the listener is null.
 */
package id.jaltavik.library.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import id.renmenex.gaple.R;
import id.jaltavik.library.dialog.DialogListener;
import id.jaltavik.library.dialog.DialogSizes;
import id.jaltavik.library.dialog.UserInfo;
import id.jaltavik.library.network.NetworkUtils;
import id.jaltavik.library.view.CircleProgressBarView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * The lint suppressions cover enabling JavaScript in the login WebView and reading package
 * signatures in isOfficialFacebookApp.
 */
@SuppressLint(value = {"SetJavaScriptEnabled", "PackageManagerGetSignatures"})
public class FacebookLogin {
	private String appId;
	private String[] permissions;
	private DialogListener listener;
	private Activity activity;

	// Stores the arguments without checking them; a null activity, app id or permission array is
	// only reported once login() runs.
	public FacebookLogin(Activity activity, String appId, String[] permissions,
			DialogListener listener) {
		this.activity = activity;
		this.appId = appId;
		this.permissions = permissions;
		this.listener = listener;
	}

	private UserInfo parseUser(JSONObject json) {
		UserInfo info = null;
		try {
			if (!json.isNull("id")) {
				String userID = json.getString("id");
				String userImage = json.isNull("picture") ? "https://graph.facebook.com/"
						+ userID
						+ "/picture"
						: json.getString("picture");
				String userName = json.isNull("name") ? "" : json
						.getString("name");
				String userEmail = json.isNull("email") ? "" : json
						.getString("email");
				String userPhone = json.isNull("phone") ? "" : json
						.getString("phone");
				info = new UserInfo(1, userID, userImage, userName, userEmail,
						userPhone);
			}

		} catch (Exception e) {
		}
		return info;
	}

	// Joins the entries in the bundle's key order with "&", URL-encoding each key and value with
	// the platform default charset. A null bundle gives an empty string. For example, format=json
	// and access_token="a b" give "format=json&access_token=a+b", in whatever order keySet
	// returns.
	private String encodeParams(Bundle parameters) {
		String result = "";
		if (parameters == null) {
			return result;
		}
		StringBuilder temp = new StringBuilder();
		boolean firstParam = true;
		for (String key : parameters.keySet()) {
			if (firstParam) {
				firstParam = false;
			} else {
				temp.append("&");
			}
			temp.append(URLEncoder.encode(key) + "="
					+ URLEncoder.encode(parameters.getString(key)));
		}
		result = temp.toString();
		return result;
	}

	// Only entries with no byte array become text parts. Each part is a Content-Disposition
	// header, a blank line, the value, then a CRLF and a delimiter line. No opening delimiter is
	// produced, so executeRequest writes that itself before this text.
	private String buildMultipartBody(Bundle parameters, String boundary) {
		String result = "";
		if (parameters == null) {
			return result;
		}
		StringBuilder temp = new StringBuilder();
		for (String param : parameters.keySet()) {
			byte[] paramBytes = parameters.getByteArray(param);
			if (paramBytes == null) {
				temp.append("Content-Disposition: form-data; name=\"" + param
						+ "\"\r\n\r\n" + parameters.getString(param));
				temp.append("\r\n--" + boundary + "\r\n");
			}
		}
		result = temp.toString();
		return result;
	}

	// Lines are appended without separators, so any line breaks in the body are dropped from the
	// result. The stream is closed once the last line is read.
	private String readStream(InputStream inputStream) throws IOException {
		StringBuilder temp = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream), 1000);
		for (String line = reader.readLine(); line != null; line = reader
				.readLine()) {
			temp.append(line);
		}
		inputStream.close();
		return temp.toString();
	}

	// A GET puts the encoded parameters in the query string. Any other method is sent as a
	// multipart POST with an extra "method" field. A failed read falls back to the error stream,
	// so an HTTP error status comes back as response text rather than as an exception. This class
	// only calls it with GET.
	private String executeRequest(String url, String method, Bundle parameters)
			throws IOException {
		// The boundary delimits the parts, so it must not occur inside any text value or byte
		// payload.
		String boundary = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
		String endLine = "\r\n";
		String response = "";
		if (method.equals("GET")) {
			// With a null bundle the URL simply ends in "?", because encodeParams returns an empty
			// string.
			url = url + "?" + encodeParams(parameters);
		}
		URL urlConn = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) urlConn.openConnection();
		// The User-Agent header is copied from the JVM's http.agent system property.
		String agent = System.getProperties().getProperty("http.agent");
		conn.setRequestProperty("User-Agent", agent);
		if (!method.equals("GET")) {
			// Byte-array entries are collected first so they can be written as file parts after
			// the text parts, which buildMultipartBody produces without them.
			Bundle dataparams = new Bundle();
			for (String param : parameters.keySet()) {
				if (parameters.getByteArray(param) != null) {
					dataparams.putByteArray(param, parameters.getByteArray(param));
				}
			}
			// These puts change the caller's bundle in place, so the caller sees the added
			// "method" and the decoded token afterwards.
			if (!parameters.containsKey("method")) {
				parameters.putString("method", method);
			}
			// The token is URL-decoded because multipart fields carry raw text, not form-encoded
			// values.
			if (parameters.containsKey("access_token")) {
				String decoded_token = URLDecoder.decode(parameters
						.getString("access_token"));
				parameters.putString("access_token", decoded_token);
			}
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.connect();
			// The body is written in this order: the opening delimiter, the text parts, another
			// CRLF and delimiter, then one part per byte array, named by its key as filename and
			// given a generic content type.
			BufferedOutputStream output = new BufferedOutputStream(conn.getOutputStream());
			output.write(("--" + boundary + endLine).getBytes());
			output.write(buildMultipartBody(parameters, boundary).getBytes());
			output.write((endLine + "--" + boundary + endLine).getBytes());
			if (!dataparams.isEmpty()) {
				for (String key : dataparams.keySet()) {
					output.write(("Content-Disposition: form-data; filename=\"" + key + "\"" + endLine).getBytes());
					output.write(("Content-Type: content/unknown" + endLine + endLine).getBytes());
					output.write(dataparams.getByteArray(key));
					output.write((endLine+"--"+boundary+endLine).getBytes());
				}
			}
			// The stream is flushed so the whole body reaches the server before the response is
			// read below.
			output.flush();
		}
		try {
			response = readStream(conn.getInputStream());
		} catch (Exception e) {
			// With no error body (the connection itself failed) the real exception is passed on.
			if (conn.getErrorStream() == null) throw e;
			response = readStream(conn.getErrorStream());
		}
		return response;
	}

	// The result counts as valid only when both the expires_in and access_token extras are present
	// and non-empty. A null intent or a missing extra is reported as "Invalid response" with code
	// 0.
	private void handleLoginResult(Intent intent) {
		if (intent != null) {
			String expiresInMsec = intent.getStringExtra("expires_in");
			String accessToken = intent.getStringExtra("access_token");
			if ((expiresInMsec != null) && ((accessToken != null)) && (expiresInMsec.length() > 0) && (accessToken.length() > 0)) {
				fetchProfile(accessToken);
				return;
			}
		}
		if (listener != null) {
			listener.onSignInError(0, "Invalid response");
		}

	}

	// Checks connectivity first, then shows a progress dialog with its WebView hidden and fetches
	// the profile on a new thread. Every outcome is posted to the UI thread and delivered only
	// while the dialog is still showing, so closing the dialog suppresses the sign-in callbacks.
	// On success the dialog stays open and is handed to onSignedIn along with its title and
	// loading views. Errors use code 0 for fixed messages and code 1 for exception or server text.
	private void fetchProfile(final String accessToken) {
		if (!NetworkUtils.isNetworkConnected(activity)) {
			if (listener != null) {
				listener.onSignInError(0, "No internet connection");
			}
			return;
		}
		final Dialog dialog = new Dialog(activity, R.style.ActivityDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = activity.getLayoutInflater();
		final View view = inflater.inflate(R.layout.popup_login, null);
		view.findViewById(R.id.layout_header).setBackgroundColor(
				0xFF3B5998);
		CircleProgressBarView progressBar = (CircleProgressBarView) view
				.findViewById(R.id.progress_bar);
		progressBar.setCircleBackgroundEnabled(false);
		progressBar.setColorSchemeColors(0xFF3B5998);
		final TextView textLoading = (TextView) view
				.findViewById(R.id.text_loading);
		final TextView textTitle = (TextView) view
				.findViewById(R.id.text_title);
		textTitle.setText("Facebook / Sign In");
		textTitle.setTextColor(0xFFFFFFFF);
		final WebView webView = (WebView) view
				.findViewById(R.id.web_view);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (listener != null) {
					listener.onDismiss();
				}
			}
		});
		ImageView buttonClose = (ImageView) view
				.findViewById(R.id.button_close);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onDismiss();
				}
			}
		});
		Drawable iconClose = DrawableCompat.wrap(buttonClose.getDrawable());
		DrawableCompat.setTint(iconClose, 0xFFFFFFFF);
		textLoading.setText("Please wait...");
		textLoading.setTextColor(0xFF3B5998);
		Display display = activity.getWindow().getWindowManager()
				.getDefaultDisplay();
		// Density converts the dp sizes from DialogSizes into pixels.
		float scale = activity.getResources().getDisplayMetrics().density;
		webView.setVisibility(View.GONE);
		float[] dimensions;
		// Portrait (width less than height) uses the small size; landscape or a square display
		// uses the large one.
		if (display.getWidth() < display.getHeight()) {
			dimensions = DialogSizes.smallWide;
		} else {
			dimensions = DialogSizes.largeWide;
		}
		// Adding 0.5 before the int cast rounds to the nearest pixel: 301 dp at density 1.5 gives
		// 451.5 + 0.5 = 452.
		dialog.addContentView(view, new FrameLayout.LayoutParams((int) (dimensions[0] * scale + 0.5f), (int) (dimensions[1] * scale + 0.5f)));
		dialog.show();
		new Thread(new Runnable() {
			public void run() {
				// The token and format=json travel as query parameters, because the request is a
				// GET.
				Bundle parameters = new Bundle();
				parameters.putString("format", "json");
				parameters.putString("access_token", accessToken);
				try {
					final String response = executeRequest(
							"https://graph.facebook.com/me", "GET", parameters);
					try {
						final JSONObject json = new JSONObject(response);
						// A JSON body with an "error" key, which is how an error-stream response
						// arrives here, is reported as "Invalid response".
						if (!json.isNull("error")) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (dialog.isShowing()) {
										dialog.dismiss();
										if (listener != null) {
											listener.onSignInError(0,
													"Invalid response");
										}
									}
								}
							});
						} else {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (dialog.isShowing()) {
										if (listener != null) {
											listener.onSignedIn(parseUser(json),
													dialog, textTitle,
													textLoading);
										}
									}
								}
							});
						}
					} catch (final Exception e) {
						// A body that is not valid JSON ends up here, and the parser's message is
						// passed on with code 1.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (dialog.isShowing()) {
									dialog.dismiss();
									if (listener != null) {
										listener.onSignInError(1, e.getMessage());
									}
								}
							}
						});
					}
				} catch (final Exception e) {
					// Connectivity is checked again so a dropped connection reads as "No internet
					// connection" rather than a raw I/O message.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (dialog.isShowing()) {
								dialog.dismiss();
								if (!NetworkUtils.isNetworkConnected(activity)) {
									if (listener != null) {
										listener.onSignInError(0,
												"No internet connection");
									}
								} else {
									if (listener != null) {
										listener.onSignInError(1, e.getMessage());
									}
								}
							}
						}
					});
				}
			}

		}).start();
	}

	// Splits on "&" and then on "=", keeping only the first two pieces of each pair and
	// URL-decoding both. For example, "a=1&b=x%20y" gives a="1" and b="x y". A pair without "="
	// throws ArrayIndexOutOfBoundsException, which parseRedirectUrl catches. A null input gives an
	// empty bundle.
	private Bundle parseUrlParams(String urlParams) {
		Bundle parameters = new Bundle();
		if (urlParams != null) {
			String[] keyValuePairs = urlParams.split("&");
			for (String keyValuePair : keyValuePairs) {
				String[] keyValue = keyValuePair.split("=");
				parameters.putString(URLDecoder.decode(keyValue[0]), URLDecoder.decode(keyValue[1]));
			}
		}
		return parameters;
	}

	private void showWebLoginDialog() {
		final Dialog dialog = new Dialog(activity, R.style.ActivityDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = activity.getLayoutInflater();
		final View view = inflater.inflate(R.layout.popup_login, null);
		view.findViewById(R.id.layout_header).setBackgroundColor(
				0xFF3B5998);
		final View viewLoading = view
				.findViewById(R.id.layout_loading);
		CircleProgressBarView progressBar = (CircleProgressBarView) view
				.findViewById(R.id.progress_bar);
		progressBar.setCircleBackgroundEnabled(false);
		progressBar.setColorSchemeColors(0xFF3B5998);
		final TextView textLoading = (TextView) view
				.findViewById(R.id.text_loading);
		final TextView textTitle = (TextView) view
				.findViewById(R.id.text_title);
		textTitle.setText("Facebook"); 
		textTitle.setTextColor(0xFFFFFFFF);
		final WebView webView = (WebView) view.findViewById(R.id.web_view);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (listener != null) {
					listener.onDismiss();
				}
			}
		});
		ImageView buttonClose = (ImageView) view
				.findViewById(R.id.button_close);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onDismiss();
				}
			}
		});
		Drawable iconClose = DrawableCompat.wrap(buttonClose.getDrawable());
		DrawableCompat.setTint(iconClose, 0xFFFFFFFF);
		// The tinted wrapper is unwrapped and set back on the button so the white tint shows.
		buttonClose.setImageDrawable(DrawableCompat.unwrap(iconClose));
		textLoading.setText("Loading...");
		textLoading.setTextColor(0xFF3B5998);

		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		float scale = activity.getResources().getDisplayMetrics().density;

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		webView.getSettings().setJavaScriptEnabled(true);
		// Stops the WebView from offering to store the password typed into the login form.
		webView.getSettings().setSavePassword(false);

		Bundle parameters = new Bundle();
		// When reached from login() the array is never empty, so scope is always sent.
		if (permissions.length > 0) {
			parameters.putString("scope", TextUtils.join(",", permissions));
		}

		// The deprecated CookieSyncManager has to exist before the WebView uses cookies.
		CookieSyncManager.createInstance(activity);
		parameters.putString("display", "touch");
		parameters.putString("redirect_uri", "fbconnect://success");
		parameters.putString("type", "user_agent");
		parameters.putString("client_id", appId);
		String url = "https://m.facebook.com/dialog/oauth?"
				+ encodeParams(parameters);

		webView.setWebViewClient(new WebViewClient() { 
			public void onPageStarted(WebView webView, String url,
					Bitmap favicon) {
				// Hides the soft keyboard at every page start so it does not stay up over the
				// loading overlay.
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
				// Page events that arrive after the dialog is dismissed are ignored.
				if (dialog.isShowing()) {
					super.onPageStarted(webView, url, favicon);
					viewLoading.setVisibility(View.VISIBLE);
				}
			}

			public void onPageFinished(WebView webView, String url) {
				if (dialog.isShowing()) {
					super.onPageFinished(webView, url);
					String title = webView.getTitle();
					if (title != null) {
						if (title.length() > 0)
							textTitle.setText(title);
					}
					viewLoading.setVisibility(View.GONE); 
				}
			}

			// Any load error closes the dialog. Connectivity then decides between "No internet
			// connection" with code 0 and the WebView's description with code 1.
			public void onReceivedError(WebView webView, int errorCode,
					String description, String failingUrl) { 
				if (dialog.isShowing()) {
					dialog.dismiss();
					if (!NetworkUtils.isNetworkConnected(activity)) {
						if (listener != null) {
							listener.onSignInError(0, "No internet connection");
						}
					} else {
						if (listener != null) {
							listener.onSignInError(1, description);
						}
					}
				}
			}

			// Returning true keeps the WebView from loading the URL. The success redirect is
			// parsed for the token, the cancel redirect reports onDismiss, and URLs containing
			// "touch" load inside the dialog. Any other URL is opened through ACTION_VIEW in an
			// outside app. Once the dialog is gone every URL is blocked.
			public boolean shouldOverrideUrlLoading(WebView webView, String url) { 
				if (dialog.isShowing()) {
					if (url.startsWith("fbconnect://success")) {
						Bundle parameters = parseRedirectUrl(url);
						String errorCode = parameters.getString("error");
						if (dialog.isShowing()) {
							// The login dialog is dismissed before fetchProfile, which opens its
							// own progress dialog.
							dialog.dismiss();
							if (errorCode == null) {
								String expiresInMsec = parameters
										.getString("expires_in");
								String accessToken = parameters
										.getString("access_token");
								if ((expiresInMsec != null)
										&& ((accessToken != null))
										&& (expiresInMsec.length() > 0)
										&& (accessToken.length() > 0)) {
									fetchProfile(accessToken);
								} else {
									if (listener != null) {
										listener.onSignInError(0, "Invalid response");
									}
								}
							} else {
								// Both spellings of a denial map to "Access denied" with code 0.
								// Any other error code is passed through as-is with code 1.
								if (errorCode.equals("access_denied")
										|| errorCode
												.equals("OAuthAccessDeniedException")) {
									if (listener != null) {
										listener.onSignInError(0, "Access denied");
									}
								} else {
									if (listener != null) {
										listener.onSignInError(1, errorCode);
									}
								}
							}
						}
						return true;
					} else if (url.startsWith("fbconnect://cancel")) {
						if (dialog.isShowing()) {
							dialog.dismiss();
							if (listener != null) {
								listener.onDismiss();
							}
						} else {
							return false;
						}
						return true;
					} else if (url.contains("touch")) {
						return false;
					} else {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(url)));
						return true;
					}
				}
				return true;
			}

		});

		webView.loadUrl(url);

		// Uses the tall sizes here, where fetchProfile uses the wide ones, because this dialog
		// shows a full web page.
		float[] dimensions;
		if (display.getWidth() < display.getHeight()) {
			dimensions = DialogSizes.smallTall;
		} else {
			dimensions = DialogSizes.largeTall;
		}
		dialog.addContentView(view, new FrameLayout.LayoutParams(
				(int) (dimensions[0] * scale + 0.5f),
				(int) (dimensions[1] * scale + 0.5f)));
		dialog.show();

	}

	// True when the resolved app is signed with Facebook's own certificate.
	private boolean isOfficialFacebookApp(Intent intent) {
		// resolveActivity returns null when the ProxyAuth activity is not installed, which returns
		// false and sends login() to the web dialog.
		ResolveInfo resolveInfo = activity.getPackageManager()
				.resolveActivity(intent, 0);
		if (resolveInfo != null) {
			PackageInfo packageInfo;
			try {
				packageInfo = activity.getPackageManager().getPackageInfo(
						resolveInfo.activityInfo.packageName,
						PackageManager.GET_SIGNATURES);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
			// One matching certificate is enough; a package with no match returns false.
			for (Signature signature : packageInfo.signatures) {
				if (signature
						.toCharsString()
						.equals("30820268308201d102044a9c4610300d06092a864886f70d0101040500307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e3020170d3039303833313231353231365a180f32303530303932353231353231365a307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e30819f300d06092a864886f70d010101050003818d0030818902818100c207d51df8eb8c97d93ba0c8c1002c928fab00dc1b42fca5e66e99cc3023ed2d214d822bc59e8e35ddcf5f44c7ae8ade50d7e0c434f500e6c131f4a2834f987fc46406115de2018ebbb0d5a3c261bd97581ccfef76afc7135a6d59e8855ecd7eacc8f8737e794c60a761c536b72b11fac8e603f5da1a2d54aa103b8a13c0dbc10203010001300d06092a864886f70d0101040500038181005ee9be8bcbb250648d3b741290a82a1c9dc2e76a0af2f2228f1d9f9c4007529c446a70175c5a900d5141812866db46be6559e2141616483998211f4a673149fb2232a10d247663b26a9031e15f84bc1c74d141ff98a02d76f85b2c8ab2571b6469b232d8e768a7f7ca04f7abe4a775615916c07940656b58717457b42bd928a2")) {
					return true;
				}
			}
		}
		return false;
	}

	private Bundle parseRedirectUrl(String url) {
		url = url.replace("fbconnect", "http");
		Bundle bundle = null;
		try {
			URL parsedUrl = new URL(url);
			bundle = parseUrlParams(parsedUrl.getQuery());
			bundle.putAll(parseUrlParams(parsedUrl.getRef()));
		} catch (Exception e) {
			bundle = new Bundle();
		}
		return bundle;
	}

	// Checks in order: activity, app id null or empty, permissions null or empty, then
	// connectivity. Each failure is reported with code 0, or printed to stderr when there is no
	// listener; the connectivity failure is not printed. The explicit intent targets the Facebook
	// app's ProxyAuth activity.
	public void login() {
		if (activity == null) {
			if (listener != null) {
				listener.onSignInError(0, "Activity null");
			} else {
				System.err.println("Activity null");
			}
			return;
		}
		if (appId == null) {
			if (listener != null) {
				listener.onSignInError(0, "AppID null");
			} else {
				System.err.println("AppID null");
			}
			return;
		}
		if (appId.length() == 0) {
			if (listener != null) {
				listener.onSignInError(0, "AppID invalid");
			} else {
				System.err.println("AppID invalid");
			}
			return;
		}
		if (permissions == null) {
			if (listener != null) {
				listener.onSignInError(0, "Permissions null");
			} else {
				System.err.println("Permissions null");
			}
			return;
		}
		if (permissions.length == 0) {
			if (listener != null) {
				listener.onSignInError(0, "Permissions empty");
			} else {
				System.err.println("Permissions empty");
			}
			return;
		}
		if (!NetworkUtils.isNetworkConnected(activity)) {
			if (listener != null) {
				listener.onSignInError(0, "No internet connection");
			}
			return;
		}
		Intent intent = new Intent();
		intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		if (!isOfficialFacebookApp(intent)) {
			showWebLoginDialog();
		} else {
			if (permissions.length > 0) {
				intent.putExtra("client_id", appId);
				String permission = TextUtils.join(",", permissions);
				intent.putExtra("scope", permission);
				try {
					// Request code 1 must match the check in onActivityResult; changing one means
					// changing the other.
					activity.startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					showWebLoginDialog();
				}
			} else {
				if (listener != null) {
					listener.onSignInError(0, "Invalid permissions");
				}
			}
		}					
	}

	// Must be called from the host activity's own onActivityResult. Other request codes are
	// ignored, and any result other than RESULT_OK, such as the user backing out, is reported as
	// onDismiss rather than as an error.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				handleLoginResult(data);
			} else {
				if (listener != null) {
					listener.onDismiss();
				}
			}
		}
	}
}
