package vpn.bridge;

import calls.ChannelResult;

import com.tortalor.qiao_vpn.MainActivity;

import functions.BinaryFunction;

import kotlin.Unit;

/**
 * Answers the start call it was created with, once the tunnel reports success or failure.
 */
public final class TunnelStartCallback implements BinaryFunction {
  public final MainActivity activity;
  public final ChannelResult result;

  public TunnelStartCallback(MainActivity host, ChannelResult callback) {
      this.activity = host;
      this.result = callback;
  }

  @Override
  public final Object onTunnelStarted(Object startedValue, Object messageValue) {
    boolean success = (Boolean)startedValue;
    String reason = (String)messageValue;
    MainActivity activity = this.activity;
    ChannelResult pending = activity.startResult;
    // Only answer the call this callback was created for.
    if (pending != null && pending == this.result) {
      // Cleared before answering, so the call gets exactly one reply.
      activity.startResult = null;
      if (success) {
          pending.success(null);
      } else {
          pending.error("tunnel", "Could not start the tunnel.", (Object)null);
      }
      return Unit.INSTANCE;
    }

    return Unit.INSTANCE;
  }
}
