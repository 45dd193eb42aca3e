/*
 * AppInitializer throws it for a cycle, an unknown class or a failing create.
 */
package failures;

/** A component could not be initialized; wraps the cause. */
public final class InitializationException extends RuntimeException {
  public InitializationException(Throwable cause) {
    super(cause);
  }
}
