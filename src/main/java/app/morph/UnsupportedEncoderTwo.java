/*
 * Singleton encoder whose a rejects any object with ProtoHelper.unsupportedType. Its static block
 * passes ProtoHelper.register a ProtoField map nested through withTag with tags 1 to 3.
 */
package app.morph;

import G0.ProtoHelper;

public final class UnsupportedEncoderTwo implements H1.d_2 {
   public static final UnsupportedEncoderTwo INSTANCE = new UnsupportedEncoderTwo();

   static {
      ProtoHelper.register(ProtoHelper.mapOf(ProtoField.class, ProtoHelper.withTag(ProtoHelper.mapOf(ProtoField.class, ProtoHelper.withTag(ProtoHelper.mapOf(ProtoField.class, new ProtoIntValue(1)), 2)), 3)));
   }

   @Override
   public final void a(Object object, Object context) {
      throw ProtoHelper.unsupportedType(object);
   }
}
