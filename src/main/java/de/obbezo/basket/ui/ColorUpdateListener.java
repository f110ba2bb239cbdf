/*
 * Turns animation progress into a background colour by moving each HSV component in a straight
 * line from start to end. The results go into the caller's target array and are converted with
 * Color.HSVToColor. For example, hue 0 to 120 at fraction 0.5 gives hue 60.
 */
package de.obbezo.basket.ui;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;

final class ColorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    private final float[] target;
    private final float[] start;
    private final float[] end;
    private final View view;

    private ColorUpdateListener(float[] target, float[] start, float[] end, View view) {
        this.target = target;
        this.start = start;
        this.end = end;
        this.view = view;
    }

    public static ValueAnimator.AnimatorUpdateListener create(float[] target, float[] start, float[] end, View view) {
        return new ColorUpdateListener(target, start, end, view);
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animated fraction is used so any interpolator set on the animator shapes the colour
        // change.
        float progress = valueAnimator.getAnimatedFraction();
        target[0] = start[0] + (end[0] - start[0]) * progress;
        target[1] = start[1] + (end[1] - start[1]) * progress;
        target[2] = start[2] + (end[2] - start[2]) * progress;
        view.setBackgroundColor(Color.HSVToColor(target));
    }
}
