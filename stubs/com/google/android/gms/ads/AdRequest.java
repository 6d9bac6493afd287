/*
 * Stand-in for Google Mobile Ads' AdRequest, which no registry here serves: a plain request
 * that the AdView stand-in takes and ignores.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
