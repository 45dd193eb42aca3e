/*
 * MainActivity wraps onActivityResult's result code in this for the method handler.
 */
package results;

/** The result code an activity started for a result finished with. */
public final class ActivityOutcome {
  public final int resultCode;

  public ActivityOutcome(int resultCode) {
    this.resultCode = resultCode;
  }
}
