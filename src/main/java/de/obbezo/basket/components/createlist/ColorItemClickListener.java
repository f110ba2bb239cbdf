/*
 * Tracks one selected color tile in the activity's selectedPosition, where -1 means no color is
 * chosen, and animates tiles up or down as the selection is toggled or moved.
 */
package de.obbezo.basket.components.createlist;

import android.view.View;
import android.widget.AdapterView;

import de.obbezo.basket.R;

final class ColorItemClickListener implements AdapterView.OnItemClickListener {

    private final CreateListActivity activity;

    private ColorItemClickListener(CreateListActivity activity) {
        this.activity = activity;
    }

    public static AdapterView.OnItemClickListener create(CreateListActivity activity) {
        return new ColorItemClickListener(activity);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        View colorTile = view.findViewById(R.id.color_tile);

        // Tapping the tile that is already selected deselects it again.
        if (activity.selectedPosition == position) {
            colorTile.startAnimation(activity.scaleDownAnimation);
            activity.selectedPosition = -1;
        } else {
            colorTile.startAnimation(activity.scaleUpAnimation);

            // Children are the visible tiles only; a previous tile scrolled out of view has none.
            View previous = parent.getChildAt(activity.selectedPosition - parent.getFirstVisiblePosition());
            // For example, with the first visible position at 4 and tile 6 selected, the previous
            // tile is child 2; a selected tile outside the visible range has no child and gets no
            // animation.
            if (activity.selectedPosition >= 0 && previous != null)
                previous.findViewById(R.id.color_tile).
                        startAnimation(activity.scaleDownAnimation);

            activity.selectedPosition = position;
        }
    }
}
