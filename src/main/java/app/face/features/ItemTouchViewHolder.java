/*
 * Callbacks for a view holder entering and leaving a drag or swipe.
 */
package app.face.features;

public interface ItemTouchViewHolder {
    void onItemSelected();

    void onItemClear();
}
