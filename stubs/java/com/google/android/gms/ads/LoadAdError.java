// Stand-in for Google Mobile Ads' LoadAdError: only the type; the AdView stand-in never fails to load its placeholder.
package com.google.android.gms.ads;

public final class LoadAdError {
}
