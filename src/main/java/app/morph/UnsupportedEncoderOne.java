/*
 * Singleton encoder that rejects every object by throwing what ProtoHelper.unsupportedType
 * returns. When the class loads, it passes ProtoHelper.register a ProtoField map built from nested
 * mapOf and withTag calls over tags 1 to 5.
 */
package app.morph;

import G0.ProtoHelper;

public final class UnsupportedEncoderOne implements H1.d_2 {
   public static final UnsupportedEncoderOne INSTANCE = new UnsupportedEncoderOne();

   static {
      ProtoHelper.register(ProtoHelper.mapOf(ProtoField.class, ProtoHelper.withTag(ProtoHelper.mapOf(ProtoField.class, ProtoHelper.withTag(ProtoHelper.mapOf(ProtoField.class, ProtoHelper.withTag(ProtoHelper.mapOf(ProtoField.class, ProtoHelper.withTag(ProtoHelper.mapOf(ProtoField.class, new ProtoIntValue(1)), 2)), 3)), 4)), 5)));
   }

   @Override
   public final void a(Object object, Object context) {
      throw ProtoHelper.unsupportedType(object);
   }
}
