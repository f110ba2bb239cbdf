/*
 * Draws a divider line above and below each row and reserves room for it under every child. Line
 * thickness is 1dp rounded to whole pixels, and line opacity follows the row's own alpha.
 */
package de.obbezo.basket.ui.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import de.obbezo.basket.R;
import de.obbezo.basket.ui.UiUtils;

public final class DividerDecoration extends RecyclerView.ItemDecoration {

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private final Paint paint;

    private int dividerHeight;
    private int halfHeight;

    public DividerDecoration(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, Context context) {
        this.adapter = adapter;
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                context.getResources().getDisplayMetrics());
        // At least one pixel: 1dp at density 2.625 rounds to 3 px with halfHeight 1, and at
        // density 0.75 it is raised to 1 px with halfHeight 0.
        dividerHeight = Math.round(Math.max(height, 1f));
        halfHeight = dividerHeight > 1 ? dividerHeight / 2 : 0;
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.divider_light_no_alpha));
        paint.setStrokeWidth(dividerHeight);
    }

    @Override
    public final void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        int left = recyclerView.getPaddingLeft();
        int right = recyclerView.getWidth() - recyclerView.getPaddingRight();
        RecyclerView.LayoutParams params;
        int childCount = recyclerView.getChildCount(), top, bottom, viewType, position;
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            // Matching the paint alpha to the child's alpha lets the lines fade together with a
            // row that is being animated.
            paint.setAlpha((int) (255 * child.getAlpha()));
            position = recyclerView.getChildAdapterPosition(child);
            viewType = adapter.getItemViewType(position);
            // Rows whose view type hasFlag reports for 2 or 4 get no lines.
            if (UiUtils.hasFlag(viewType, 2) || UiUtils.hasFlag(viewType, 4)) continue;
            if (position >= 0) {
                params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Both lines add the child's translationY so they move with a row that is being
                // swiped or animated, instead of staying at its laid-out place.
                top = (int) (child.getTop() + child.getTranslationY() - dividerHeight + 1);
                canvas.drawLine(left, top, right, top, paint);
                bottom = (int) (child.getBottom() + child.getTranslationY() + params.bottomMargin + halfHeight);
                canvas.drawLine(left, bottom, right, bottom, paint);
            }
        }
    }

    @Override
    public final void getItemOffsets(Rect rect, View child, RecyclerView parent, RecyclerView.State state) {
        // Every child reserves dividerHeight pixels below it, including the rows that get no drawn
        // lines.
        rect.bottom = dividerHeight;
    }
}
