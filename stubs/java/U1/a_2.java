// Stand-in for ML Kit's Face on camera frames, under the name the camera files use: a = bounding box,
// b = tracking id, c/d/e = right eye open, left eye open and smiling probabilities, f/g/h = Euler
// angles X/Y/Z, i = landmarks by type.
package U1;

import android.graphics.Rect;
import android.util.SparseArray;

public final class a_2 {
    public final Rect a;
    public int b = -1;
    public float c = -1f;
    public float d = -1f;
    public float e = -1f;
    public float f;
    public float g;
    public float h;
    public final SparseArray<e_2> i = new SparseArray<>();

    public a_2(Rect boundingBox) {
        this.a = boundingBox;
    }
}
