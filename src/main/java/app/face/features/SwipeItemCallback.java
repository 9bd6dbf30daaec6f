package app.face.features;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calroren.facemorphing.R;

import java.util.WeakHashMap;

/**
 * Item touch callback that draws swipe and drag effects on list items.
 */
public final class SwipeItemCallback extends l0.q_2 {
    public final ItemTouchHelperAdapter touchHelper;

    public SwipeItemCallback(ItemTouchHelperAdapter touchHelper) {
        a = -1;
        this.touchHelper = touchHelper;
    }

    // Restores the item view after a swipe or drag ends.
    public final void d(l0.c0_2 viewHolder) {
        View itemView = viewHolder.a;
        // This tag holds the elevation saved when the drag began. It is restored, then cleared so
        // the next drag saves afresh.
        Object tag = itemView.getTag(R.id.item_touch_helper_previous_elevation);
        if (tag instanceof Float) {
            float floatValue = (Float) tag;
            WeakHashMap weakHashMap = P.V_2.a;
            P.J_2.s(itemView, floatValue);
        }
        itemView.setTag(R.id.item_touch_helper_previous_elevation, null);
        // Translation and alpha are reset because the view may be bound to another item later.
        itemView.setTranslationX(0.0f);
        itemView.setTranslationY(0.0f);
        viewHolder.a.setAlpha(1.0f);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }

    // Fades the item while swiping; while dragging, lifts it above its siblings and moves it.
    public final void e(RecyclerView recyclerView, l0.c0_2 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Action state 1 is a swipe. Every other state is handled as a drag.
        if (actionState == 1) {
            // The fade is linear in distance: half the width away gives alpha 0.5, and a full
            // width gives 0.
            float alpha = 1.0f - Math.abs(dX) / viewHolder.a.getWidth();
            View itemView = viewHolder.a;
            itemView.setAlpha(alpha);
            itemView.setTranslationX(dX);
        } else {
            View itemView = viewHolder.a;
            // Only the first active frame saves the elevation. A non-null tag marks it as already
            // saved.
            if (isCurrentlyActive && itemView.getTag(R.id.item_touch_helper_previous_elevation) == null) {
                WeakHashMap weakHashMap = P.V_2.a;
                Float previousElevation = P.J_2.i(itemView);
                int childCount = recyclerView.getChildCount();
                float maxElevation = 0.0f;
                for (int index = 0; index < childCount; index++) {
                    View childAt = recyclerView.getChildAt(index);
                    if (childAt != itemView) {
                        WeakHashMap childMap = P.V_2.a;
                        float elevation = P.J_2.i(childAt);
                        if (elevation > maxElevation) {
                            maxElevation = elevation;
                        }
                    }
                }
                // One above the highest sibling, so siblings at 2 and 4 give 5.
                P.J_2.s(itemView, maxElevation + 1.0f);
                itemView.setTag(R.id.item_touch_helper_previous_elevation, previousElevation);
            }
            itemView.setTranslationX(dX);
            itemView.setTranslationY(dY);
        }
    }
}
