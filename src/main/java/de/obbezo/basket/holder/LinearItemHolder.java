/*
 * Wraps a LinearLayout row as a holder; HeaderSwipeCallback lets only holders of this type be
 * swiped.
 */
package de.obbezo.basket.holder;

import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

public final class LinearItemHolder extends RecyclerView.ViewHolder {

    public final LinearLayout layout;

    public LinearItemHolder(LinearLayout layout) {
        super(layout);
        this.layout = layout;
    }
}
