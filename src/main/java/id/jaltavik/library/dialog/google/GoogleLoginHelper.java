/*
 * Runs a Google sign-in for an activity and turns the signed-in account into a UserInfo for a
 * DialogListener. startSignIn checks the activity and network, then launches the sign-in screen
 * with request code 2. The host activity must pass its results to onActivityResult, which hands a
 * successful result to handleSignInResult. That method shows a loading dialog and builds the user
 * data on a background thread, looking up a photo URL from a JSON feed when the account has none.
 * It then returns to the UI thread to hand the data, the dialog and its text views to the listener
 * and disconnect the client. Failures reach onSignInError with code 0 or 1, and closing the dialog
 * or leaving the sign-in screen reaches onDismiss.
 */
package id.jaltavik.library.dialog.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import id.renmenex.gaple.R;
import id.jaltavik.library.dialog.DialogListener;
import id.jaltavik.library.dialog.DialogSizes;
import id.jaltavik.library.dialog.UserInfo;
import id.jaltavik.library.network.NetworkUtils;
import id.jaltavik.library.view.CircleProgressBarView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Helper to Login using Google
 */

public class GoogleLoginHelper {

    /**
     * Used to launch the sign-in screen, inflate and size the dialog, and post results back to the
     * UI thread; startSignIn reports an error if it is null.
     */
    private Activity activity;
    /**
     * May be null; every callback site checks it before use.
     */
    private DialogListener listener;
    /**
     * Built in the constructor and not connected there; it is only passed to getSignInIntent and
     * disconnected once a sign-in has been delivered.
     */
    private GoogleApiClient client;

    /**
     * Requests the email scope on top of the default sign-in, so the account's getEmail can be
     * filled.
     */
    public GoogleLoginHelper(Activity activity, DialogListener listener) {
        this.activity = activity;
        this.client = new GoogleApiClient.Builder(activity).addApi(Auth.GOOGLE_SIGN_IN_API,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()).build();
        this.listener = listener;
    }

    /**
     * Returns null for a null account. A missing photo becomes "" and the token is always "", so
     * callers test for an empty photo URL rather than null.
     */
    private UserInfo toUserInfo(GoogleSignInAccount acc) {
        UserInfo info = null;
        if (acc != null) {
            String url = "";
            if (acc.getPhotoUrl() != null) {
                url = acc.getPhotoUrl().toString();
            }
            info = new UserInfo(2, acc.getId(), url, acc.getDisplayName(), acc.getEmail(), "");
        }
        return info;
    }

    /**
     * Called only from onActivityResult for request code 2 with RESULT_OK; the Intent is parsed by
     * the Google sign-in API, and a failed result skips the dialog.
     */
    private void handleSignInResult(Intent intent) {
        final GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
        if (result.isSuccess()) {
            final GoogleSignInAccount acc = result.getSignInAccount();
            final Dialog dialog = new Dialog(activity, R.style.ActivityDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            final View root = activity.getLayoutInflater().inflate(R.layout.popup_login, null);

            // One ARGB color shared by the header background, the spinner and the loading text.
            int color = 0xFFD34836;

            root.findViewById(R.id.layout_header).setBackgroundColor(color);

            CircleProgressBarView loading = (CircleProgressBarView) root.findViewById(R.id.progress_bar);
            loading.setCircleBackgroundEnabled(false);
            loading.setColorSchemeColors(color);

            final TextView loadingText = (TextView) root.findViewById(R.id.text_loading);
            final TextView titleText = (TextView) root.findViewById(R.id.text_title);
            // The title and loading TextViews are later passed to onSignedIn, so the listener can
            // reuse them to show its own progress.
            titleText.setText("Google / Sign In");
            titleText.setTextColor(0xFFFFFFFF);

            WebView webView = (WebView) root.findViewById(R.id.web_view);

            // Cancelling the dialog and tapping the close button both dismiss it and report
            // onDismiss. Once dismissed, the background work still runs, but its result is dropped
            // by the isShowing check.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialog.dismiss();
                    if (listener != null) listener.onDismiss();
                }
            });

            ImageView button = (ImageView) root.findViewById(R.id.button_close);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) listener.onDismiss();
                }
            });

            // The icon is wrapped so it can be tinted white, then unwrapped before it is set back
            // on the button.
            Drawable img = DrawableCompat.wrap(button.getDrawable());
            DrawableCompat.setTint(img, 0xFFFFFFFF);
            button.setImageDrawable(DrawableCompat.unwrap(img));

            loadingText.setText("Please wait...");
            loadingText.setTextColor(color);

            Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

            // The layout's web view is not used for this sign-in, so only the header, spinner and
            // loading text are visible.
            webView.setVisibility(View.GONE);

            float[] size;
            int width;
            int height;
            float density = metrics.density;
            // A display narrower than it is tall takes the small size; otherwise the large one is
            // used.
            if (display.getWidth() < display.getHeight()) {
                size = DialogSizes.smallWide;
            } else {
                size = DialogSizes.largeWide;
            }
            // Converts the dp size to pixels, rounding to nearest by adding 0.5 before truncating.
            // For example, 300 dp at density 1.5 gives 450.5, which becomes 450.
            width = (int) ((size[0] * density) + 0.5f);
            height = (int) ((size[1] * density) + 0.5f);
            dialog.addContentView(root, new FrameLayout.LayoutParams(width, height));
            dialog.show();
            // The photo lookup does network I/O, so it runs off the main thread; every listener
            // call is posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final UserInfo info = toUserInfo(acc);
                    // A null result here means the sign-in result carried no account.
                    if (info == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.onSignInError(0, "Can't load user data");
                                }
                            }
                        });
                    } else {
                        String userPhotoUrl = info.getPhotoUrl();
                        // Only accounts without a photo URL trigger the feed lookup; otherwise the
                        // account's own URL is kept.
                        if (userPhotoUrl.equals("")) {
                            HttpURLConnection urlConnection = null;
                            try {
                                URL url = new URL("http://picasaweb.google.com/data/feed/api/user/" + info.getId() + "?alt=json");
                                urlConnection = (HttpURLConnection) url.openConnection();
                                InputStream in = urlConnection.getInputStream();
                                StringBuilder sb = new StringBuilder();
                                String line;
                                // Lines are concatenated without separators; that is fine for
                                // JSON, since line breaks are not part of its values.
                                BufferedReader br = new BufferedReader(new InputStreamReader(in), 1000);
                                line = br.readLine();
                                while (line != null) {
                                    sb.append(line);
                                    line = br.readLine();
                                }
                                in.close();
                                // The photo URL is read from
                                // feed.entry.media$group.media$content.url; any missing key throws
                                // and falls into the catch below.
                                JSONObject json = new JSONObject(sb.toString());
                                JSONObject feed = json.getJSONObject("feed");
                                JSONObject entry = feed.getJSONObject("entry");
                                JSONObject mediaGroup = entry.getJSONObject("media$group");
                                JSONObject mediaContent = mediaGroup.getJSONObject("media$content");
                                userPhotoUrl = mediaContent.getString("url");
                                System.out.println("GOOGLE PICASA = " + userPhotoUrl);
                            } catch (Exception e) {
                                userPhotoUrl = "";
                                System.out.println("GOOGLE PICASA =  ERROR " + e.getMessage());
                            } finally {
                                if (urlConnection != null) urlConnection.disconnect();
                            }
                        }
                        // Rebuilt only to carry the looked-up photo URL; the token is taken from
                        // info, which toUserInfo always sets to "".
                        final UserInfo userInfo = new UserInfo(2, info.getId(), userPhotoUrl, info.getName(), info.getEmail(), info.getToken());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the user closed the dialog first, the result is dropped and
                                // the client is not disconnected.
                                if (dialog.isShowing()) {
                                    if (listener != null)
                                        listener.onSignedIn(userInfo, dialog, titleText, loadingText);
                                    client.disconnect();
                                }
                            }
                        });
                    }
                }
            }).start();
        } else {
            // Code 1 with the result's text for a failed sign-in. Code 0 is used for local
            // problems such as no activity, no network or missing user data.
            if (listener != null) listener.onSignInError(1, result.toString());
        }
    }

    /**
     * Returns at once; the outcome arrives through the listener, either directly on error or later
     * through onActivityResult.
     */
    public void startSignIn() {
        if (activity == null) {
            if (listener != null) {
                listener.onSignInError(0, "Activity null");
            } else {
                System.err.println("Activity null");
            }
        } else {
            if (!NetworkUtils.isNetworkConnected(activity)) {
                if (listener != null) {
                    listener.onSignInError(0, "No internet connection");
                }
            } else {
                try {
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(client);
                    // Request code 2 must match the check in onActivityResult, or the result is
                    // ignored.
                    activity.startActivityForResult(signInIntent, 2);
                } catch (ActivityNotFoundException e) {
                    if (listener != null) {
                        listener.onSignInError(1, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Other request codes pass through untouched, so the host can forward every result here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            // Any non-OK result, such as the user backing out of the sign-in screen, is reported
            // as onDismiss rather than as an error.
            if (resultCode == Activity.RESULT_OK) {
                handleSignInResult(data);
            } else {
                if (listener != null) listener.onDismiss();
            }
        }
    }
}
