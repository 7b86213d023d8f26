/*
 * Keeps one player session in static fields, backed by app-private files. Those files are
 * AES-encrypted with a key and IV built from the device's ANDROID_ID. hasValidSession lazily loads
 * the session file into playerSession and the provider, version, reward and premium statics,
 * falling back to an empty guest profile; the getters and saveSession go through it. login and
 * syncSession first run fetchKeys for the server key and transport key/IV, then continue in
 * AuthCallback or SyncCallback. Those callbacks share the single httpRequest slot and write back
 * into these statics. A daily login-date marker and the game rule settings are stored the same
 * encrypted way.
 */
package id.renmenex.gaple.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import id.renmenex.gaple.game.RoomInfo;
import id.renmenex.gaple.game.model2.RuleSettings;
import id.jaltavik.library.util.Crypto;
import id.jaltavik.library.util.HttpRequester;
import id.jaltavik.library.util.TextCodec;
import id.jaltavik.library.util.Validator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class SessionManager {
    /**
     * Login provider id. A valid loaded session has 1 to 4, and the guest profile has 0.
     */
    static int provider = 0;
    static String providerUid = "";
    /**
     * Version of the locally saved data. saveSession raises it by one, and a sync replaces it only
     * when the server reports a higher version or 0.
     */
    static int dataVersion = 0;
    static int rewardLimit = 0;
    static int rewardValue = 0;
    static boolean premium = false;
    static String serverKey; // dari server
    /**
     * At most one request is held here. cancelRequest clears it before a new one is created.
     */
    static HttpRequester httpRequest;
    /**
     * Local key and IV for the session, marker and config files. initKeys sets each once.
     */
    static SecretKeySpec aesKey;
    static IvParameterSpec aesIv;
    /**
     * Transport key and IV taken from the access reply, used to encrypt posts and decrypt replies.
     * Error 604 clears them together with serverKey.
     */
    static SecretKeySpec transportKey;
    static IvParameterSpec transportIv;
    /**
     * Cached session. It stays null until hasValidSession first loads it, and is never null after
     * that.
     */
    static RoomInfo playerSession;
    private static RuleSettings gameConfig;
    private static String deviceName;

    /**
     * Result callback for login, sync and startSession. onError carries the HTTP or server code,
     * or -1 for local failures.
     */
    public interface Callback {
        void onSuccess();

        void onError(int errorCode, String message);
    }

    // 16 byte kunci lokal dari ANDROID_ID (dibalik bila reverse), dipotong atau ditambah sampai 16 karakter
    private static byte[] deriveKeyBytes(boolean reverse, Context context) {
        byte[] keyBytes = null;
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String keyText;
        // Without an ANDROID_ID, a fixed 16-character text is used instead, a different one for
        // key and IV.
        if (id == null) {
            keyText = reverse ? "z0p0o9oqli8h7g6t" : "s0oiejdi45rtgfh5";
        } else {
            if (reverse) {
                String reversed = "";
                for (int i = id.length() - 1; i >= 0; i--) {
                    reversed += id.charAt(i);
                }
                id = reversed;
            }
            // A 20-character id keeps its first 16 characters. An id of exactly 16 is used as is.
            // A 10-character id gets the first 6 characters of the padding string appended.
            if (id.length() > 16) {
                keyText = "";
                for (int i = 0; i < 16; i++) keyText += id.charAt(i);
            } else {
                keyText = id;
                for (int i = 0; keyText.length() < 16; i++) keyText += "kliewgftf3gs5dr4".charAt(i);
            }
        }
        try {
            // For ASCII text this yields the 16 bytes an AES-128 key or IV needs. If encoding
            // fails, null is returned.
            keyBytes = keyText.toLowerCase().getBytes("UTF-8");
        } catch (Exception e) {
        }
        return keyBytes;
    }

    static void initKeys(Context context) {
        // The key comes from the reversed id and the IV from the forward id, so both stay fixed
        // for the device. Each is built only on the first call.
        if (aesKey == null) aesKey = new SecretKeySpec(deriveKeyBytes(true, context), "AES");
        if (aesIv == null) aesIv = new IvParameterSpec(deriveKeyBytes(false, context));
    }

    public static RoomInfo getSession(Context context) {
        // Called for its side effect of loading playerSession.
        hasValidSession(context);
        return playerSession;
    }

    public static boolean hasValidSession(Context context) {
        // Only the first call reads the file; later calls reuse the cached profile and statics.
        if (playerSession == null) {
            String string = readEncryptedFile(context, String.valueOf("session".hashCode()));
            // A missing or empty file yields the guest profile, with the device name and an empty
            // id and avatar, which counts as no valid session.
            if (Validator.isEmpty(string)) {
                playerSession = new RoomInfo();
                playerSession.playerId = "";
                playerSession.displayName = buildDeviceName();
                playerSession.avatarUrl = "";
                playerSession.level = 0;
                playerSession.exp = 0;
                playerSession.coins = 0;
                provider = 0;
                providerUid = "";
                dataVersion = 0;
                rewardLimit = 0;
                rewardValue = 0;
                premium = false;
            } else {
                try {
                    initKeys(context);
                    // Decrypts with the device-derived key, so data from a different ANDROID_ID
                    // fails here and falls back to guest in the catch below.
                    JSONObject jsonObject = new JSONObject(Crypto.decryptWithKeys(string, aesKey, aesIv));
                    playerSession = new RoomInfo();
                    playerSession.playerId = jsonObject.getString("id");
                    playerSession.avatarUrl = jsonObject.getString("image");
                    playerSession.displayName = jsonObject.getString("name");
                    playerSession.coins = jsonObject.getInt("coin");
                    playerSession.level = jsonObject.getInt("level");
                    playerSession.exp = jsonObject.getInt("exp");
                    provider = jsonObject.getInt("provider");
                    providerUid = jsonObject.getString("provider_uid");
                    dataVersion = jsonObject.getInt("version");
                    rewardLimit = jsonObject.getInt("reward_limit");
                    rewardValue = jsonObject.getInt("reward_value");
                    premium = jsonObject.getInt("premium") == 1;
                    // Data with a blank id, avatar or name, a provider outside 1 to 4, or a
                    // negative reward value is replaced by the guest profile.
                    if (Validator.isEmpty(playerSession.playerId) || Validator.isEmpty(playerSession.avatarUrl) || Validator.isEmpty(playerSession.displayName) || provider < 1 || provider > 4 || rewardValue < 0 || rewardLimit < 0) {
                        playerSession = new RoomInfo();
                        playerSession.playerId = "";
                        playerSession.displayName = buildDeviceName();
                        playerSession.avatarUrl = "";
                        playerSession.level = 0;
                        playerSession.exp = 0;
                        playerSession.coins = 0;
                        provider = 0;
                        providerUid = "";
                        dataVersion = 0;
                        rewardLimit = 0;
                        rewardValue = 0;
                        premium = false;
                    }
                } catch (Exception e) {
                    playerSession = new RoomInfo();
                    playerSession.playerId = "";
                    playerSession.displayName = buildDeviceName();
                    playerSession.avatarUrl = "";
                    playerSession.level = 0;
                    playerSession.exp = 0;
                    playerSession.coins = 0;
                    provider = 0;
                    providerUid = "";
                    dataVersion = 0;
                    rewardLimit = 0;
                    rewardValue = 0;
                    premium = false;
                }
            }
        }
        // Valid means id, name and avatar are all non-empty, so the guest profile always gives
        // false.
        return !Validator.isEmpty(playerSession.playerId) && !Validator.isEmpty(playerSession.displayName) && !Validator.isEmpty(playerSession.avatarUrl);
    }

    private static boolean initDailyMarker(Context context) {
        initKeys(context);
        try {
            // Writes a fixed non-date value, so isLoggedInToday stays false until markLoginDate
            // writes today's date.
            return writeEncryptedFile(context, String.valueOf("fucking_session".hashCode()), Crypto.encryptWithKeys("funckyou", aesKey, aesIv));
        } catch (Exception e) {
        }
        return false;
    }

    public static void startSession(Context context, final Callback callback) {
        if (context == null) {
            if (callback != null) callback.onError(-1, "Invalid context...");
            return;
        }
        // Acts as a logout. The running request is dropped, the session file is emptied and memory
        // is reset to the guest profile.
        cancelRequest();
        // Empty data is written as an empty file, which hasValidSession reads as no session.
        if (writeEncryptedFile(context, String.valueOf("session".hashCode()), "")) {
            playerSession = new RoomInfo();
            playerSession.playerId = "";
            playerSession.displayName = buildDeviceName();
            playerSession.avatarUrl = "";
            playerSession.level = 0;
            playerSession.exp = 0;
            playerSession.coins = 0;
            provider = 0;
            providerUid = "";
            dataVersion = 0;
            rewardLimit = 0;
            rewardValue = 0;
            premium = false;
            // Also resets the daily marker; its result does not affect the callback.
            initDailyMarker(context);
            if (callback != null) callback.onSuccess();
        } else if (callback != null) callback.onError(-1, "Error");
    }

    private static String buildDeviceName() {
        // Computed once, then cached. Empty manufacturer and model on SDK 30 gives Android 30, a
        // model alone gives Android (model), and when both are set only the model is used.
        if (deviceName != null) return deviceName;
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        if (Validator.isEmpty(manufacturer)) {
            if (Validator.isEmpty(model)) {
                deviceName = "Android " + Build.VERSION.SDK_INT;
            } else {
                deviceName = "Android (" + model + ")";
            }
        } else if (Validator.isEmpty(model)) {
            deviceName = manufacturer;
        } else {
            deviceName = model;
        }
        return deviceName;
    }

    private static void fetchKeys(final Callback callback) {
        cancelRequest();
        // If all three keys are already held, there is no network call and the callback runs at
        // once.
        if (serverKey != null && transportKey != null && transportIv != null) {
            callback.onSuccess();
        } else {
            httpRequest = new HttpRequester();
            httpRequest.setCallback(new HttpRequester.Callback() {
                @Override
                public void onFailure(String connectionId, String url) {
                }

                @Override
                public void onError(String connectionId, String url, int errorCode, String errorMessage) {
                    callback.onError(errorCode, errorMessage);
                }

                @Override
                public void onProgress(String connectionId, String url, long current, long max, int percent) {
                }

                @Override
                public void onSuccess(String connectionId, String url, String response) {
                    // A valid reply is exactly 32 characters. Its md5 becomes serverKey, the first
                    // 16 characters give the key bytes and the last 16 the IV bytes. Otherwise at
                    // least one key stays null, since this branch only runs then, and the caller
                    // gets -1.
                    if (response != null && response.length() == 32) {
                        try {
                            serverKey = Crypto.md5(response);
                            transportKey = new SecretKeySpec(response.substring(0, 16).getBytes("UTF-8"), "AES");
                            transportIv = new IvParameterSpec(response.substring(16, 32).getBytes("UTF-8"));
                        } catch (Exception e) {
                            serverKey = null;
                            transportKey = null;
                            transportIv = null;
                        }
                    }
                    if (serverKey == null || transportKey == null || transportIv == null) {
                        callback.onError(-1, "Invalid response...");
                    } else {
                        callback.onSuccess();
                    }
                }
            });
            httpRequest.send("http://api.game.example//access.php");
        }
    }

    public static void cancelRequest() {
        if (httpRequest != null) {
            // The callback is cleared before cancelling and the reference dropped, so the next
            // request starts from an empty slot.
            httpRequest.setCallback(null);
            httpRequest.cancelAll();
            httpRequest = null;
        }
    }

    static boolean writeEncryptedFile(Context context, String key, String data) {
        // The file is named by the md5 of the key string and opened in private mode, replacing
        // earlier contents. Non-empty data is TextCodec-encoded first. Returns false on a null
        // context, an empty key or an I/O error.
        if (context == null || Validator.isEmpty(key)) return false;
        try {
            if (Validator.isEmpty(data)) data = "";
            else data = TextCodec.encode(data);
            OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(Crypto.md5(key), Context.MODE_PRIVATE));
            out.write(data);
            out.close();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static String readEncryptedFile(Context context, String key) {
        if (context == null) return "";
        if (Validator.isEmpty(key)) return "";
        try {
            InputStream inputStream = context.openFileInput(Crypto.md5(key));
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString;
                // Lines are joined without separators, so stored line breaks are not kept.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                receiveString = stringBuilder.toString();
                if (!Validator.isEmpty(receiveString)) {
                    return TextCodec.decode(receiveString);
                }
            }
        } catch (Exception e) {
            String msg = e.getMessage();
        }
        // A missing file, a read error or empty content all give an empty string.
        return "";
    }

    public static void openPlayStore(Activity activity) {
        if (activity != null) {
            try {
                // Tries the store app link first and falls back to the web page when no activity
                // handles it. The activity is finished afterwards.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game"));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"));
                activity.startActivity(intent);
            }
            activity.finish();
        }
    }

    public static void syncSession(Context context, Callback callback) {
        if (context != null) {
            // Sync needs a loaded valid session, because SyncCallback sends its id and stats.
            if (!hasValidSession(context)) {
                if (callback != null) callback.onError(-1, "Session not exist...");
            } else {
                try {
                    fetchKeys(new SyncCallback(context, callback));
                } catch (Exception e) {
                    String msg = e.getMessage();
                }
            }
        } else {
            if (callback != null) callback.onError(-1, "Invalid data...");
        }
    }

    public static void login(Context context, int provider, String uid, String image, String name, String email, Callback callback) {
        // Provider must be 1 to 4, and uid, image and name must be non-empty; email may be empty
        // or null.
        if (context == null || provider < 1 || provider > 4 || Validator.isEmpty(uid) || Validator.isEmpty(image) || Validator.isEmpty(name)) {
            if (callback != null) callback.onError(-1, "Invalid data...");
        } else {
            // Login is refused while a valid session exists, so startSession must clear it first.
            if (hasValidSession(context)) {
                if (callback != null) callback.onError(-1, "Session exist...");
            } else {
                try {
                    fetchKeys(new AuthCallback(provider, uid, image, name, email, context, callback));
                } catch (Exception e) {
                    String msg = e.getMessage();
                }
            }
        }
    }

    public static int getRewardValue(Context context) {
        // Without a valid session both reward values read as 0.
        return hasValidSession(context) ? rewardValue : 0;
    }

    public static int getRewardLimit(Context context) {
        return hasValidSession(context) ? rewardLimit : 0;
    }

    static boolean isPremium(Context context) {
        return hasValidSession(context) && premium;
    }

    public static boolean isLoggedInToday(Context context) {
        initKeys(context);
        try {
            // Today's local date as yyyy-MM-dd is compared with the decrypted marker. Any decrypt
            // or read failure gives false.
            String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
            String read = readEncryptedFile(context, String.valueOf("fucking_session".hashCode()));
            String decrypt = Crypto.decryptWithKeys(read, aesKey, aesIv);
            return today.equals(decrypt);
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean markLoginDate(Context context) {
        initKeys(context);
        try {
            String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
            // Overwrites the marker with today's date, so isLoggedInToday is true until the local
            // date changes.
            return writeEncryptedFile(context, String.valueOf("fucking_session".hashCode()), Crypto.encryptWithKeys(today, aesKey, aesIv));
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean saveConfig(Context context, RuleSettings newConfig) {
        if (context == null) return false;
        // A null config saves default RuleSettings.
        if (newConfig == null) newConfig = new RuleSettings();
        initKeys(context);
        try {
            if (writeEncryptedFile(context, String.valueOf("config".hashCode()), Crypto.encryptWithKeys(newConfig.toJson(), aesKey, aesIv))) {
                // The cache is replaced only after a successful write.
                gameConfig = newConfig;
                return true;
            }
        } catch (Exception e) {
            String msg = e.getMessage();
        }
        return false;
    }

    public static RuleSettings loadConfig(Context context) {
        // Cached after the first call. A missing file keeps the defaults, and errors from
        // decryption or loadJson are swallowed, with the result cached anyway.
        if (gameConfig != null) return gameConfig;
        String data = readEncryptedFile(context, String.valueOf("config".hashCode()));
        gameConfig = new RuleSettings();
        if (!Validator.isEmpty(data)) {
            initKeys(context);
            try {
                gameConfig.loadJson(Crypto.decryptWithKeys(data, aesKey, aesIv));
            } catch (Exception e) {
                String msg = e.getMessage();
            }
        }
        return gameConfig;
    }

    public static boolean saveSession(Context context, RoomInfo data) {
        // Refused with no valid session or a different player id. Also refused when the name or
        // avatar is empty, or when name, avatar, coins, level and exp all match the cached
        // profile.
        if (context == null || data == null || !hasValidSession(context) || (playerSession.displayName.equals(data.displayName) && playerSession.avatarUrl.equals(data.avatarUrl) && playerSession.coins == data.coins && playerSession.level == data.level && playerSession.exp == data.exp) || !playerSession.playerId.equals(data.playerId) || Validator.isEmpty(data.displayName) || Validator.isEmpty(data.avatarUrl))
            return false;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", data.playerId);
            jsonObject.put("image", data.avatarUrl);
            jsonObject.put("name", data.displayName);
            jsonObject.put("coin", data.coins);
            jsonObject.put("level", data.level);
            jsonObject.put("exp", data.exp);
            // Each save raises dataVersion by one before writing. The raised value stays even if
            // the write below fails.
            dataVersion++;
            jsonObject.put("version", dataVersion);
            // Reward, premium and provider fields come from memory, so the file still passes
            // hasValidSession's checks when reloaded.
            jsonObject.put("reward_limit", rewardLimit);
            jsonObject.put("reward_value", rewardValue);
            jsonObject.put("premium", premium ? 1 : 0);
            jsonObject.put("provider", provider);
            jsonObject.put("provider_uid", providerUid);
            initKeys(context);
            if (writeEncryptedFile(context, String.valueOf("session".hashCode()), Crypto.encryptWithKeys(jsonObject.toString(), aesKey, aesIv))) {
                // The caller's object becomes the cached session.
                playerSession = data;
                return true;
            }
        } catch (Exception e) {
            String msg = e.getMessage();
        }
        return false;
    }
}
