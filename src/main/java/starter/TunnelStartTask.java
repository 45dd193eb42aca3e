/*
 * Runs one tunnel start of QiaoVpnService, tagged with the generation it was made under. On a
 * thrown Exception, it compares that tag with the service's generation counter. Only the latest
 * attempt reports: it posts the failure text as a status and as a disconnected phase, then runs
 * the teardown directly on this thread.
 */
package starter;

import com.tortalor.qiao_vpn.QiaoVpnService;

import vpn.bridge.ServiceTeardownTask;
import vpn.bridge.StatusStreamHandler;

/**
 * Starts the tunnel off the main thread; a failed start that is still current is reported and the
 * service is torn down.
 */
public final class TunnelStartTask implements Runnable {
  public final QiaoVpnService service;
  public final String configJson;
  public final int generation;

  public TunnelStartTask(QiaoVpnService service, String configJson, int generation) {
    this.service = service;
    this.configJson = configJson;
    this.generation = generation;
  }

  @Override
  public final void run() {
    try {
      service.startTunnel(configJson, generation);
    } catch (Exception failure) {
      // A start superseded by a newer start or a stop leaves the reporting to that one.
      if (generation != service.generation.get()) {
        return;
      }
      // getMessage can be null, and it is posted as it is.
      String reason = failure.getMessage();
      StatusStreamHandler.postStatus(reason, false);
      StatusStreamHandler.postPhase(2, "disconnected", reason);
      new ServiceTeardownTask(service, 0).run();
    }
  }
}
