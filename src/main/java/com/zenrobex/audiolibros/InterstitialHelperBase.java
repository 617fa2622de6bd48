package com.zenrobex.audiolibros;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers. Each helper answers the checks below; canShowNow() asks
 * them all, the ad type first, before anything may be shown.
 */
public abstract class InterstitialHelperBase {
    protected abstract int getAdType();

    protected abstract boolean canShowFrom(Activity activity);

    protected abstract boolean isEnabled();

    /** Frees whatever the helper holds; safe to call more than once. */
    protected abstract void release();

    protected abstract boolean shouldShowAd(Activity activity);

    protected abstract boolean isPreloaded();

    /** The ad provider's name; a helper that names none has "none". */
    public String getProviderName() {
        return "none";
    }

    /**
     * The gate in front of every interstitial: true only for a helper with an ad type that is
     * enabled, has its ad preloaded and may show it from this activity now.
     */
    public final boolean canShowNow(Activity activity) {
        // Checks run in this order and stop at the first false. A helper of type NONE is asked
        // nothing else, and canShowFrom and shouldShowAd are asked only of an enabled helper with
        // a preloaded ad.
        return getAdType() != AdType.NONE && isEnabled() && isPreloaded()
                && canShowFrom(activity) && shouldShowAd(activity);
    }
}
