/*
 * Example: "\n  a\n    b\n" becomes "a\n  b".
 */
package text;

import kotlin.text.StringsKt;

public final class Indent {
  private Indent() {}

  /** Drops the indent common to all lines, and a blank first and last line. */
  public static String trimIndent(String text) {
    return StringsKt.trimIndent(text);
  }
}
