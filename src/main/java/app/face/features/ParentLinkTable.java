package app.face.features;

import java.util.HashMap;
import java.util.Map;

public abstract class ParentLinkTable {
    /**
     * Built once at class load. pairCount must stay equal to the number of pairs.
     */
    public static final Map<Integer, Integer> pairTable;
    public static final int pairCount = 15;

    static {
        // Links each index from 1 to 15 to the index before it.
        Map<Integer, Integer> mapOf = new HashMap<>();
        for (int i = 1; i <= pairCount; i++) {
            mapOf.put(i, i - 1);
        }
        pairTable = mapOf;
    }
}
