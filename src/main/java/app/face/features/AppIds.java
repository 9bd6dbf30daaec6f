/*
 * Exposes the build's application id as a constant string.
 */
package app.face.features;

import com.calroren.facemorphing.BuildConfig;

public abstract class AppIds {
    public static final String packageName = BuildConfig.APPLICATION_ID;
}
