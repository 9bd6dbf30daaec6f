package app.face.features;

import java.util.HashMap;
import java.util.Map;

public abstract class ShapeIndexTable {
    /**
     * The contour types (1 to 15) each face part moves; ParentLinkTable.pairTable turns a type
     * into its row. The lip moves its inner rows 9 and 10 with the outer ones it is drawn from.
     */
    public static final Map<FacePart, Integer[]> featureIndices = new HashMap<>();

    static {
        featureIndices.put(FacePart.OVAL, new Integer[]{1});
        featureIndices.put(FacePart.LEFT_EYEBROW, new Integer[]{2, 3});
        featureIndices.put(FacePart.RIGHT_EYEBROW, new Integer[]{4, 5});
        featureIndices.put(FacePart.LEFT_EYE, new Integer[]{6});
        featureIndices.put(FacePart.RIGHT_EYE, new Integer[]{7});
        featureIndices.put(FacePart.LIP, new Integer[]{8, 9, 10, 11});
        featureIndices.put(FacePart.NOSE, new Integer[]{12, 13});
        featureIndices.put(FacePart.LEFT_CHEEK, new Integer[]{14});
        featureIndices.put(FacePart.RIGHT_CHEEK, new Integer[]{15});
    }
}
