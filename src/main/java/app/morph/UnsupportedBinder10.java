/*
 * An ObjectEncoder whose encode always throws ProtoHelper.unsupported's exception for the first
 * argument and ignores the second. Loading the class registers a FieldAnnotation nesting
 * FieldTag(1) under tag 2.
 */
package app.morph;

import app.encoding.ObjectEncoder;
import app.proto.ProtoHelper;

public final class UnsupportedBinder10 implements ObjectEncoder {
    public static final UnsupportedBinder10 INSTANCE = new UnsupportedBinder10();

    static {
        ProtoHelper.register(ProtoHelper.annotate(FieldAnnotation.class,
                ProtoHelper.withTag(ProtoHelper.annotate(FieldAnnotation.class, new FieldTag(1)), 2)));
    }

    @Override
    public void encode(Object obj, Object obj2) {
        throw ProtoHelper.unsupported(obj);
    }
}
