/*
 * DispatchTask passes status payloads to it on the main thread.
 */
package handlers;

/** Receives the events of a stream; handed in by the channel's caller. */
public interface EventEmitter {
  void success(Object event);
}
