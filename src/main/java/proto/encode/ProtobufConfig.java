/*
 * Implements the Protobuf annotation interface as a plain object carrying one field tag, which
 * ProtobufEncoder reads from FieldSpec property maps. Equality depends only on the tag, while
 * hashCode and toString also fold in IntEncoding.DEFAULT.
 */
package proto.encode;

public final class ProtobufConfig implements Protobuf {
  /**
   * Field number; the encoder shifts it left by three and puts the wire type in the low bits.
   */
  public final int tag;

  public ProtobufConfig(int tag) {
      this.tag = tag;
  }

  @Override
  public final Class annotationType() {
      return Protobuf.class;
  }

  @Override
  public final boolean equals(Object other) {
    if (this != other) {
      if (other instanceof Protobuf) {
        ProtobufConfig config = (ProtobufConfig) other;
        if (this.tag == config.tag) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
      return (this.tag ^ 0xde0d66) + (IntEncoding.DEFAULT.hashCode() ^ 0x79ad669e);
  }

  @Override
  public final String toString() {
      return "@com.google.firebase.encoders.proto.Protobuf(tag=" + this.tag + "intEncoding=" + IntEncoding.DEFAULT + ")";
  }
}
