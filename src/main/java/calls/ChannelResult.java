/*
 * Three reply forms: a value, an error with code and message, or an unknown method.
 */
package calls;

/** The reply to one channel call; handed in by the channel's caller. */
public interface ChannelResult {
  void success(Object result);

  void error(String code, String message, Object details);

  void notImplemented();
}
