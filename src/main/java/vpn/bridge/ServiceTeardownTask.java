/*
 * Stops the VPN service while holding its tunnelLock, so the stop cannot overlap other work that
 * takes the same lock. kind is stored, and every kind value runs the same lock, stopService,
 * unlock sequence.
 */
package vpn.bridge;

import com.tortalor.qiao_vpn.QiaoVpnService;

import java.util.concurrent.locks.ReentrantLock;

public final class ServiceTeardownTask implements Runnable {
  public final int kind;
  public final QiaoVpnService service;

  public ServiceTeardownTask(QiaoVpnService service, int kind) {
      this.kind = kind;
      this.service = service;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        {
          ReentrantLock lock = service.tunnelLock;
          lock.lock();

          try {
              service.stopService();
          } finally {
              // Unlocked in finally so that an exception from stopService does not leave the lock
              // held.
              lock.unlock();
          }
          return;
        }
      default:
        {
          ReentrantLock lock = service.tunnelLock;
          lock.lock();

          try {
              service.stopService();
          } finally {
              lock.unlock();
          }
          return;
        }
    }
  }
}
