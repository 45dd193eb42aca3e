/*
 * Carries one payload to the main thread for the status stream's listener; any kind other than 1
 * does nothing.
 */
package dispatch;

import handlers.EventEmitter;

import vpn.bridge.StatusStreamHandler;

/** Runs on the main thread; kind 1 sends a phase event to the status stream's listener. */
public final class DispatchTask implements Runnable {
  public final int kind;
  public final Object payload;

  public DispatchTask(int kind, Object payload) {
    this.kind = kind;
    this.payload = payload;
  }

  @Override
  public final void run() {
    // The sink is read when the task runs, not when it is posted, so the event goes to whoever
    // listens at that moment.
    EventEmitter sink = StatusStreamHandler.eventSink;
    // Events posted while nobody listens are dropped.
    if (kind == 1 && sink != null) {
      sink.success(payload);
    }
  }
}
