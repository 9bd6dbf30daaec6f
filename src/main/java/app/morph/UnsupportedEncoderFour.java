/*
 * Singleton encoder whose a throws ProtoHelper.unsupportedType for every object. Class loading
 * registers a ProtoField map nested with tags 1 and 2.
 */
package app.morph;

import G0.ProtoHelper;

public final class UnsupportedEncoderFour implements H1.d_2 {
   public static final UnsupportedEncoderFour INSTANCE = new UnsupportedEncoderFour();

   static {
      ProtoHelper.register(ProtoHelper.mapOf(ProtoField.class, ProtoHelper.withTag(ProtoHelper.mapOf(ProtoField.class, new ProtoIntValue(1)), 2)));
   }

   @Override
   public final void a(Object object, Object context) {
      throw ProtoHelper.unsupportedType(object);
   }
}
