/*
 * Finds an encoding's size by writing it here instead of to real output.
 */
package proto.encode;

import java.io.OutputStream;

/** Discards what is written and counts the bytes. */
public final class CountingOutputStream extends OutputStream {
  public long count;

  @Override
  public void write(int b) {
    count++;
  }

  @Override
  public void write(byte[] bytes, int offset, int length) {
    // Only the length counts; the offset and the contents are ignored.
    count += length;
  }
}
