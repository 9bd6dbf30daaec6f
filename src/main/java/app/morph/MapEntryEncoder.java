/*
 * Encodes a Map.Entry as a two-field message: the key under KEY_DESCRIPTOR and the value under
 * VALUE_DESCRIPTOR, both passed to the context's d. Only kind 0 does this; any other kind, such as
 * FALLBACK_INSTANCE with kind 1, throws for every object, naming its class.
 */
package app.morph;

import java.nio.charset.Charset;
import java.util.Map;

public final class MapEntryEncoder implements H1.d_2 {
   public static final MapEntryEncoder ENTRY_INSTANCE = new MapEntryEncoder(0);
   public static final MapEntryEncoder FALLBACK_INSTANCE = new MapEntryEncoder(1);
   public final int kind;

   public MapEntryEncoder(int kind) {
      this.kind = kind;
   }

   @Override
   public final void a(Object object, Object context) {
      switch (this.kind) {
         case 0:
            Map.Entry entry = (Map.Entry)object;
            H1.e_2 encoderContext = (H1.e_2)context;
            Charset charset = ProtoEncoder.UTF_8;
            Object key = entry.getKey();
            encoderContext.d(ProtoEncoder.KEY_DESCRIPTOR, key);
            encoderContext.d(ProtoEncoder.VALUE_DESCRIPTOR, entry.getValue());
            break;
         default:
            throw new H1.b_2("Couldn't find encoder for type ".concat(String.valueOf(object.getClass().getCanonicalName())));
      }
   }
}
