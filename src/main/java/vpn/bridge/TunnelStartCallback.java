/*
 * Answers a pending start call on the activity once the tunnel reports whether it started. It
 * replies only while activity.startResult is still the ChannelResult it was built with, and clears
 * that field first so the reply is sent once. A failure is reported with the code tunnel.
 */
package vpn.bridge;

import calls.ChannelResult;

import com.tortalor.qiao_vpn.MainActivity;

import functions.BinaryFunction;

import kotlin.Unit;

public final class TunnelStartCallback implements BinaryFunction {
  public final MainActivity activity;
  public final ChannelResult result;

  public TunnelStartCallback(MainActivity activity, ChannelResult result) {
      this.activity = activity;
      this.result = result;
  }

  @Override
  public final Object onTunnelStarted(Object startedValue, Object messageValue) {
    // Unboxing throws NullPointerException for null and ClassCastException for a non-Boolean.
    boolean success = (Boolean)startedValue;
    ChannelResult pending = activity.startResult;
    // Only answer the call this callback was created for.
    if (pending != null && pending == this.result) {
      activity.startResult = null;
      if (success) {
          pending.success(null);
      } else {
          pending.error("tunnel", "Could not start the tunnel.", null);
      }
      return Unit.INSTANCE;
    }

    return Unit.INSTANCE;
  }
}
