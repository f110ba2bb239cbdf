/*
 * Holds an empty Space row as a holder, keeping the typed view at hand for binding.
 */
package de.obbezo.basket.holder;

import android.support.v7.widget.RecyclerView;
import android.widget.Space;

public final class SpaceViewHolder extends RecyclerView.ViewHolder {

    public final Space space;

    public SpaceViewHolder(Space space) {
        super(space);
        this.space = space;
    }
}
