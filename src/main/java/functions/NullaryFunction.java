/*
 * No-argument callback returning an untyped Object.
 */
package functions;

public interface NullaryFunction {
  Object call();
}
