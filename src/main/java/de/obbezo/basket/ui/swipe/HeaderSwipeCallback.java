package de.obbezo.basket.ui.swipe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import de.obbezo.basket.holder.LinearItemHolder;

public final class HeaderSwipeCallback extends SwipeDeleteCallback {

    public HeaderSwipeCallback(SwipeListener listener, Context context) {
        super(listener, context);
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only entry rows (LinearItemHolder) get the START and END directions, and none while
        // swipeDisabled is set.
        int swipeFlags;
        // swipe direction flags
        if (!swipeDisabled && viewHolder instanceof LinearItemHolder) swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        else swipeFlags = 0;
        //noinspection WrongConstant
        return ItemTouchHelper.Callback.makeMovementFlags(0, swipeFlags);
    }
}
