/*
 * Sends local progress to the sync endpoint once fetchKeys has transport keys during syncSession.
 * It builds JSON from the cached playerSession and SessionManager's provider, reward, premium and
 * version statics. That JSON is encrypted with the transport key and posted, with
 * SyncResponseListener handling the reply. Errors before the send, and errors forwarded by that
 * listener, reach the caller's callback.
 */
package id.renmenex.gaple.ads;

import static id.renmenex.gaple.ads.SessionManager.*;

import android.content.Context;

import id.jaltavik.library.util.Crypto;
import id.jaltavik.library.util.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class SyncCallback implements SessionManager.Callback {
    final SessionManager.Callback callback;
    final Context context;

    SyncCallback(Context context, SessionManager.Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        try {
            JSONObject jsonObject = new JSONObject();
            // playerSession is non-null here, because syncSession only gets this far after
            // hasValidSession returned true.
            jsonObject.put("id", playerSession.playerId);
            jsonObject.put("provider", provider);
            jsonObject.put("uid", providerUid);
            jsonObject.put("level", playerSession.level);
            jsonObject.put("exp", playerSession.exp);
            jsonObject.put("coin", playerSession.coins);
            jsonObject.put("reward_limit", rewardLimit);
            jsonObject.put("reward_value", rewardValue);
            jsonObject.put("premium", premium ? 1 : 0);
            // The local dataVersion is sent, and saveSession raises it on each local save.
            jsonObject.put("data_version", dataVersion);
            jsonObject.put("app_version", 1);
            Map<String, String> dataPosted = new HashMap<String, String>();
            dataPosted.put("k", serverKey);
            dataPosted.put("d", Crypto.encryptWithKeys(jsonObject.toString(), transportKey, transportIv));
            dataPosted.put("v", String.valueOf(1));
            // Replaces the key-fetch request in the shared slot before the sync request is
            // created.
            cancelRequest();
            httpRequest = new HttpRequester();
            httpRequest.setCallback(new SyncResponseListener(this));
            httpRequest.send("http://api.game.example//sync.php", dataPosted);
        } catch (Exception e) {
            // A JSON or encryption failure becomes -1, and nothing is sent.
            onError(-1, "Invalid data...");
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        if (callback != null) callback.onError(errorCode, message);
    }
}
