/*
 * Carries one UI call to a CallHandler; arguments is a map of named values, a single value such as
 * a URL string, or null.
 */
package calls;

import java.util.Map;

/** One call on the UI channel: a method name and its arguments. */
public final class ChannelCall {
  public final String method;
  public final Object arguments;

  public ChannelCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** Reads one value from map arguments; null when there are no arguments. */
  public Object argument(String key) {
    // Needs map arguments here, because a single value fails the cast.
    return arguments == null ? null : ((Map) arguments).get(key);
  }
}
