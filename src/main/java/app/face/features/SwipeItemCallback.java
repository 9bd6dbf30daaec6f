package app.face.features;

import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calroren.facemorphing.R;

/**
 * Item touch callback of the horizontal strip: a long press drags an item sideways to reorder, a
 * swipe up or down removes it; it draws the swipe and drag effects.
 */
public final class SwipeItemCallback extends ItemTouchHelper.Callback {
    public final ItemTouchHelperAdapter touchHelper;

    public SwipeItemCallback(ItemTouchHelperAdapter touchHelper) {
        this.touchHelper = touchHelper;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return touchHelper.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        touchHelper.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    // Restores the item view after a swipe or drag ends.
    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        View itemView = viewHolder.itemView;
        // This tag holds the elevation saved when the drag began. It is restored, then cleared so
        // the next drag saves afresh.
        Object tag = itemView.getTag(R.id.item_touch_helper_previous_elevation);
        if (tag instanceof Float) {
            ViewCompat.setElevation(itemView, (Float) tag);
        }
        itemView.setTag(R.id.item_touch_helper_previous_elevation, null);
        // Translation and alpha are reset because the view may be bound to another item later.
        itemView.setTranslationX(0.0f);
        itemView.setTranslationY(0.0f);
        viewHolder.itemView.setAlpha(1.0f);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }

    // Fades the item while swiping; while dragging, lifts it above its siblings and moves it.
    @Override
    public final void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // The fade is linear in distance: half the height away gives alpha 0.5, and a full
            // height gives 0 (the strip is horizontal, so items are swiped up or down).
            float alpha = 1.0f - Math.abs(dY) / viewHolder.itemView.getHeight();
            View itemView = viewHolder.itemView;
            itemView.setAlpha(alpha);
            itemView.setTranslationY(dY);
        } else {
            View itemView = viewHolder.itemView;
            // Only the first active frame saves the elevation. A non-null tag marks it as already
            // saved.
            if (isCurrentlyActive && itemView.getTag(R.id.item_touch_helper_previous_elevation) == null) {
                Float previousElevation = ViewCompat.getElevation(itemView);
                int childCount = recyclerView.getChildCount();
                float maxElevation = 0.0f;
                for (int index = 0; index < childCount; index++) {
                    View child = recyclerView.getChildAt(index);
                    if (child != itemView) {
                        float elevation = ViewCompat.getElevation(child);
                        if (elevation > maxElevation) {
                            maxElevation = elevation;
                        }
                    }
                }
                // One above the highest sibling, so siblings at 2 and 4 give 5.
                ViewCompat.setElevation(itemView, maxElevation + 1.0f);
                itemView.setTag(R.id.item_touch_helper_previous_elevation, previousElevation);
            }
            itemView.setTranslationX(dX);
            itemView.setTranslationY(dY);
        }
    }
}
