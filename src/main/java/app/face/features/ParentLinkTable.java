/*
 * Fixed lookup table in which each index maps to the one before it, forming a single chain from 15
 * down to 0.
 */
package app.face.features;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public abstract class ParentLinkTable {
    public static final Map<Integer, Integer> pairTable;
    /**
     * Equals the number of entries in pairTable, so the two must change together.
     */
    public static final int pairCount = 15;

    static {
        // Links each index from 1 to 15 to the index before it.
        pairTable = MapsKt.mapOf(new Pair[]{new Pair(1, 0), new Pair(2, 1), new Pair(3, 2), new Pair(4, 3), new Pair(5, 4), new Pair(6, 5), new Pair(7, 6), new Pair(8, 7), new Pair(9, 8), new Pair(10, 9), new Pair(11, 10), new Pair(12, 11), new Pair(13, 12), new Pair(14, 13), new Pair(15, 14)});
    }
}
