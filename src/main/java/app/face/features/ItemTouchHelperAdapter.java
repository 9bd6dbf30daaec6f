package app.face.features;

/**
 * The list behind SwipeItemCallback: a drag moves an item, a swipe removes it.
 */
public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
