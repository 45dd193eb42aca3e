/*
 * The class is not final, so other types can extend it and be written by their number.
 */
package numbering;

/** A value written as its number, as a protobuf enum is. */
public class NumberedValue {
  public final int number;

  public NumberedValue(int number) {
    this.number = number;
  }
}
