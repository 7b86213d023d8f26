/*
 * Handles the sync reply. It decrypts the reply with the transport key and takes coins, level and
 * exp from the server, keeping the local id, avatar and name. It saves them to the session file
 * only when the server version is newer than dataVersion or is 0, then updates the shared statics.
 * Otherwise the local copy is kept and the caller still gets success. Error 604 drops the
 * transport keys and runs syncSession again. Errors 603 and 608 reset the local session through
 * startSession before the error is passed on.
 */
package id.renmenex.gaple.ads;

import static id.renmenex.gaple.ads.SessionManager.*;

import id.renmenex.gaple.game.RoomInfo;
import id.jaltavik.library.util.Crypto;
import id.jaltavik.library.util.HttpRequester;

import org.json.JSONObject;

class SyncResponseListener implements HttpRequester.Callback {
    final SyncCallback syncCallback;

    SyncResponseListener(SyncCallback syncCallback) {
        this.syncCallback = syncCallback;
    }

    @Override
    public void onFailure(String connectionId, String url) {
    }

    @Override
    public void onError(String connectionId, String url, int errorCode, String errorMessage) {
        // Clearing all three keys makes the repeated syncSession fetch new ones before it resends.
        if (errorCode == 604) {
            serverKey = null;
            transportKey = null;
            transportIv = null;
            syncSession(syncCallback.context, syncCallback.callback);
        } else if (errorCode == 603) {
            // The session file is emptied and memory reset to guest with no callback of its own,
            // then the server error is passed to the caller. Error 608 below does the same.
            startSession(syncCallback.context, null);
            if (syncCallback.callback != null)
                syncCallback.callback.onError(errorCode, errorMessage);
        } else if (errorCode == 608) {
            startSession(syncCallback.context, null);
            if (syncCallback.callback != null)
                syncCallback.callback.onError(errorCode, errorMessage);
        } else {
            if (syncCallback.callback != null)
                syncCallback.callback.onError(errorCode, errorMessage);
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
            // Identity fields stay local; only the progress fields come from the reply.
            data.playerId = playerSession.playerId;
            data.avatarUrl = playerSession.avatarUrl;
            data.displayName = playerSession.displayName;
            data.coins = jsonObject.getInt("coin");
            data.level = jsonObject.getInt("level");
            data.exp = jsonObject.getInt("exp");
            int version = jsonObject.getInt("version");
            int reward_limit = jsonObject.getInt("reward_limit");
            int reward_value = jsonObject.getInt("reward_value");
            int premium = jsonObject.getInt("premium");
            // With a local dataVersion of 3, server version 5 is saved, while 3 or 2 keeps the
            // local copy. Server version 0 is saved and stored as version 1.
            if ((version > dataVersion) || version == 0) { // ada update, save lokal
                // Adds the fields hasValidSession reads back, so the saved object reloads as a
                // valid session.
                jsonObject.put("id", playerSession.playerId);
                jsonObject.put("image", playerSession.avatarUrl);
                jsonObject.put("name", playerSession.displayName);
                jsonObject.put("provider", provider);
                jsonObject.put("provider_uid", providerUid);
                initKeys(syncCallback.context);
                if (version == 0) {
                    jsonObject.put("version", 1);
                    version = 1;
                }
                if (writeEncryptedFile(syncCallback.context, String.valueOf("session".hashCode()), Crypto.encryptWithKeys(jsonObject.toString(), aesKey, aesIv))) {
                    // Memory changes only after the write succeeds. provider and providerUid keep
                    // their current values.
                    playerSession = data;
                    dataVersion = version;
                    rewardLimit = reward_limit;
                    rewardValue = reward_value;
                    SessionManager.premium = premium == 1;
                    if (syncCallback.callback != null) syncCallback.callback.onSuccess();
                } else {
                    if (syncCallback.callback != null)
                        syncCallback.callback.onError(-1, "Invalid response...");
                }
            } else { // tidak lebih baru, gausah save
                // An equal or older server version counts as success and leaves the file
                // untouched.
                if (syncCallback.callback != null) syncCallback.callback.onSuccess();
            }
        } catch (Exception parseFail) {
            // Decrypt or parse failures, including a missing JSON key, report -1 with the
            // exception message appended.
            syncCallback.onError(-1, "Invalid response..." + parseFail.getMessage());
        }
    }
}
