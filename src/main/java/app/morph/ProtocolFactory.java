/*
 * Builds a lazy value around an initializer, choosing the wrapper kind from the ordinal that
 * EnumOrdinals gives for the fixed code 3.
 */
package app.morph;

import app.enums.EnumOrdinals;
import app.errors.UnmatchedBranchException;
import app.function.Initializer;
import app.lazy.LazyValue;
import app.lazy.PublicationLazyValue;
import app.lazy.SynchronizedLazyValue;
import app.lazy.UninitializedMarker;
import app.lazy.UnsafeLazyValue;
import app.proto.ProtoHelper;
import app.runtime.FunctionBase;

public abstract class ProtocolFactory {
    public static LazyValue create(Initializer protocol) {
        LazyValue result;
        ProtoHelper.checkNotNull(3, "mode");
        // Ordinal 0 gives a SynchronizedLazyValue, 1 a PublicationLazyValue, 2 an UnsafeLazyValue;
        // any other ordinal throws UnmatchedBranchException.
        int modeIndex = EnumOrdinals.ordinal(3);
        if (modeIndex != 0) {
            // Both field-built wrappers need the initializer to be a FunctionBase, else the cast
            // throws, and start holding this shared uninitialized marker as their value.
            UninitializedMarker uninitialized = UninitializedMarker.INSTANCE;
            if (modeIndex != 1) {
                if (modeIndex == 2) {
                    UnsafeLazyValue unsafeValue = new UnsafeLazyValue();
                    unsafeValue.initializer = (FunctionBase) protocol;
                    unsafeValue.value = uninitialized;
                    result = unsafeValue;
                } else {
                    throw new UnmatchedBranchException();
                }
            } else {
                PublicationLazyValue publicationValue = new PublicationLazyValue();
                publicationValue.initializer = (FunctionBase) protocol;
                publicationValue.value = uninitialized;
                result = publicationValue;
            }
        } else {
            result = new SynchronizedLazyValue(protocol);
        }
        return result;
    }
}
