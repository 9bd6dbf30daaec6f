// Stand-in for ML Kit's FaceLandmark (b = position), under the name the camera files use.
package U1;

import android.graphics.PointF;

public final class e_2 {
    public final int a;
    public final PointF b;

    public e_2(int type, PointF position) {
        this.a = type;
        this.b = position;
    }
}
