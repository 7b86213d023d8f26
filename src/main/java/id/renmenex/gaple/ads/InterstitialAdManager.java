/*
 * Keeps one interstitial ad from the Google Mobile Ads library loading in the background and shows
 * it on request, unless the user is premium. The constructor starts the first load. The default
 * listener reloads after an ad is closed, and after a failure it retries on a background thread.
 * showAd either shows a ready ad and runs the callback when it closes, or runs the callback at
 * once. The loading flags are shared between the UI thread and the retry thread, and cancel stops
 * all further reloads.
 */
package id.renmenex.gaple.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import id.jaltavik.library.network.NetworkUtils;

@SuppressWarnings("deprecation")
public class InterstitialAdManager {
    private String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private InterstitialAd interstitial;
    private AdRequest adRequest;
    /**
     * isLoading blocks a second loadAd until a listener clears it; isLoaded records that
     * onAdLoaded has fired.
     */
    private boolean isLoading = false;
    private boolean isLoaded = false;
    /**
     * This flag is volatile because the retry thread reads it as well as the UI thread.
     */
    private volatile boolean isCancelled = false;
    private Activity activity;

    public InterstitialAdManager(Activity activity){
        this.activity = activity;
        loadAd();
    }

    private void buildAdRequest(){
        if (adRequest == null){
            adRequest =
                    new AdRequest.Builder()
                            .build();
        }
    }

    private void loadAd(){
        // Premium users never start a load, so showAd finds no ready ad and finishes at once.
        if (!isLoading && !SessionManager.isPremium(this.activity.getBaseContext())) {
            buildAdRequest();
            isLoading = true;
            isLoaded = false;
            interstitial = new InterstitialAd(this.activity);
            interstitial.setAdUnitId(adUnitId);
            interstitial.loadAd(adRequest);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    isLoaded = true;
                }


                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Wait a minute, so that a failure while connected (no fill) is not retried at
                    // once, then for a network connection, then retry loading
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{ Thread.sleep(60000); }catch(Exception ignored){ ignored.getMessage();}
                            // The thread polls the network every 100 ms and stops without
                            // reloading if the manager is cancelled or the user has become premium
                            // meanwhile.
                            while (!NetworkUtils.isNetworkConnected(activity)) {
                                if (isCancelled || SessionManager.isPremium(activity.getBaseContext())){
                                    return;
                                }
                                try{ Thread.sleep(100); }catch(Exception ignored){ ignored.getMessage();}
                            }
                            // The reload is posted back to the UI thread, where the other loads
                            // and listener calls run.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isCancelled && !SessionManager.isPremium(activity.getBaseContext())) {
                                        isLoaded = false;
                                        // isLoading is still true from the failed attempt, so it
                                        // must be cleared or loadAd would return without loading.
                                        isLoading = false;
                                        loadAd();
                                    }
                                }
                            });
                        }
                    }).start();
                }

                @Override
                public void onAdClosed() {
                    if (!isCancelled && !SessionManager.isPremium(activity.getBaseContext())) {
                        isLoaded = false;
                        isLoading = false;
                        loadAd();
                    }
                }
            });
        }
    }



    public void cancel(){
        // This only stops future reloads; it does not affect an ad that is already loaded or
        // showing.
        isCancelled = true;
    }

    public void showAd(final AdCallback callback){
        if (SessionManager.isPremium(this.activity.getBaseContext())){
            if (callback != null){
                callback.onFinished();
            }
            return;
        }
        if (interstitial != null){
            // Both the ad's own loaded state and the flag set by onAdLoaded must be true before
            // the ad is shown.
            if (interstitial.isLoaded() && isLoaded) {
                if (callback != null) {
                    // Replaces the reload listener, so this one loads the next ad after the callback.
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            // The callback runs before the next load starts; loadAd still skips
                            // loading for premium users.
                            callback.onFinished();
                            if (!isCancelled) {
                                isLoading = false;
                                loadAd();
                            }
                        }
                    });
                }
                // Without a callback, the default listener stays in place and reloads the ad when
                // it is closed.
                interstitial.show();
            } else {
                // If no ad is ready, the caller continues at once instead of waiting for one to
                // load.
                if (callback != null) {
                    callback.onFinished();
                }
            }
        } else {
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    /**
     * This is called exactly once per showAd request, whether the ad was shown and closed or
     * skipped.
     */
    public interface AdCallback{
        void onFinished();
    }
}
