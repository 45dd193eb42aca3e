/*
 * Example: plus(null, 5) gives "null5" and plus("a", null) gives "anull".
 */
package runtime;

public final class Strings {
  private Strings() {}

  /** Concatenates as Kotlin's String?.plus does: null stands as "null". */
  public static String plus(String text, Object other) {
    return text + other;
  }
}
