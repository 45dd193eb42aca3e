package support;

import java.io.Reader;

import kotlin.io.TextStreamsKt;

public final class ReaderText {
  private ReaderText() {}

  /** Reads the reader to its end; the reader is left open. */
  public static String readText(Reader reader) {
    return TextStreamsKt.readText(reader);
  }
}
