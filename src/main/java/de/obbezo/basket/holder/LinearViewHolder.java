/*
 * Same shape as LinearItemHolder, but a separate type, so instanceof checks can tell the two row
 * kinds apart.
 */
package de.obbezo.basket.holder;

import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

public final class LinearViewHolder extends RecyclerView.ViewHolder {

    public final LinearLayout layout;

    public LinearViewHolder(LinearLayout layout) {
        super(layout);
        this.layout = layout;
    }
}
