/*
 * Each call arrives with the ChannelResult it is answered through.
 */
package handlers;

import calls.ChannelCall;
import calls.ChannelResult;

/** Answers the calls that arrive on the UI channel. */
public interface CallHandler {
  void onMethodCall(ChannelCall call, ChannelResult result);
}
