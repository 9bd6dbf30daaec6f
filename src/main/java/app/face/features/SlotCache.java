/*
 * Three SlotEntry slots in one static array, emptied once when the class loads.
 */
package app.face.features;

import ui.params.SlotEntry;

public abstract class SlotCache {
    public static final SlotEntry[] slots = new SlotEntry[3];

    static {
        clear();
    }

    /**
     * Nulls every slot but keeps the same array.
     */
    public static final void clear() {
        for (int i = 0; i < 3; i++) {
            slots[i] = null;
        }
    }
}
