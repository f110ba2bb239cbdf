package android.support.v7.widget.a;

import android.graphics.Canvas;
import android.support.v4.g.x;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Two strategies for drawing or positioning a dragged row: SimpleUiUtil draws it onto the canvas,
 * and PropertyUiUtil and its subclass set properties on the view itself.
 */
final class ItemTouchUiUtils {
     static final class SimpleUiUtil implements b {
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
        public final void a(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState) {
            // This overload draws only in action state 2, and the seven-argument overload draws in
            // every other state, so each state is drawn by exactly one of them.
            if (actionState == 2) {
                drawWithTranslation(c, recyclerView, view, dX, dY);
            }
        }

        @Override
        public final void a(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState != 2) {
                drawWithTranslation(c, recyclerView, view, dX, dY);
            }
        }

        @Override
        public final void a(View view) {
            // 0 is View.VISIBLE.
            view.setVisibility(0);
        }

        @Override
        public final void b(View view) {
            // 4 is View.INVISIBLE, so the view keeps its space in the layout.
            view.setVisibility(4);
        }
    }

     /**
      * Ignores the canvas: the offsets go to the view through x.a and x.b, and the six-argument
      * overload and b do nothing.
      */
     static class PropertyUiUtil implements b {
        @Override
        public final void b(View view) {
        }

        @Override
        public void a(View view) {
            x.a(view, 0.0f);
            x.b(view, 0.0f);
        }

        @Override
        public void a(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            x.a(view, dX);
            x.b(view, dY);
        }

        @Override
        public final void a(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState) {
        }
    }

     static final class ElevationUiUtil extends PropertyUiUtil {
        @Override
        public final void a(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // The tag acts as a once-per-activation guard, so repeated calls while active keep the
            // first saved value. maxSelectedZ starts at 0, so negative sibling values count as 0.
            // For example, siblings at 2 and 4 give 5.
            if (isCurrentlyActive && view.getTag(android.support.v7.f.a.b.item_touch_helper_previous_elevation) == null) {
                Float originalElevation = x.t(view);
                float maxSelectedZ = 0.0f;
                int childCount = recyclerView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = recyclerView.getChildAt(i);
                    if (child != view) {
                        float childZ = x.t(child);
                        if (childZ > maxSelectedZ) {
                            maxSelectedZ = childZ;
                        }
                    }
                }
                // Lift the active view above all other children
                x.d(view, 1.0f + maxSelectedZ);
                view.setTag(android.support.v7.f.a.b.item_touch_helper_previous_elevation, originalElevation);
            }
            super.a(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public final void a(View view) {
            Object tag = view.getTag(android.support.v7.f.a.b.item_touch_helper_previous_elevation);
            if (tag != null && (tag instanceof Float)) {
                x.d(view, ((Float) tag).floatValue());
            }
            // The tag is cleared even when it held no Float, so the next activation saves a fresh
            // value.
            view.setTag(android.support.v7.f.a.b.item_touch_helper_previous_elevation, null);
            super.a(view);
        }
    }
}
