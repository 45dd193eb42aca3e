/*
 * Holds static state for the status event stream and posts tunnel events to the main thread. An
 * instance with kind 2 stores the listener's sink in eventSink on listen and clears it on cancel,
 * while INSTANCE, with kind 0, ignores both. postStatus queues a StartResultNotifier that answers
 * pendingCallback. postPhase queues a phase map, with an optional code, through DispatchTask.
 */
package vpn.bridge;

import android.os.Handler;
import android.os.Looper;

import dispatch.DispatchTask;

import handlers.EventEmitter;
import handlers.StreamListener;

import java.util.HashMap;

public final class StatusStreamHandler implements StreamListener {
  public static final StatusStreamHandler INSTANCE = new StatusStreamHandler(0);
  public static EventEmitter eventSink;
  /**
   * Set elsewhere and consumed then cleared by StartResultNotifier on the main thread.
   */
  public static TunnelStartCallback pendingCallback;
  public static final Object lock = new Object();
  public final int kind;

  public StatusStreamHandler(int kind) {
    this.kind = kind;
  }

  @Override
  public void onListen(EventEmitter sink) {
    switch (kind) {
      case 2:
        eventSink = sink;
        return;
      default:
        return;
    }
  }

  @Override
  public void onCancel() {
    switch (kind) {
      case 2:
        eventSink = null;
        return;
      default:
        return;
    }
  }

  private final void attach(EventEmitter sink) {}

  private final void reset() {}

  public static void postStatus(String status, boolean started) {
    // A new main-looper Handler on each call, so the work runs later and never inline, even when
    // the caller is already on the main thread.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new StartResultNotifier(status, started));
  }

  public static void postPhase(int omittedArguments, String phase, String reason) {
    String code;
    // Bit 0x4 marks the reason argument as left out.
    if ((omittedArguments & 0x4) != 0){
      code = null;
    } else {
      code = reason;
    }

    // For example, postPhase(0, "connected", "x") yields {phase=connected, code=x}.
    HashMap phaseEvent = new HashMap();
    phaseEvent.put("phase", phase);
    if (code != null) {
      phaseEvent.put("code", code);
    }

    Handler handler = new Handler(Looper.getMainLooper());
    // With bit 0x4 set, as in 6, the reason is dropped and the event holds only the phase.
    handler.post(new DispatchTask(1, phaseEvent));
  }
}
