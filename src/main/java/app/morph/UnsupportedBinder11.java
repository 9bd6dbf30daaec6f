/*
 * An ObjectEncoder whose encode always throws ProtoHelper.unsupported's exception for the first
 * argument and ignores the second. Loading the class registers a FieldAnnotation built from
 * FieldTag(1), wrapped by withTag with tags 2, 3, 4 and 5 in turn.
 */
package app.morph;

import app.encoding.ObjectEncoder;
import app.proto.ProtoHelper;

public final class UnsupportedBinder11 implements ObjectEncoder {
    /**
     * INSTANCE is declared before the static block, so it exists before registration runs.
     */
    public static final UnsupportedBinder11 INSTANCE = new UnsupportedBinder11();

    static {
        ProtoHelper.register(ProtoHelper.annotate(FieldAnnotation.class,
                ProtoHelper.withTag(ProtoHelper.annotate(FieldAnnotation.class,
                ProtoHelper.withTag(ProtoHelper.annotate(FieldAnnotation.class,
                ProtoHelper.withTag(ProtoHelper.annotate(FieldAnnotation.class,
                ProtoHelper.withTag(ProtoHelper.annotate(FieldAnnotation.class, new FieldTag(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public void encode(Object obj, Object obj2) {
        throw ProtoHelper.unsupported(obj);
    }
}
