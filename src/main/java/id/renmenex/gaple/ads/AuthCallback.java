/*
 * Sends the login profile to the auth endpoint. SessionManager.fetchKeys calls onSuccess here once
 * it has set serverKey, transportKey and transportIv. onSuccess then packs the sign-in fields as
 * JSON, encrypts them with the transport key and posts them, with AuthResponseListener as the
 * reply handler. The fields keep the original login arguments, so that listener can replay login
 * after a key error.
 */
package id.renmenex.gaple.ads;

import static id.renmenex.gaple.ads.SessionManager.*;

import android.content.Context;

import id.jaltavik.library.util.Crypto;
import id.jaltavik.library.util.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class AuthCallback implements SessionManager.Callback {
    final SessionManager.Callback callback;
    final Context context;
    final int provider;
    final String uid;
    final String image;
    final String name;
    final String email;

    AuthCallback(int provider, String uid, String image, String name, String email, Context context, SessionManager.Callback callback) {
        this.provider = provider;
        this.uid = uid;
        this.image = image;
        this.name = name;
        this.email = email;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("provider", provider);
            jsonObject.put("uid", uid);
            jsonObject.put("image", image);
            jsonObject.put("name", name);
            jsonObject.put("email", email);
            jsonObject.put("version", 1);
            Map<String, String> dataPosted = new HashMap<String, String>();
            dataPosted.put("k", serverKey);
            // The profile goes out encrypted as d, with the current serverKey as k. This only
            // works after fetchKeys has filled all three transport statics.
            dataPosted.put("d", Crypto.encryptWithKeys(jsonObject.toString(), transportKey, transportIv));
            dataPosted.put("v", String.valueOf(1));
            // Drops the key-fetch request and its callback before the single shared httpRequest
            // slot is reused.
            cancelRequest();
            httpRequest = new HttpRequester();
            httpRequest.setCallback(new AuthResponseListener(this));
            httpRequest.send("http://api.game.example//auth.php", dataPosted);
        } catch (Exception e) {
            // Any JSON or encryption failure is reported as code -1, and no request is sent.
            onError(-1, "Invalid data...");
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        if (callback != null) callback.onError(errorCode, message);
    }
}
