/*
 * Writes objects as protobuf wire-format bytes to output, choosing an encoding from the value's
 * runtime type. encodeValue handles strings, collections, maps, numbers, booleans and byte arrays
 * directly. After those it tries per-class message encoders, then per-class scalar encoders, then
 * numbered values and enums, and finally the fallback encoder. Nested messages go through
 * encodeNested, which encodes twice: once into a counting stream to learn the length, then for
 * real. Tags come from the ProtobufConfig stored under Protobuf.class in each FieldSpec, and a
 * field without one raises EncodeException.
 */
package proto.encode;

import builtins.EntryEncoder;

import encoders.BaseEncoder;
import encoders.EncodeException;
import encoders.FieldSpec;
import encoders.FieldWriter;
import encoders.MessageEncoder;
import encoders.ScalarEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import numbering.NumberedValue;

public final class ProtobufEncoder implements FieldWriter {

  /**
   * Map entries are encoded as nested messages with the key on field 1 and the value on field 2,
   * the protobuf map layout.
   */
  public static final FieldSpec KEY_FIELD;
  public static final FieldSpec VALUE_FIELD;
  public static final EntryEncoder MAP_ENTRY_ENCODER;

  static {
    ProtobufConfig keyConfig = new ProtobufConfig(1);
    HashMap keyProperties = new HashMap();
    keyProperties.put(Protobuf.class, keyConfig);
    KEY_FIELD = new FieldSpec("key", Collections.unmodifiableMap(new HashMap(keyProperties)));
    ProtobufConfig valueConfig = new ProtobufConfig(2);
    HashMap valueProperties = new HashMap();
    valueProperties.put(Protobuf.class, valueConfig);
    VALUE_FIELD = new FieldSpec("value", Collections.unmodifiableMap(new HashMap(valueProperties)));
    MAP_ENTRY_ENCODER = new EntryEncoder(1);
  }

  /**
   * Not final because encodeNested points it at a counting stream and restores it afterwards, so
   * one encoder must not be used by two threads at once.
   */
  public OutputStream output;
  public final HashMap objectEncoders;
  public final HashMap valueEncoders;
  public final MessageEncoder fallbackEncoder;
  public static final Charset UTF_8 = Charset.forName("UTF-8");
  /**
   * One context shared by all scalar encoders; encodeValue overwrites its inlined, field and
   * skipDefault before each use.
   */
  public final EncoderContext encoderContext = new EncoderContext(this);

  public ProtobufEncoder(
      ByteArrayOutputStream output,
      HashMap objectEncoders,
      HashMap valueEncoders,
      MessageEncoder fallbackEncoder) {
    this.output = output;
    this.objectEncoders = objectEncoders;
    this.valueEncoders = valueEncoders;
    this.fallbackEncoder = fallbackEncoder;
  }

  /**
   * Returns the tag or throws EncodeException; encodeInt, encodeValue and addLong repeat the same
   * lookup inline.
   */
  public static int encodeTag(FieldSpec field) {
    Protobuf annotation = (Protobuf) field.properties.get(Protobuf.class);
    if (annotation == null) {
      throw new EncodeException("Field has no @Protobuf config");
    } else {
      return ((ProtobufConfig) annotation).tag;
    }
  }

  @Override
  public final FieldWriter add(FieldSpec field, Object obj) throws IOException {
    // Passes skipDefault true, so a top-level zero, empty or false value writes nothing.
    encodeValue(field, obj, true);
    return this;
  }

  public final void encodeInt(FieldSpec field, int value, boolean skipDefault) throws IOException {
    // With skipDefault false, a zero is still written as the tag followed by a single 0x00 byte.
    if (!skipDefault || value != 0) {

      Protobuf annotation =
          (Protobuf) field.properties.get(Protobuf.class);
      if (annotation == null) {
        throw new EncodeException("Field has no @Protobuf config");
      } else {
        ProtobufConfig protoConfig = (ProtobufConfig) annotation;
        // Wire type 0 is varint: tag 3 gives (3 << 3) | 0 = 24, written as the one byte 0x18.
        this.writeVarint32(protoConfig.tag << 3 | 0);
        this.writeVarint32(value);
      }
    }
  }

  public final void encodeValue(FieldSpec field, Object value, boolean skipDefault) throws IOException {
    if (value == null) {
      return;
    } else {
      if (value instanceof CharSequence) {
        CharSequence charSequence = (CharSequence) value;
        if (skipDefault && charSequence.length() == 0) {
          return;
        }

        // Wire type 2 is length-delimited: tag, then the UTF-8 byte length (not the char count),
        // then the bytes. For example, "é" is one char but two bytes, so the length written is 2.
        writeVarint32((encodeTag(field) << 3) | 2);
        byte[] bytes = charSequence.toString().getBytes(UTF_8);
        writeVarint32(bytes.length);
        output.write(bytes);
        return;
      }

      if (value instanceof Collection) {
        Collection<?> collection = (Collection<?>) value;
        // Each element becomes its own occurrence of the same field, never packed. skipDefault is
        // false here, so zeros and empty strings inside the list are kept.
        for (Object item : collection) {
          encodeValue(field, item, false);
        }
        return;
      }

      if (value instanceof Map) {
        Map<?, ?> map = (Map<?, ?>) value;
        // Each entry becomes a separate nested message on this field, written even when empty
        // because skipDefault is false.
        for (Map.Entry<?, ?> entry : map.entrySet()) {
          encodeNested(MAP_ENTRY_ENCODER, field, entry, false);
        }
        return;
      }

      if (value instanceof Double) {
        double doubleValue = ((Double) value).doubleValue();
        if (skipDefault && doubleValue == 0.0) {
          return;
        }

        // Wire type 1 is fixed 64-bit: the double's IEEE bits go out as 8 little-endian bytes.
        writeVarint32((encodeTag(field) << 3) | 1);
        byte[] bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(doubleValue).array();
        output.write(bytes);
        return;
      }

      if (value instanceof Float) {
        float floatValue = ((Float) value).floatValue();
        // -0.0f == 0.0f holds in Java, so negative zero is skipped as a default too.
        if (skipDefault && floatValue == 0.0f) {
          return;
        }

        // Wire type 5 is fixed 32-bit: 4 little-endian bytes.
        writeVarint32((encodeTag(field) << 3) | 5);
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(floatValue).array();
        output.write(bytes);
        return;
      }

      // Reached by every Number other than Double and Float; all of them go out as a varint of
      // their long value.
      if (value instanceof Number) {
        long longValue = ((Number) value).longValue();
        if (skipDefault && longValue == 0L) {
          return;
        }

        Protobuf protobufAnnotation = (Protobuf) field.properties.get(Protobuf.class);
        if (protobufAnnotation == null) {
          throw new EncodeException("Field has no @Protobuf config");
        }

        writeVarint32((((ProtobufConfig) protobufAnnotation).tag << 3) | 0);
        // The 64-bit writer keeps bits above 32. Its shift is unsigned, so a negative value takes
        // 10 bytes.
        writeVarint64(longValue);
        return;
      }

      if (value instanceof Boolean) {
        // Booleans go out as varint 1 or 0, and false counts as the default.
        encodeInt(field, ((Boolean) value).booleanValue() ? 1 : 0, skipDefault);
        return;
      }

      if (value instanceof byte[]) {
        byte[] bytes = (byte[]) value;
        if (skipDefault && bytes.length == 0) {
          return;
        }

        writeVarint32((encodeTag(field) << 3) | 2);
        writeVarint32(bytes.length);
        output.write(bytes);
        return;
      }

      // Lookup is by exact runtime class, so a subclass of a registered type does not match here.
      MessageEncoder objectEncoder = (MessageEncoder) objectEncoders.get(value.getClass());
      if (objectEncoder != null) {
        encodeNested(objectEncoder, field, value, skipDefault);
        return;
      }

      BaseEncoder valueEncoder = (ScalarEncoder) valueEncoders.get(value.getClass());
      if (valueEncoder != null) {
        encoderContext.inlined = false;
        encoderContext.field = field;
        encoderContext.skipDefault = skipDefault;
        valueEncoder.encode(value, encoderContext);
        return;
      }

      // Numbered values and enums always skip zero whatever skipDefault says, so an enum with
      // ordinal 0 is never written, even inside a collection.
      if (value instanceof NumberedValue) {
        encodeInt(field, ((NumberedValue) value).number, true);
        return;
      }

      if (value instanceof Enum) {
        encodeInt(field, ((Enum) value).ordinal(), true);
        return;
      }

      encodeNested(fallbackEncoder, field, value, skipDefault);
    }
  }

  @Override
  public final FieldWriter addLong(FieldSpec field, long value) throws IOException {
      // Zero is always skipped here, whereas encodeValue can be told to keep it.
      if (value == 0L) {
            return this;
        }

      Protobuf annotation
          = (Protobuf) field.properties.get(Protobuf.class);
      if (annotation == null) {
        throw new EncodeException("Field has no @Protobuf config");
      } else {
        this.writeVarint32(((ProtobufConfig) annotation).tag << 3 | 0);
        this.writeVarint64(value);
        return this;
      }
  }

  // Encodes once into a counter to learn the length prefix, then encodes again for real.
  public final void encodeNested(
    MessageEncoder encoder, FieldSpec field, Object obj, boolean skipDefault)
      throws IOException {
    // The first encode pass adds to this count, and its total becomes the length prefix.
    CountingOutputStream counter = new CountingOutputStream();
    counter.count = 0L;
    long length;

    try {
      OutputStream previous = this.output;
      this.output = counter;

      try {
        // The encoder receives this writer, so the fields it writes land in counter; the finally
        // restores the real stream even if it throws.
        encoder.encode(obj, this);
      } finally {
        this.output = previous;
      }
      length = counter.count;
    } catch (Throwable failure) {
      try {
        counter.close();
      } catch (Throwable closeFailure) {
        failure.addSuppressed(closeFailure);
      }

      throw failure;
    }

    counter.close();
    // An empty nested message is dropped only when skipDefault is true; map entries pass false, so
    // they are always written.
    if (skipDefault && length == 0L) {
      return;
    }
    this.writeVarint32(encodeTag(field) << 3 | 2);
    // For example, a 300-byte message on tag 2 writes 0x12, then 0xAC 0x02, then the second pass's
    // bytes. Both passes must produce identical output, or the prefix will not match.
    this.writeVarint64(length);
    encoder.encode(obj, this);
  }

  /**
   * Writes seven bits per byte, low group first, with the high bit set on every byte but the last:
   * 300 gives 0xAC 0x02. The shift is unsigned, so a negative int ends after five bytes.
   */
  public final void writeVarint32(int value) throws IOException {
    while ((value & ~0x7F) != 0) {
      output.write((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    output.write(value & 0x7F);
  }

  public final void writeVarint64(long value) throws IOException {
    while ((value & ~0x7FL) != 0L) {
      // The int cast keeps the low 32 bits, which include the seven being masked.
      output.write((((int) value) & 0x7F) | 0x80);
      value >>>= 7;
    }
    output.write(((int) value) & 0x7F);
  }
}
