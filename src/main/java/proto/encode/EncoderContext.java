/*
 * A ScalarEncoder writes its single value through this context, which forwards it to
 * ProtobufEncoder.encodeValue with the current field and skipDefault.
 */
package proto.encode;

import encoders.EncodeException;
import encoders.FieldSpec;

import java.io.IOException;

/** Lets a scalar encoder write the one value of the field being encoded. */
public final class EncoderContext {
  public final ProtobufEncoder encoder;
  public boolean inlined;
  public FieldSpec field;
  public boolean skipDefault;

  public EncoderContext(ProtobufEncoder encoder) {
    this.encoder = encoder;
  }

  public EncoderContext add(Object value) throws IOException {
    // inlined marks the context as used, so one context serves one value only.
    if (inlined) {
      throw new EncodeException("Cannot encode a second value in one field");
    }
    inlined = true;
    encoder.encodeValue(field, value, skipDefault);
    return this;
  }
}
