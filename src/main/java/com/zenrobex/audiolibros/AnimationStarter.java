/*
 * Runnable that, when run, starts a stored animation on a view. The view is read through a weak
 * reference, so this runnable does not itself keep the view reachable.
 */
package com.zenrobex.audiolibros;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = this.viewRef.get();
        // Does nothing if the view has already been garbage collected or no animation was
        // supplied.
        if (view != null && animation != null) {
            // A gone view is not animated, and the animation is dropped rather than deferred.
            if (view.getVisibility() == View.GONE) {
                return;
            }
            view.startAnimation(animation);
        }
    }
}
