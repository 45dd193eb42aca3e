/*
 * Handles method calls arriving on a channel and completes the VPN consent flow. onMethodCall
 * answers simple queries directly. For start, it either starts the tunnel or parks result and
 * config on the activity and launches the system consent screen. onVpnPermissionResult later takes
 * that parked pair, clears it, and either starts the tunnel or reports vpn_denied. A null or
 * unknown method name gets notImplemented.
 */
package vpn.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;

import calls.ChannelCall;
import calls.ChannelResult;

import com.tortalor.qiao_vpn.MainActivity;
import com.tortalor.qiao_vpn.QiaoVpnService;

import handlers.CallHandler;

import hev.htproxy.TProxyService;

import java.io.File;

import results.ActivityOutcome;
import results.OutcomeCallback;

import text.StringMatch;

public final class VpnMethodHandler implements OutcomeCallback, CallHandler {
  public final MainActivity activity;

  public VpnMethodHandler(MainActivity host) {
    this.activity = host;
  }

  @Override
  public void onVpnPermissionResult(Object resultObject) {
    ActivityOutcome activityResult = (ActivityOutcome) resultObject;
    // Both are read and cleared before any check, so a late or repeated result never reuses a
    // parked call.
    ChannelResult pendingResult = activity.pendingResult;
    String pendingConfig = activity.pendingConfig;

    activity.pendingResult = null;
    activity.pendingConfig = null;

    // Without a parked result there is no caller to answer.
    if (pendingResult == null) {
      return;
    }

    // A denial, or a config that is gone, ends with vpn_denied.
    if (activityResult.resultCode == Activity.RESULT_OK && pendingConfig != null) {
      activity.startTunnel(pendingConfig, pendingResult);
      return;
    }

    pendingResult.error("vpn_denied", "VPN permission is required.", null);
  }

  @Override
  public void onMethodCall(ChannelCall call, ChannelResult result) {
    String method = call.method;
    if (method != null) {
      switch (method) {
        case "coreAlive":
            QiaoVpnService service = QiaoVpnService.instance;
            // Alive needs all three: a service instance, its core process running, and
            // TProxyService reporting itself running; any missing one gives false.
            Process coreProcess = service != null ? service.coreProcess : null;
            boolean alive = coreProcess != null
                && coreProcess.isAlive()
                && TProxyService.TProxyIsRunning();
            result.success(alive);
            return;
        case "corePath":
            // Looks for the core library in the app's native library directory; null tells the
            // caller it is absent rather than signalling an error.
            File corePath = new File(
                activity.getApplicationInfo().nativeLibraryDir,
                "libsing-box.so"
            );
            if (corePath.isFile()) {
              result.success(corePath.getAbsolutePath());
            } else {
              result.success(null);
            }
            return;
        case "start":
            String tunnelConfig = (String) call.argument("config");
            // Both null and empty config fail with bad_args before any permission prompt.
            if (tunnelConfig == null || tunnelConfig.length() == 0) {
              result.error("bad_args", "missing config", null);
              return;
            }
            // Stored before consent, so it stays set even if consent is later denied.
            activity.selectedCity = (String) call.argument("city");
            // prepare returns null when consent is already granted, and the tunnel then starts at
            // once with this same result.
            Intent systemIntent = VpnService.prepare(activity);
            if (systemIntent != null) {
              // Ask for VPN consent first; the outcome arrives in onVpnPermissionResult.
              activity.pendingResult = result;
              activity.pendingConfig = tunnelConfig;
              activity.vpnPermissionLauncher.launch(systemIntent, null);
            } else {
              activity.startTunnel(tunnelConfig, result);
            }
            return;

        case "stop":
            // The stop goes to the service as an intent action, so this returns before the service
            // has stopped, and the disconnected phase is posted straight away.
            activity.startService(
               new Intent(activity, QiaoVpnService.class)
                .setAction("com.tortalor.vpn.STOP")
            );
            StatusStreamHandler.postPhase(
                6,
                "disconnected",
                null
            );
            result.success(null);
            return;

        case "ping":
          // A fixed -1 is returned; no measurement is made here.
          result.success(-1);
          return;

        case "isCellular":
          ConnectivityManager connectivity;
          Object systemService = activity.getSystemService(Context.CONNECTIVITY_SERVICE);
          // A result that is not a ConnectivityManager, including null, leaves connectivity null
          // and the answer false.
          if (systemService instanceof ConnectivityManager) {
            connectivity = (ConnectivityManager)systemService;
          } else {
            connectivity = null;
          }

          // Cellular only when no Wi-Fi or Ethernet transport is also present.
          boolean cellular = false;
          if (connectivity != null) {
              Network activeNetwork = connectivity.getActiveNetwork();
              if (activeNetwork != null) {
                  NetworkCapabilities capabilities =
                      connectivity.getNetworkCapabilities(activeNetwork);
                  // No active network or no capabilities gives false.
                  if (capabilities != null
                      && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                      && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                      && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    cellular = true;
                  }
              }
          }

          result.success(cellular);
          return;

        case "deviceName":
          result.success(Build.MODEL);
          return;

        case "openUrl":
          // The URL is the whole arguments value, not a named argument, and anything that is not a
          // String is treated as missing.
          Object url = call.arguments;
          if (!(url instanceof String)) {
            url = null;
          }
          String urlString = (String) url;
          if (urlString != null
              && urlString.length() != 0
              && StringMatch.startsWith(urlString, "https://")) {
            // If no app handles the link, startActivity throws and the exception propagates before
            // result.success.
            activity.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
            );
            result.success(null);
            return;

          }
          result.error("bad_args", "https only", null);
          return;

        default:
          break;
      }
    }

    // Reached for a null method and for any name not listed above.
    result.notImplemented();
  }
}
