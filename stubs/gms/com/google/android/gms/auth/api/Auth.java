/* Stand-in for Google Play services (not served by any registry): only the members this app calls. */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The sign-in Intent asks for ACTION_SIGN_IN; whoever answers it puts the account in the result Intent
 * as the extras EXTRA_ID, EXTRA_EMAIL, EXTRA_NAME and EXTRA_PHOTO.
 */
public class Auth {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PHOTO = "photo";
    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        /**
         * Ignores the client; Play services builds this Intent from the client's sign-in options.
         */
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String id = data == null ? null : data.getStringExtra(EXTRA_ID);
            if (id == null) return new GoogleSignInResult(null);
            return new GoogleSignInResult(new GoogleSignInAccount(id, data.getStringExtra(EXTRA_EMAIL),
                    data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_PHOTO)));
        }
    }
}
