/*
 * Case-sensitive prefix test, since ignoreCase is passed as false.
 */
package text;

import kotlin.text.StringsKt;

public final class StringMatch {
  private StringMatch() {}

  public static boolean startsWith(String text, String prefix) {
    return StringsKt.startsWith(text, prefix, false);
  }
}
