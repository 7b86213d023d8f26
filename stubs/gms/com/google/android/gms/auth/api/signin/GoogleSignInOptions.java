/* Stand-in for Google Play services (not served by any registry): only the members this app calls. */
package com.google.android.gms.auth.api.signin;

/** d_3 = DEFAULT_SIGN_IN, Builder.b() = requestEmail(). */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions d_3 = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder b() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
