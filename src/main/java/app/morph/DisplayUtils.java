package app.morph;

import android.content.Context;
import android.util.DisplayMetrics;

public abstract class DisplayUtils {
    /**
     * Width over height of the output and of every face crop: the screen's short side over its
     * long side, so a 1080x2160 screen gives 0.5 in either orientation.
     */
    public static final float getScreenAspectRatio(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        return (float) shortSide / (float) longSide;
    }

    /**
     * Frames per second of the export, as chosen in the video parameters (15, 30 or 60).
     */
    public static final int getFrameRate(Context context) {
        return PreferenceUtils.getPrefs(context).getInt("Videofps", 15);
    }
}
