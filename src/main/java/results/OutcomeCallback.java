/*
 * The parameter is untyped; MainActivity passes an ActivityOutcome.
 */
package results;

/** Receives the outcome of the VPN permission request, an ActivityOutcome. */
public interface OutcomeCallback {
  void onVpnPermissionResult(Object outcome);
}
