/*
 * Thin wrapper over Trace.isEnabled, which exists from API level 29.
 */
package tracing;

import android.os.Trace;

public final class TraceState {
  private TraceState() {}

  /** Whether app tracing is on, so that sections are worth recording. */
  public static boolean isEnabled() {
    return Trace.isEnabled();
  }
}
