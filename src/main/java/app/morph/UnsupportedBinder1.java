/*
 * An ObjectEncoder that never encodes: encode throws whatever ProtoHelper.unsupported builds for
 * the first argument. Loading the class registers one FieldAnnotation built from FieldTag(1).
 */
package app.morph;

import app.encoding.ObjectEncoder;
import app.proto.ProtoHelper;

public final class UnsupportedBinder1 implements ObjectEncoder {
    public static final UnsupportedBinder1 INSTANCE = new UnsupportedBinder1();

    static {
        ProtoHelper.register(ProtoHelper.annotate(FieldAnnotation.class, new FieldTag(1)));
    }

    @Override
    public void encode(Object obj, Object obj2) {
        throw ProtoHelper.unsupported(obj);
    }
}
