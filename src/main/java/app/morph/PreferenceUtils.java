package app.morph;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class PreferenceUtils {
    /**
     * Every setting of the app (video parameters, camera facing, last export state) lives in the
     * default shared preferences, so all readers and writers see the same values.
     */
    public static final SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
