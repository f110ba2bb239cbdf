package android.support.v7.widget.b;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;

/**
 * Each callback passes its two arguments through unchanged to the adapter's matching notify
 * method: onInserted to notifyItemRangeInserted, onRemoved to notifyItemRangeRemoved, onMoved to
 * notifyItemMoved, and onChanged to notifyItemRangeChanged.
 */
public abstract class AdapterListUpdateCallback<T> extends SortedList.Callback<T> {
    final RecyclerView.Adapter adapter;

    public AdapterListUpdateCallback(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onInserted(int position, int count) {
        this.adapter.notifyItemRangeInserted(position, count);
    }

    @Override
    public void onRemoved(int position, int count) {
        this.adapter.notifyItemRangeRemoved(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        this.adapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onChanged(int position, int count) {
        this.adapter.notifyItemRangeChanged(position, count);
    }
}
