/*
 * An ObjectEncoder whose encode always throws ProtoHelper.unsupported's exception for the first
 * argument and ignores the second. Loading the class registers a FieldAnnotation built from
 * FieldTag(1), wrapped by withTag with tags 2 and 3 in turn.
 */
package app.morph;

import app.encoding.ObjectEncoder;
import app.proto.ProtoHelper;

public final class UnsupportedBinder7 implements ObjectEncoder {
    public static final UnsupportedBinder7 INSTANCE = new UnsupportedBinder7();

    static {
        ProtoHelper.register(ProtoHelper.annotate(FieldAnnotation.class,
                ProtoHelper.withTag(ProtoHelper.annotate(FieldAnnotation.class,
                ProtoHelper.withTag(ProtoHelper.annotate(FieldAnnotation.class, new FieldTag(1)), 2)), 3)));
    }

    @Override
    public void encode(Object obj, Object obj2) {
        throw ProtoHelper.unsupported(obj);
    }
}
