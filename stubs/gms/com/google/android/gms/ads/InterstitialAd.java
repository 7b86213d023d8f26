/* Stand-in for Google Play services (not served by any registry): only the members this app calls. */
package com.google.android.gms.ads;

import android.content.Context;

/** No ad is ever filled: it stays not loaded and calls no listener back. */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
