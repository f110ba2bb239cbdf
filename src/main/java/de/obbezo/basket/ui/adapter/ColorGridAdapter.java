package de.obbezo.basket.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.obbezo.basket.R;

/**
 * This adapter is for a grid of colors to choose from.
 * It simply inflates a {@code color_grid_item} layout and sets the background color of its tile.
 */

public final class ColorGridAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int[] colors;

    public ColorGridAdapter(LayoutInflater inflater, int[] colors) {

        this.inflater = inflater;
        this.colors = colors;
    }

    @Override
    public final int getCount() {

        return colors.length;
    }

    @Override
    public final Object getItem(int i) {

        // Returns the color as a boxed Integer.
        return colors[i];
    }

    @Override
    public final long getItemId(int position) {

        // Every position reports id 0, so ids never tell colors apart.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup container) {

        // Recycled views are reused, so the tile color must be set again for every position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.color_grid_item, container, false);
        }
        convertView.findViewById(R.id.color_tile).setBackgroundColor(colors[position]);
        return convertView;
    }
}
