/*
 * Each hook gives the no-ad answer: ad type NONE, disabled, not preloaded, and unable and
 * unwilling to show from any activity, while release does nothing. The provider name is left to
 * the base class.
 */
package com.zenrobex.audiolibros;

import android.app.Activity;

/**
 * Interstitial helper that never shows any ads.
 */
public final class NullInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    @Override
    protected final boolean canShowFrom(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final void release() {
        // no-op
    }

    @Override
    protected final boolean shouldShowAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isPreloaded() {
        return false;
    }
}
