package ktx;

import android.os.Bundle;

import kotlin.Pair;

/**
 * bundleOf for the String-to-String pairs the fragment results carry.
 */
public final class BundleUtils {
    private BundleUtils() {}

    public static Bundle bundleOf(Pair... pairs) {
        Bundle bundle = new Bundle(pairs.length);
        for (Pair pair : pairs) {
            bundle.putString((String) pair.getFirst(), (String) pair.getSecond());
        }
        return bundle;
    }
}
