package com.zenrobex.audiolibros;

/**
 * The kinds of interstitial ad a helper serves.
 */
final class AdType {
    /** No ad: a helper of this type never shows anything. */
    static final int NONE = 0;

    /**
     * Only holds the type constants and is never instantiated.
     */
    private AdType() {
    }
}
