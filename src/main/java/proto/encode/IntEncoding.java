/*
 * There is a single constant, so every integer here is written the DEFAULT way.
 */
package proto.encode;

/** How integers are written: DEFAULT is a plain varint. */
public enum IntEncoding {
  DEFAULT
}
