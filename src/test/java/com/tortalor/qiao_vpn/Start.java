/*
 * Plays the app's UI as a JUnit test under Robolectric with the VPN builder shadow, run either by
 * a test runner or by main through JUnitCore. The test launches MainActivity through AndroidHost
 * and prints status events. It then calls the activity's method handler in the order a UI would:
 * device queries, start with a SOCKS config, liveness checks, stop, and openUrl. Each call blocks
 * by running the host until its reply text is set.
 */
package com.tortalor.qiao_vpn;

import calls.ChannelCall;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app as Android would, under Robolectric, and plays its UI: it calls the UI channel
 * and prints every reply and every status event as it comes. Run: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class Start {
  private final AndroidHost host = new AndroidHost();
  private MainActivity activity;

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    // The exit status is 0 only when every test passed, so a script can check it.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private String call(String method, Object arguments) throws InterruptedException {
    AndroidHost.Reply reply = new AndroidHost.Reply();
    System.out.println("call " + method + (arguments == null ? "" : " " + arguments));
    activity.getMethodHandler().onMethodCall(new ChannelCall(method, arguments), reply);
    // Only start gets a consent answer, and it is given after the call is handed over but before
    // waiting for the reply.
    if (method.equals("start")) {
      // The user says yes on the system's VPN consent screen.
      host.answerConsent(activity, true);
    }
    // The reply text is returned so callers can check it, as the start step does.
    host.runUntil(() -> reply.text != null);
    System.out.println("  reply " + reply.text);
    return reply.text;
  }

  @Test
  public void playTheUi() throws Exception {
    activity = host.launch(new File("stubs"));
    activity.getStatusHandler().onListen(event -> System.out.println("  event " + event));
    call("deviceName", null);
    call("isCellular", null);
    call("corePath", null);
    // The port becomes the listen_port of the loopback SOCKS inbound in the config below.
    int port = AndroidHost.freePort();
    String config = "{\"inbounds\":[{\"type\":\"socks\",\"tag\":\"in\",\"listen\":\"127.0.0.1\","
        + "\"listen_port\":" + port + "}],\"outbounds\":[{\"type\":\"direct\"}],"
        + "\"_qiao\":{\"bypass_packages\":[\"com.example.bank\",\"com.example.maps\"]}}";
    // Any reply other than "success null" aborts the test before the later calls run.
    if (!call("start", Map.of("config", config, "city", "Tokyo")).equals("success null")) {
      throw new AssertionError("the tunnel did not start");
    }
    call("coreAlive", null);
    call("ping", null);
    call("stop", null);
    // The test waits until the service is no longer running, so the second coreAlive is asked only
    // after it is down.
    host.runUntil(() -> !host.serviceRunning());
    call("coreAlive", null);
    // Both an https and an http URL are sent, so the replies for both schemes are printed.
    call("openUrl", "https://example.org/help");
    call("openUrl", "http://example.org/help");
    host.shutDown();
  }
}
