package android.support.v7.widget.a;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchUIUtil;
import android.view.View;

/**
 * Two strategies for drawing or positioning a dragged row: SimpleUiUtil draws it onto the canvas,
 * and PropertyUiUtil and its subclass set properties on the view itself.
 */
final class ItemTouchUiUtils {
     static final class SimpleUiUtil implements ItemTouchUIUtil {
        /**
         * save and restore wrap the translation so that the offset applies to this one child only
         * and not to anything drawn after it.
         */
        private static void drawWithTranslation(Canvas c, RecyclerView recyclerView, View view, float dX, float dY) {
            c.save();
            c.translate(dX, dY);
            recyclerView.drawChild(c, view, 0L);
            c.restore();
        }

        @Override
        public final void onDrawOver(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // onDrawOver draws only in action state 2, and onDraw draws in every other state, so
            // each state is drawn by exactly one of them.
            if (actionState == 2) {
                drawWithTranslation(c, recyclerView, view, dX, dY);
            }
        }

        @Override
        public final void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState != 2) {
                drawWithTranslation(c, recyclerView, view, dX, dY);
            }
        }

        @Override
        public final void clearView(View view) {
            // 0 is View.VISIBLE.
            view.setVisibility(0);
        }

        @Override
        public final void onSelected(View view) {
            // 4 is View.INVISIBLE, so the view keeps its space in the layout.
            view.setVisibility(4);
        }
    }

     /**
      * Ignores the canvas: the offsets go to the view through ViewCompat.setTranslationX and
      * setTranslationY, and onDrawOver and onSelected do nothing.
      */
     static class PropertyUiUtil implements ItemTouchUIUtil {
        @Override
        public final void onSelected(View view) {
        }

        @Override
        public void clearView(View view) {
            ViewCompat.setTranslationX(view, 0.0f);
            ViewCompat.setTranslationY(view, 0.0f);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            ViewCompat.setTranslationX(view, dX);
            ViewCompat.setTranslationY(view, dY);
        }

        @Override
        public final void onDrawOver(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        }
    }

     static final class ElevationUiUtil extends PropertyUiUtil {
        @Override
        public final void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // The tag acts as a once-per-activation guard, so repeated calls while active keep the
            // first saved value. maxSelectedZ starts at 0, so negative sibling values count as 0.
            // For example, siblings at 2 and 4 give 5.
            if (isCurrentlyActive && view.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation) == null) {
                Float originalElevation = ViewCompat.getElevation(view);
                float maxSelectedZ = 0.0f;
                int childCount = recyclerView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = recyclerView.getChildAt(i);
                    if (child != view) {
                        float childZ = ViewCompat.getElevation(child);
                        if (childZ > maxSelectedZ) {
                            maxSelectedZ = childZ;
                        }
                    }
                }
                // Lift the active view above all other children
                ViewCompat.setElevation(view, 1.0f + maxSelectedZ);
                view.setTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation, originalElevation);
            }
            super.onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public final void clearView(View view) {
            Object tag = view.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation);
            if (tag != null && (tag instanceof Float)) {
                ViewCompat.setElevation(view, ((Float) tag).floatValue());
            }
            // The tag is cleared even when it held no Float, so the next activation saves a fresh
            // value.
            view.setTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation, null);
            super.clearView(view);
        }
    }
}
