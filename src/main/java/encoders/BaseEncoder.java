/*
 * Shared shape of MessageEncoder and ScalarEncoder, which differ only in their context type.
 */
package encoders;

import java.io.IOException;

/** Writes a value of type T through a context of type C. */
public interface BaseEncoder<T, C> {
  void encode(T value, C context) throws IOException;
}
