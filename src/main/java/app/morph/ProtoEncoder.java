/*
 * Serializes objects in Protocol Buffers wire format onto the stream held in out. encodeValue
 * dispatches on the runtime type: strings, bytes, numbers, booleans, enums, collections and maps
 * are written directly; other classes go to an encoder found in objectEncoders or valueEncoders by
 * exact class, else to fallbackEncoder. Nested messages pass through encodeNested, which runs the
 * encoder twice to learn the length prefix. Field tags come from the ProtoField obtained for each
 * field, and a field without one throws.
 */
package app.morph;

import G0.ProtoHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ProtoEncoder implements H1.e_2 {
   public static final Charset UTF_8;
   public static final MapEntryEncoder DEFAULT_ENCODER;
   public static final H1.c KEY_DESCRIPTOR;
   public static final H1.c VALUE_DESCRIPTOR;
   public OutputStream out;
   public final MapEntryEncoder fallbackEncoder;
   public final InlineEncoderContext inlineContext = new InlineEncoderContext(this, 0);
   public final HashMap objectEncoders;
   public final HashMap valueEncoders;

   public ProtoEncoder(ByteArrayOutputStream out, HashMap objectEncoders, HashMap valueEncoders, MapEntryEncoder fallbackEncoder) {
      this.out = out;
      this.objectEncoders = objectEncoders;
      this.valueEncoders = valueEncoders;
      this.fallbackEncoder = fallbackEncoder;
   }

   /**
    * The tag is the value of the ProtoField obtained for the field, cast to ProtoIntValue; a
    * missing ProtoField throws H1.b_2.
    */
   public static int getFieldTag(H1.c field) {
      ProtoField protoField = (ProtoField)field.a(ProtoField.class);
      if (protoField != null) {
         return ((ProtoIntValue)protoField).value;
      } else {
         throw new H1.b_2("Field has no @Protobuf config");
      }
   }

   /**
    * Null is always dropped; skipDefault also drops empty strings, empty byte arrays and zero
    * numbers. Every failure, checked ones included, leaves through rethrow unchanged.
    */
   public final void encodeValue(H1.c field, Object value, boolean skipDefault) {
      try {
         if (value == null) {
            return;
         }

         if (value instanceof CharSequence) {
            CharSequence sequence = (CharSequence)value;
            if (skipDefault && sequence.length() == 0) {
               return;
            }

            // The key byte is tag << 3 | wire type, so for tag 1 a string starts with 0x0A,
            // followed by its UTF-8 length as a varint and then the bytes.
            this.writeVarint32(getFieldTag(field) << 3 | 2);
            byte[] bytes = sequence.toString().getBytes(UTF_8);
            this.writeVarint32(bytes.length);
            this.out.write(bytes);
            return;
         }

         if (value instanceof Collection) {
            // Each element is written as its own field with the same tag, and skipDefault false
            // keeps zeros and empty strings inside the list.
            for (Object item : (Collection)value) {
               this.encodeValue(field, item, false);
            }

            return;
         }

         if (value instanceof Map) {
            // Each entry becomes a nested message through DEFAULT_ENCODER, which writes the key as
            // tag 1 and the value as tag 2 through d, so an empty key or zero value is left out of
            // that entry.
            for (Map.Entry entry : (Set<Map.Entry>)((Map)value).entrySet()) {
               this.encodeNested(DEFAULT_ENCODER, field, entry, false);
            }

            return;
         }

         if (value instanceof Double) {
            double doubleValue = (Double)value;
            // Negative zero equals 0.0 and is skipped, while NaN is written. Doubles use wire type
            // 1 with 8 little-endian bytes, and floats use wire type 5 with 4.
            if (!skipDefault || doubleValue != 0.0D) {
               this.writeVarint32(getFieldTag(field) << 3 | 1);
               this.out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(doubleValue).array());
            }

            return;
         }

         if (value instanceof Float) {
            float floatValue = (Float)value;
            if (!skipDefault || floatValue != 0.0F) {
               this.writeVarint32(getFieldTag(field) << 3 | 5);
               this.out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(floatValue).array());
            }

            return;
         }

         if (value instanceof Number) {
            // Any other Number is widened to long and written as a wire-type-0 varint, so a
            // negative value takes 10 bytes.
            long longValue = ((Number)value).longValue();
            if (!skipDefault || longValue != 0L) {
               ProtoField protoField = (ProtoField)field.a(ProtoField.class);
               if (protoField == null) {
                  throw new H1.b_2("Field has no @Protobuf config");
               }

               this.writeVarint32(((ProtoIntValue)protoField).value << 3);
               this.writeVarint64(longValue);
            }

            return;
         }

         if (value instanceof Boolean) {
            this.encodeInt(field, (Boolean)value ? 1 : 0, skipDefault);
            return;
         }

         if (value instanceof byte[]) {
            byte[] bytes = (byte[])value;
            if (skipDefault && bytes.length == 0) {
               return;
            }

            this.writeVarint32(getFieldTag(field) << 3 | 2);
            this.writeVarint32(bytes.length);
            this.out.write(bytes);
            return;
         }

         // Lookups use the exact runtime class, so a subclass of a registered class falls through.
         H1.d_2 objectEncoder = (H1.d_2)this.objectEncoders.get(value.getClass());
         if (objectEncoder != null) {
            this.encodeNested(objectEncoder, field, value, skipDefault);
            return;
         }

         H1.a_2 valueEncoder = (H1.f)this.valueEncoders.get(value.getClass());
         if (valueEncoder != null) {
            // The single inlineContext is reused; its field and flags are overwritten before every
            // value encoder call.
            InlineEncoderContext context = this.inlineContext;
            context.inlineMode = false;
            context.field = field;
            context.skipDefault = skipDefault;
            valueEncoder.a(value, context);
            return;
         }

         if (value instanceof ProtoEnum) {
            // Enums always pass skipDefault true, so number or ordinal 0 is omitted even inside a
            // collection.
            this.encodeInt(field, ((ProtoEnum)value).getNumber(), true);
            return;
         }

         if (value instanceof Enum) {
            this.encodeInt(field, ((Enum)value).ordinal(), true);
            return;
         }

         this.encodeNested(this.fallbackEncoder, field, value, skipDefault);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Writes a varint field unless value is 0, which is always omitted, and returns this for
    * chaining.
    */
   @Override
   public final H1.e_2 b(H1.c field, long value) throws IOException {
      if (value != 0L) {
         ProtoField protoField = (ProtoField)field.a(ProtoField.class);
         if (protoField == null) {
            throw new H1.b_2("Field has no @Protobuf config");
         }

         this.writeVarint32(((ProtoIntValue)protoField).value << 3);
         this.writeVarint64(value);
      }

      return this;
   }

   /**
    * Booleans and enums end here. A negative int goes through writeVarint32, whose unsigned shift
    * emits it as 5 bytes.
    */
   public final void encodeInt(H1.c field, int value, boolean skipDefault) throws IOException {
      if (!skipDefault || value != 0) {
         ProtoField protoField = (ProtoField)field.a(ProtoField.class);
         if (protoField != null) {
            this.writeVarint32(((ProtoIntValue)protoField).value << 3);
            this.writeVarint32(value);
         } else {
            throw new H1.b_2("Field has no @Protobuf config");
         }
      }
   }

   @Override
   public final H1.e_2 d(H1.c field, Object value) {
      this.encodeValue(field, value, true);
      return this;
   }

   /**
    * The encoder runs twice. The first run has out swapped for a counter to learn the body length,
    * and finally restores out even on failure. The second run writes for real after the tag and
    * length prefix, so the encoder must produce the same bytes both times. An empty body is
    * dropped when skipDefault is set.
    */
   public final void encodeNested(H1.d_2 encoder, H1.c field, Object object, boolean skipDefault) throws IOException {
      long length;
      // first pass only counts the encoded bytes
      try (CountingOutputStream counter = new CountingOutputStream(0)) {
         counter.count = 0L;
         OutputStream previous = this.out;
         this.out = counter;
         try {
            encoder.a(object, this);
         } finally {
            this.out = previous;
         }

         length = counter.count;
      }

      if (skipDefault && length == 0L) {
         return;
      }

      this.writeVarint32(getFieldTag(field) << 3 | 2);
      this.writeVarint64(length);
      encoder.a(object, this);
   }

   /**
    * Writes 7 bits per byte, low group first, setting 0x80 on every byte but the last; 300 becomes
    * 0xAC 0x02.
    */
   public final void writeVarint32(int value) throws IOException {
      for (; (value & ~0x7f) != 0; value >>>= 7) {
         this.out.write(value & 0x7f | 0x80);
      }

      this.out.write(value & 0x7f);
   }

   public final void writeVarint64(long value) throws IOException {
      for (; (~0x7fL & value) != 0L; value >>>= 7) {
         this.out.write((int)value & 0x7f | 0x80);
      }

      this.out.write((int)value & 0x7f);
   }

   // Rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   static {
      // Map entries rely on these: the key descriptor is named key with tag 1, the value
      // descriptor is named value with tag 2, and DEFAULT_ENCODER is the kind-0 entry encoder.
      UTF_8 = Charset.forName("UTF-8");
      HashMap keyProperties = ProtoHelper.mapOf(ProtoField.class, new ProtoIntValue(1));
      KEY_DESCRIPTOR = new H1.c("key", ProtoHelper.toProperty(keyProperties));
      HashMap valueProperties = ProtoHelper.mapOf(ProtoField.class, new ProtoIntValue(2));
      VALUE_DESCRIPTOR = new H1.c("value", ProtoHelper.toProperty(valueProperties));
      DEFAULT_ENCODER = MapEntryEncoder.ENTRY_INSTANCE;
   }
}
