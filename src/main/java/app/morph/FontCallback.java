/*
 * Abstract callback taking either a Typeface plus synchronous flag, or an int failure reason.
 */
package app.morph;

import android.graphics.Typeface;

public abstract class FontCallback {
   public abstract void onFontRetrievalFailed(int reason);

   public abstract void onFontRetrieved(Typeface typeface, boolean synchronous);
}
