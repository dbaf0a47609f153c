// Stand-in for Google Mobile Ads' AdListener: the callbacks an AdView stand-in makes; no ad service behind it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
