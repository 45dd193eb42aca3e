/*
 * Both add methods return a writer, so a MessageEncoder can chain its fields.
 */
package encoders;

import java.io.IOException;

/** What a MessageEncoder writes its fields to. */
public interface FieldWriter {
  FieldWriter add(FieldSpec field, Object value) throws IOException;

  FieldWriter addLong(FieldSpec field, long value) throws IOException;
}
