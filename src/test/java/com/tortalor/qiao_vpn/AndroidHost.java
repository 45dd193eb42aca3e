/*
 * Plays Android's part for the tests. It launches MainActivity with nativeLibraryDir pointed at a
 * given core directory, answers the VPN consent screen, and turns the service starts that
 * Robolectric only records into a QiaoVpnService lifecycle. runUntil is the test loop: it delivers
 * queued starts, destroys a service that stopped itself, runs the main looper and sleeps, until a
 * condition holds or 30 seconds pass. controller is non-null exactly while a service is alive.
 */
package com.tortalor.qiao_vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import calls.ChannelResult;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** Does Android's part around the app under Robolectric, for the tests and the start. */
final class AndroidHost {
  private ServiceController<QiaoVpnService> controller;
  private int startId;
  /** The service last started; kept after Android has destroyed it. */
  QiaoVpnService service;

  /** Launches MainActivity, with the core where Android unpacks the app's native libraries. */
  MainActivity launch(File coreDir) {
    RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
        coreDir.getAbsolutePath();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Answers the VPN consent screen, when the app has shown it. */
  void answerConsent(MainActivity activity, boolean yes) {
    ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
    if (asked == null) {
      throw new AssertionError("no consent screen was shown");
    }
    if (yes) {
      // VpnService.prepare returns null once consent is held, so later starts skip the screen; a
      // refusal leaves the prepare result unchanged.
      ShadowVpnService.setPrepareResult(null);
    }
    shadowOf(activity)
        .receiveResult(asked.intent, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
  }

  /** A port that nothing listens on now, for the core's inbound. */
  static int freePort() throws IOException {
    // Port 0 lets the system pick; the socket closes on return, which frees the port without
    // reserving it.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  boolean serviceRunning() {
    return controller != null;
  }

  /**
   * Delivers started services, destroys the one that stopped itself and runs the main looper,
   * until done holds.
   */
  void runUntil(BooleanSupplier done) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 30_000;
    while (true) {
      Intent started;
      while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
          != null) {
        // The first queued start creates the service; later ones reach the same instance as new
        // start commands, as with a running service.
        if (controller == null) {
          controller = Robolectric.buildService(QiaoVpnService.class, started).create();
          service = controller.get();
        }
        controller.withIntent(started).startCommand(0, ++startId);
      }
      // Robolectric does not destroy a service that called stopSelf, so this loop does, and the
      // next start creates a fresh one.
      if (controller != null && shadowOf(service).isStoppedBySelf()) {
        controller.destroy();
        controller = null;
      }
      // Runs posted main-thread work, such as DispatchTask's status events, before done is
      // checked.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out waiting for the app");
      }
      Thread.sleep(20);
    }
  }

  void shutDown() {
    if (controller != null) {
      controller.destroy();
      controller = null;
    }
  }

  /** A channel call's reply, as the UI would get it. */
  static final class Reply implements ChannelResult {
    /**
     * volatile, because a reply may be set on a background thread while runUntil polls from the
     * test thread.
     */
    volatile String text;

    @Override
    public void success(Object result) {
      text = "success " + result;
    }

    @Override
    public void error(String code, String message, Object details) {
      text = "error " + code + ": " + message;
    }

    @Override
    public void notImplemented() {
      text = "notImplemented";
    }
  }
}
