/*
 * Animates a view's background from one HSV colour to another over duration milliseconds, driving
 * a 0-to-1 ValueAnimator.
 */
package de.obbezo.basket.ui;

import android.animation.ValueAnimator;
import android.view.View;

public final class ColorAnimator {

    public static void animateBackground(View view, float[] start, float[] end, long duration) {
        // One three-element array is shared with the listener and overwritten on every frame
        // instead of allocating a new array.
        float[] hsv = new float[3];
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(ColorUpdateListener.create(hsv, start, end, view));
        animator.start();
    }
}
