package ui.params;

/**
 * One entry of SlotCache: the image path and the scaled bitmap loaded from it.
 */
public final class SlotEntry {
    public Object path;
    public Object bitmap;

    public SlotEntry(int kind, boolean flag) {
    }
}
