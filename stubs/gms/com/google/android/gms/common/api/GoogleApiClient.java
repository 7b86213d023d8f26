/* Stand-in for Google Play services (not served by any registry): only the members this app calls. */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * Drops the API and options, which Play services registers on the client.
         */
        public Builder addApi(Object api, Object options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    public void disconnect() {
    }
}
