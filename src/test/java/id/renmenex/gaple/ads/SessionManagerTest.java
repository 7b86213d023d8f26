/*
 * Checks SessionManager's sign-in, save and reload of the player session under Robolectric. setUp
 * clears the cached session and installs a fixed transport key and IV. signIn can then encrypt a
 * sign-in reply with them and feed it to AuthResponseListener as a successful response. The tests
 * save a changed record and drop the cached copy to force a reload. They also check that an
 * unchanged record, another player's record and a stored session with an invalid provider are
 * refused.
 */
package id.renmenex.gaple.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import id.jaltavik.library.util.Crypto;
import id.renmenex.gaple.game.RoomInfo;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    private Context context;
    /**
     * results[0] counts onSuccess calls, and results[1] keeps the last error code.
     */
    private final int[] results = new int[2];
    private final SessionManager.Callback callback = new SessionManager.Callback() {
        public void onSuccess() { results[0]++; }
        public void onError(int errorCode, String message) { results[1] = errorCode; }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // playerSession is static, so it is cleared before each test to keep an earlier test's
        // session from carrying over.
        SessionManager.playerSession = null;
        // The listener decrypts with these same static values, so the reply signIn encrypts with
        // them can be read back.
        SessionManager.transportKey = new SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "AES");
        SessionManager.transportIv = new IvParameterSpec("fedcba9876543210".getBytes("UTF-8"));
    }

    /** Answers auth.php's reply the way HttpRequester hands a 200 body on. */
    private void signIn(String name) throws Exception {
        // The reply carries the profile and the reward settings; its reward_value of 100 is what
        // getRewardValue must return later.
        JSONObject reply = new JSONObject().put("id", "u1").put("image", "http://img/u1.png").put("name", name)
                .put("coin", 500).put("level", 2).put("exp", 30).put("version", 0)
                .put("reward_limit", 3).put("reward_value", 100).put("premium", 0);
        // The test's callback is passed in, so a successful sign-in shows up as results[0] going
        // to 1.
        AuthCallback auth = new AuthCallback(1, "fb-9", "http://img/u1.png", name, "u1@mail.example", context, callback);
        new AuthResponseListener(auth).onSuccess(null, null,
                Crypto.encryptWithKeys(reply.toString(), SessionManager.transportKey, SessionManager.transportIv));
    }

    @Test
    public void signedInSessionIsSavedAndReloaded() throws Exception {
        assertFalse(SessionManager.hasValidSession(context));
        // The cached session is cleared again so that signIn starts with none, whatever
        // hasValidSession left there.
        SessionManager.playerSession = null;
        // A non-ASCII name checks that the name comes back unchanged after encryption, storage and
        // reload.
        signIn("Dewi Ñ");
        assertEquals(1, results[0]);

        // The changed record keeps the session's id, avatar and name and alters coins, level and
        // exp. saveSession therefore sees the same player with new values and returns true.
        RoomInfo changed = new RoomInfo();
        RoomInfo session = SessionManager.getSession(context);
        changed.playerId = session.playerId;
        changed.avatarUrl = session.avatarUrl;
        changed.displayName = session.displayName;
        changed.coins = 1500;
        changed.level = 3;
        changed.exp = 10;
        assertTrue(SessionManager.saveSession(context, changed));

        // With the cached copy cleared, getSession has to produce the session again, so the
        // assertions below check what was stored, not what was held in memory.
        SessionManager.playerSession = null;
        RoomInfo reloaded = SessionManager.getSession(context);
        assertEquals("u1", reloaded.playerId);
        assertEquals("Dewi Ñ", reloaded.displayName);
        assertEquals(1500, reloaded.coins);
        assertEquals(3, reloaded.level);
        // The reward value from the sign-in reply is still 100 after the save and the reload.
        assertEquals(100, SessionManager.getRewardValue(context));
    }

    @Test
    public void saveRefusesAnotherPlayerAndAnUnchangedRecord() throws Exception {
        signIn("Dewi");
        RoomInfo session = SessionManager.getSession(context);
        // Saving the signed-in record unchanged returns false, and so does saving a record whose
        // playerId differs from the session's.
        assertFalse(SessionManager.saveSession(context, session));
        RoomInfo other = new RoomInfo();
        other.playerId = "u2";
        other.avatarUrl = "http://img/u2.png";
        other.displayName = "Eko";
        other.coins = 1;
        assertFalse(SessionManager.saveSession(context, other));
    }

    @Test
    public void storedSessionWithAnInvalidProviderIsRefused() throws Exception {
        // initKeys sets aesKey and aesIv, and the record below is encrypted with them before it is
        // written.
        SessionManager.initKeys(context);
        JSONObject stored = new JSONObject().put("id", "u1").put("image", "http://img").put("name", "Dewi")
                .put("coin", 5).put("level", 1).put("exp", 0).put("version", 1).put("reward_limit", 0)
                .put("reward_value", 0).put("premium", 0).put("provider", 9).put("provider_uid", "x");
        // The record is complete except that provider is 9, and it is written under the name built
        // from "session".hashCode().
        SessionManager.writeEncryptedFile(context, String.valueOf("session".hashCode()),
                Crypto.encryptWithKeys(stored.toString(), SessionManager.aesKey, SessionManager.aesIv));
        // With provider 9 the stored record does not count: hasValidSession is false, and
        // getSession gives a session with an empty playerId instead of u1.
        assertFalse(SessionManager.hasValidSession(context));
        assertEquals("", SessionManager.getSession(context).playerId);
    }
}
