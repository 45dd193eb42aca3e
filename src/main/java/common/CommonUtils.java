/*
 * Small helpers for trace labels and for writing text to a file or a stream.
 */
package common;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import kotlin.io.FilesKt;

import text.CharsetDefaults;

public final class CommonUtils {
  /** Android rejects trace section names longer than this. */
  private static final int MAX_TRACE_LABEL = 127;

  private CommonUtils() {}

  public static String traceSectionName(String name) {
    // Example: a 130-character name keeps its first 127 characters; a name of 127 or fewer comes
    // back unchanged.
    return name.length() <= MAX_TRACE_LABEL ? name : name.substring(0, MAX_TRACE_LABEL);
  }

  /** Replaces the file's content with the text in UTF-8. */
  public static void writeText(File file, String text) {
    FilesKt.writeText(file, text, CharsetDefaults.UTF_8);
  }

  public static void writeString(OutputStream stream, String text, Charset charset)
      throws IOException {
    // Writes the encoded bytes in one call and neither flushes nor closes the stream.
    stream.write(text.getBytes(charset));
  }
}
