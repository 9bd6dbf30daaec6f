/*
 * Draws one whole bitmap onto the overlay canvas, mapped through the overlay's shared
 * transformation matrix, so a frame image can sit among the overlay's other graphics.
 */
package app.facedetect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.calroren.facecamerax.GraphicOverlay;

public final class BitmapGraphic extends GraphicBase {
    public final Bitmap bitmap;

    public BitmapGraphic(GraphicOverlay graphicOverlay, Bitmap bitmap) {
        super(graphicOverlay);
        this.bitmap = bitmap;
    }

    @Override
    public final void draw(Canvas canvas) {
        Matrix matrix = this.overlay.transformationMatrix;
        canvas.drawBitmap(this.bitmap, matrix, null);
    }
}
