/*
 * Stub written for this project: stands in for the Google Mobile Ads banner view. No ad service is
 * reached; the view stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** Never fills; the app sets no listener on banners, so nobody is told. */
    public void loadAd(AdRequest request) {
    }
}
