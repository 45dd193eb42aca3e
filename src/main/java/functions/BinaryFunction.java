/*
 * Two-argument callback; its arguments and result are untyped Objects.
 */
package functions;

public interface BinaryFunction {
  Object onTunnelStarted(Object started, Object message);
}
