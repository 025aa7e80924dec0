/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): it shows no ads. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    /**
     * Empty here; the Mobile Ads SDK starts its services on this call.
     */
    public static void initialize(Context context) {
    }

    public static void setAppMuted(boolean muted) {
    }

    public static void setAppVolume(float volume) {
    }
}
