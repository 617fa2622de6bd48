/*
 * Interstitial helper registered under the provider name "appbrain" whose every hook gives the
 * no-ad answer: ad type NONE, not enabled, not preloaded, unable and unwilling to show from any
 * activity, and a release that does nothing.
 */
package com.zenrobex.audiolibros;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    @Override
    public final String getProviderName() {
        return "appbrain";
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
