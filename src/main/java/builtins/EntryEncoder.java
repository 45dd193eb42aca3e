/*
 * Encodes one Map.Entry as a small message: encode adds the key, then the value, to the
 * FieldWriter under two fixed fields, and the writer decides how each value is written.
 */
package builtins;

import encoders.FieldWriter;
import encoders.MessageEncoder;

import java.io.IOException;
import java.util.Map;

import proto.encode.ProtobufEncoder;

/** Kind 1 writes a map entry as a message: its key at KEY_FIELD, its value at VALUE_FIELD. */
public final class EntryEncoder implements MessageEncoder<Map.Entry> {
  public final int kind;

  public EntryEncoder(int kind) {
    this.kind = kind;
  }

  @Override
  public void encode(Map.Entry entry, FieldWriter writer) throws IOException {
    writer.add(ProtobufEncoder.KEY_FIELD, entry.getKey());
    writer.add(ProtobufEncoder.VALUE_FIELD, entry.getValue());
  }
}
