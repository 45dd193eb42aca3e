/*
 * Pins the exact bytes ProtobufEncoder writes, as hex text, for scalars, lists, maps, nested
 * messages, custom encoders and numbered values. Each test uses field tags 1 (X) and 2 (Y), so
 * every key byte is tag shifted left 3 bits or'd with the wire type. The encoder looks up message
 * and scalar encoders by class in the two maps, which tests fill before calling hex. Any unknown
 * type reaches a fallback that throws.
 */
package proto.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import encoders.EncodeException;
import encoders.FieldSpec;
import encoders.MessageEncoder;
import encoders.ScalarEncoder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import numbering.NumberedValue;

import org.junit.Test;

public class ProtobufEncoderTest {
  /**
   * Lets a test pass its writes as a lambda that may throw checked exceptions.
   */
  interface Fields {
    void write(ProtobufEncoder encoder) throws Exception;
  }

  static final class Point {
    final int x;
    final int y;

    Point(int x, int y) {
      this.x = x;
      this.y = y;
    }
  }

  static final class Celsius {
    final double degrees;

    Celsius(double degrees) {
      this.degrees = degrees;
    }
  }

  enum Color { NONE, RED, GREEN }

  private static final FieldSpec X = field(1);
  private static final FieldSpec Y = field(2);
  private final HashMap<Class<?>, Object> messages = new HashMap<>();
  private final HashMap<Class<?>, Object> scalars = new HashMap<>();
  /**
   * Counts calls to the Point encoder to show how many passes a nested message takes.
   */
  private int pointPasses;

  /**
   * The tag comes from the ProtobufConfig under the Protobuf key; the name is only the letter f
   * and the tag.
   */
  private static FieldSpec field(int tag) {
    return new FieldSpec("f" + tag, Map.of(Protobuf.class, new ProtobufConfig(tag)));
  }

  private String hex(Fields fields) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MessageEncoder<Object> fallback = (value, writer) -> {
      throw new EncodeException("no encoder for " + value.getClass().getSimpleName());
    };
    // A new encoder and output stream are made per call, but both maps are shared across the calls
    // in a test.
    fields.write(new ProtobufEncoder(out, messages, scalars, fallback));
    StringBuilder text = new StringBuilder();
    for (byte b : out.toByteArray()) {
      text.append(String.format("%02X", b));
    }
    return text.toString();
  }

  @Test
  public void scalarsAndSkippedDefaults() throws Exception {
    assertEquals("0A02C3A9", hex(e -> e.add(X, "é")));
    // 300 is 100101100 in binary; its low seven bits 0x2C get the continuation bit to give AC, and
    // 300>>7 is 02.
    assertEquals("08AC02", hex(e -> e.add(X, 300)));
    // A negative value is sign-extended to 64 bits, so -1 takes ten varint bytes.
    assertEquals("08FFFFFFFFFFFFFFFFFF01", hex(e -> e.add(X, -1L)));
    assertEquals("08FFFFFFFFFFFFFFFFFF01", hex(e -> e.addLong(X, -1L)));
    // Key 09 is tag 1 with wire type 1, followed by the double in little-endian order; a float
    // uses wire type 5, which gives key 0D.
    assertEquals("09000000000000F03F", hex(e -> e.add(X, 1.0)));
    assertEquals("0D0000803F", hex(e -> e.add(X, 1.0f)));
    assertEquals("0801", hex(e -> e.add(X, true)));
    assertEquals("0A020102", hex(e -> e.add(X, new byte[] {1, 2})));
    // Every default is skipped, including negative zero and null.
    for (Object empty : Arrays.asList("", 0, 0L, -0.0, 0f, false, new byte[0], null)) {
      assertEquals("", hex(e -> e.add(X, empty)));
    }
    assertEquals("", hex(e -> e.addLong(X, 0L)));
  }

  @Test
  public void repeatedFieldsKeepDefaultsAndMapsAreEntries() throws Exception {
    // Inside a list a zero is still written, unlike a lone field.
    assertEquals("08000801", hex(e -> e.add(X, List.of(0, 1))));
    assertEquals("", hex(e -> e.add(X, List.of())));
    // Each entry is a message: key at 1, value at 2; a zero value is skipped inside it.
    assertEquals("12050A01611001", hex(e -> e.add(Y, Map.of("a", 1))));
    // The value 0 is left out of the entry, so its length drops to 3.
    assertEquals("12030A0162", hex(e -> e.add(Y, Map.of("b", 0))));
  }

  @Test
  public void nestedMessagesAndScalarEncoders() throws Exception {
    messages.put(Point.class, (MessageEncoder<Point>) (point, writer) -> {
      pointPasses++;
      writer.add(X, point.x).add(Y, point.y);
    });
    scalars.put(Celsius.class, (ScalarEncoder<Celsius>) (c, context) -> context.add(c.degrees));

    // Counted once for the length, then written.
    assertEquals("12050803109601", hex(e -> e.add(Y, new Point(3, 150))));
    // Key 12 is tag 2 with wire type 2; the length 05 covers 08 03 10 96 01, where 150 is written
    // as 96 01.
    assertEquals(2, pointPasses);
    // An empty message is left out at the top, written with length 0 in a list.
    assertEquals("", hex(e -> e.add(X, new Point(0, 0))));
    assertEquals("0A00", hex(e -> e.add(X, List.of(new Point(0, 0)))));

    // The scalar encoder's value takes field Y's own key, 11, which is tag 2 with wire type 1.
    assertEquals("11000000000000F03F", hex(e -> e.add(Y, new Celsius(1.0))));
    scalars.put(Celsius.class,
        (ScalarEncoder<Celsius>) (c, context) -> context.add(c.degrees).add(c.degrees));
    // Adding two values from one scalar encoder makes the encode throw.
    assertThrows(EncodeException.class, () -> hex(e -> e.add(Y, new Celsius(1.0))));
  }

  @Test
  public void numberedValuesAndEnumsSkipZero() throws Exception {
    assertEquals("0805", hex(e -> e.add(X, new NumberedValue(5))));
    // GREEN is written as 2, its position in the enum.
    assertEquals("0802", hex(e -> e.add(X, Color.GREEN)));
    // Zero-valued numbered values and enums are skipped even inside a list, so only RED remains.
    assertEquals("0801", hex(e -> e.add(X, List.of(new NumberedValue(0), Color.NONE, Color.RED))));
  }

  @Test
  public void unconfiguredFieldsAndUnknownValuesFail() throws Exception {
    FieldSpec bare = new FieldSpec("bare", Map.of());
    // With no Protobuf config the field has no tag, so every scalar kind fails.
    for (Object value : Arrays.asList("a", 1, 1.0, true, new byte[] {1})) {
      assertThrows(EncodeException.class, () -> hex(e -> e.add(bare, value)));
    }
    EncodeException unknown =
        assertThrows(EncodeException.class, () -> hex(e -> e.add(X, new Object())));
    // The message comes from the fallback in hex, which shows that unknown types reach it.
    assertEquals("no encoder for Object", unknown.getMessage());
  }
}
