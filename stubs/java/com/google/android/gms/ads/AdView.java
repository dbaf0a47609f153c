// Stand-in for Google Mobile Ads' AdView: serves no ads and charges nothing; loadAd shows a plain placeholder banner with the word "Advert".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private AdListener mAdListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Shows the placeholder banner (320x50dp, like a standard banner) and reports it loaded, later on
     * the UI thread as a real load would.
     */
    public void loadAd(AdRequest adRequest) {
        post(() -> {
            if (getChildCount() == 0) {
                float density = getResources().getDisplayMetrics().density;
                TextView banner = new TextView(getContext());
                banner.setText("Advert");
                banner.setTextColor(Color.WHITE);
                banner.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
                banner.setGravity(Gravity.CENTER);
                addView(banner, new LayoutParams((int) (320 * density), (int) (50 * density)));
            }
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
        });
    }
}
