/*
 * STAND-IN for the native tun-to-SOCKS bridge library, which can't be had here. It moves no
 * packets: a start is refused on a missing config file or a bad descriptor, as the real bridge
 * would refuse it; otherwise the bridge counts as running until it is stopped.
 */
package hev.htproxy;

import java.io.File;

public final class TProxyService {
  private static volatile boolean running;

  private TProxyService() {}

  public static boolean TProxyStartService(String configPath, int fd) {
    if (fd < 0 || !new File(configPath).isFile()) {
      return false;
    }
    // Only a flag is set here; no native tunnel starts, unlike the real bridge.
    running = true;
    return true;
  }

  public static void TProxyStopService() {
    running = false;
  }

  public static boolean TProxyIsRunning() {
    return running;
  }
}
