package de.obbezo.basket.ui.swipe;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.View;

import de.obbezo.basket.R;

/**
 * Base swipe-to-delete behaviour: draws a red area with a delete icon behind a row as it is swiped
 * and reports the finished swipe to a SwipeListener. Subclasses only decide the swipe directions;
 * dragging and moving are turned off. The public swipeDisabled flag is read by those subclasses.
 */
public abstract class SwipeDeleteCallback extends ItemTouchHelper.Callback {

    public boolean swipeDisabled;

    private final SwipeListener listener;
    private final int iconHalfHeight, iconWidth;
    private final Bitmap icon;
    private final float iconMargin;
    private final Paint deletePaint, iconPaint;

    public SwipeDeleteCallback(SwipeListener listener, Context context) {
        this.listener = listener;
        Resources resources = context.getResources();
        // The icon bitmap is decoded once and kept, and its height and width are cached for
        // placement on every frame.
        icon = BitmapFactory.decodeResource(resources, R.drawable.ic_delete_white_24dp);
        iconHalfHeight = icon.getHeight() / 2;
        iconWidth = icon.getWidth();
        // A 16dp margin, turned into pixels, keeps the icon away from the edge the swipe starts
        // from.
        iconMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                resources.getDisplayMetrics());

        int deleteBg = ContextCompat.getColor(context, R.color.delete_red);
        int backgroundColor = ContextCompat.getColor(context, R.color.background);
        // SRC_ATOP tints only the icon's opaque pixels with the background colour, so the icon
        // shape keeps its outline.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
        deletePaint = new Paint();
        deletePaint.setColor(deleteBg);
        iconPaint = new Paint();
        iconPaint.setColorFilter(filter);
    }

    @Override
    public final void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                        float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View view = viewHolder.itemView;
        // Elevation is cleared, so a swiped row casts no shadow over the red area drawn beneath
        // it.
        ViewCompat.setElevation(view, 0f);
        int translationY = (int) view.getTranslationY();
        int top = translationY + view.getTop();
        int bottom = translationY + view.getBottom();
        int left = view.getLeft();
        int right = view.getRight();
        int centerY = top + view.getHeight() / 2;
        int iconY = centerY - iconHalfHeight;
        // A positive dX is a swipe toward the right, so the red area grows from the left edge by
        // dX; otherwise it grows from the right edge, for example from right - 80 to right when dX
        // is -80.
        if (dX > 0) {
            canvas.drawRect(left, top, left + dX, bottom, deletePaint);
            canvas.drawBitmap(icon, left + iconMargin, iconY, iconPaint);
        } else {
            float iconX = right - iconWidth - iconMargin;
            canvas.drawRect(right + dX, top, right, bottom, deletePaint);
            canvas.drawBitmap(icon, iconX, iconY,iconPaint);
        }

        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The adapter position is reported, not the layout position, so it matches the adapter's
        // own list.
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                RecyclerView.ViewHolder target) {
        // Returning false here and from isLongPressDragEnabled turns off drag-and-drop reordering;
        // only swiping is supported.
        return false;
    }

    @Override
    public final boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
    }
}
