/*
 * Stand-in for Google Mobile Ads' AdView, which no registry here serves. An ad service is not
 * rebuilt: this is a plain, empty banner area that lets the app's layout and code run.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
