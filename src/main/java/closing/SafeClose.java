/*
 * Closes a resource at the end of a block so that a close failure never hides the block's own
 * failure.
 */
package closing;

import java.io.Closeable;
import java.io.IOException;

public final class SafeClose {
  private SafeClose() {}

  /** Closes after a failure; a failure to close is kept on that cause as suppressed. */
  public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
    if (closeable == null) {
      return;
    }
    // With no earlier failure, a close failure is thrown to the caller.
    if (cause == null) {
      closeable.close();
      return;
    }
    try {
      closeable.close();
    } catch (Throwable closeFailure) {
      cause.addSuppressed(closeFailure);
    }
  }
}
