/*
 * Tints a drawable with one color by passing both to DrawableHelper.setTint.
 */
package app.morph;

import android.graphics.drawable.Drawable;

import app.graphics.DrawableHelper;

public abstract class DrawableTintUtils {
    public static void applyTint(Drawable drawable, int color) {
        DrawableHelper.setTint(drawable, color);
    }
}
