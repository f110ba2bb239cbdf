package de.obbezo.basket.ui.swipe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public final class ItemSwipeCallback extends SwipeDeleteCallback {

    private final int defaultFlags;

    public ItemSwipeCallback(SwipeListener listener, Context context) {
        super(listener, context);
        // swipe direction flags
        defaultFlags = ItemTouchHelper.START;
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int flags;
        // Every holder type gets the single direction START, unlike HeaderSwipeCallback;
        // swipeDisabled forces 0.
        if (swipeDisabled) flags = 0;
        else flags = defaultFlags;
        //noinspection WrongConstant
        return ItemTouchHelper.Callback.makeMovementFlags(0, flags);
    }
}
