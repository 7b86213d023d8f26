/* Stand-in for Google Play services (not served by any registry): only the members this app calls. */
package com.google.android.gms.ads;

/** a() = ad loaded, c() = ad closed. */
public abstract class AdListener {
    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void c() {
    }
}
