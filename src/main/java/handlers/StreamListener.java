/*
 * onListen supplies the sink that events go to; onCancel ends that sending.
 */
package handlers;

/** Side of the UI channel's event stream that starts and stops sending to a listener. */
public interface StreamListener {
  void onListen(EventEmitter sink);

  void onCancel();
}
