/*
 * Handles the auth reply. It decrypts the reply with the transport key and IV and copies the
 * profile into a RoomInfo. It adds the login provider and uid, re-encrypts the whole object with
 * the local device key and writes it as the session file. SessionManager's shared statics are
 * replaced, and the caller hears of success, only after that write succeeds. Error 604 clears the
 * transport keys and runs login again, so fetchKeys asks for new ones.
 */
package id.renmenex.gaple.ads;

import static id.renmenex.gaple.ads.SessionManager.*;

import id.renmenex.gaple.game.RoomInfo;
import id.jaltavik.library.util.Crypto;
import id.jaltavik.library.util.HttpRequester;

import org.json.JSONObject;

class AuthResponseListener implements HttpRequester.Callback {
    final AuthCallback authCallback;

    AuthResponseListener(AuthCallback authCallback) {
        this.authCallback = authCallback;
    }

    @Override
    public void onFailure(String connectionId, String url) {
    }

    @Override
    public void onError(String connectionId, String url, int errorCode, String errorMessage) {
        // Forgetting all three keys makes fetchKeys inside the repeated login request fresh ones.
        // A null email is passed on as an empty string.
        if (errorCode == 604) {
            serverKey = null;
            transportKey = null;
            transportIv = null;
            // The retry goes through login's checks again, so it is refused if a valid session
            // already exists.
            login(authCallback.context, authCallback.provider, authCallback.uid, authCallback.image, authCallback.name, authCallback.email == null ? "" : authCallback.email, authCallback.callback);
        } else {
            if (authCallback.callback != null)
                authCallback.callback.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onProgress(String connectionId, String url, long current, long max, int percent) {
    }

    @Override
    public void onSuccess(String connectionId, String url, String response) {
        try {
            JSONObject jsonObject = new JSONObject(Crypto.decryptWithKeys(response, transportKey, transportIv));
            RoomInfo data = new RoomInfo();
            data.playerId = jsonObject.getString("id");
            data.avatarUrl = jsonObject.getString("image");
            data.displayName = jsonObject.getString("name");
            data.coins = jsonObject.getInt("coin");
            data.level = jsonObject.getInt("level");
            data.exp = jsonObject.getInt("exp");
            int version = jsonObject.getInt("version");
            // A reported version of 0 is kept as 1 both in the saved object and in dataVersion.
            if (version == 0) version = 1;
            int reward_limit = jsonObject.getInt("reward_limit");
            int reward_value = jsonObject.getInt("reward_value");
            int premium = jsonObject.getInt("premium");
            // The decrypted server object itself is what gets saved. The provider and uid from the
            // login arguments are added because hasValidSession reads them back and rejects a
            // provider outside 1 to 4.
            jsonObject.put("version", version);
            jsonObject.put("provider", authCallback.provider);
            jsonObject.put("provider_uid", authCallback.uid);
            initKeys(authCallback.context);
            // The file key is the hash code of the word session as decimal text.
            // writeEncryptedFile hashes it again with md5 to name the file.
            if (writeEncryptedFile(authCallback.context, String.valueOf("session".hashCode()), Crypto.encryptWithKeys(jsonObject.toString(), aesKey, aesIv))) {
                // Memory changes only after the write succeeds, so memory and the session file
                // stay in step.
                playerSession = data;
                provider = authCallback.provider;
                providerUid = authCallback.uid;
                dataVersion = version;
                rewardLimit = reward_limit;
                rewardValue = reward_value;
                SessionManager.premium = premium == 1;
                if (authCallback.callback != null) authCallback.callback.onSuccess();
            } else {
                if (authCallback.callback != null) {
                    authCallback.callback.onError(-1, "Invalid response... TIDAK KE SAVE");
                }
            }
        } catch (Exception parseFail) {
            // A missing JSON key, a bad number or a decryption failure reports -1 with the
            // exception message appended.
            authCallback.onError(-1, "Invalid response..." + parseFail.getMessage());
        }
    }
}
