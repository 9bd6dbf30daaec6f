/*
 * Options value with no state, shared through INSTANCE.
 */
package app.client;

import util.Equality;

import java.util.Arrays;

public final class EmptyOptions {
    public static final EmptyOptions INSTANCE = new EmptyOptions();

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof EmptyOptions)) return false;
        ((EmptyOptions) object).getClass();
        // Every comparison is null against null, so any two EmptyOptions instances are equal.
        return Equality.areEqual(null, null) && Equality.areEqual(null, null) && Equality.areEqual(null, null) && Equality.areEqual(null, null) && Equality.areEqual(null, null);
    }

    @Override
    public final int hashCode() {
        // The array is fixed, so every instance has the same hash code, which agrees with equals.
        return Arrays.hashCode(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null});
    }
}
