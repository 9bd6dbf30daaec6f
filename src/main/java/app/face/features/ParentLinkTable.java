package app.face.features;

public abstract class ParentLinkTable {
    /**
     * Built once at class load. pairCount must stay equal to the number of pairs.
     */
    public static final Object pairTable;
    public static final int pairCount = 15;

    static {
        // Links each index from 1 to 15 to the index before it.
        Object mapOf;
        mapOf = e2.v_2.b(new d2.b_2[]{new d2.b_2(1, 0), new d2.b_2(2, 1), new d2.b_2(3, 2), new d2.b_2(4, 3), new d2.b_2(5, 4), new d2.b_2(6, 5), new d2.b_2(7, 6), new d2.b_2(8, 7), new d2.b_2(9, 8), new d2.b_2(10, 9), new d2.b_2(11, 10), new d2.b_2(12, 11), new d2.b_2(13, 12), new d2.b_2(14, 13), new d2.b_2(15, 14)});
        pairTable = mapOf;
    }
}
