/*
 * Drives the start and stop path under Robolectric. Calls go straight into the activity's method
 * handler with an AndroidHost.Reply, status events collect in events through the status handler,
 * and AndroidHost delivers the service and runs the looper. A real core process is started from
 * the stubs directory. ShadowVpnBuilder records the bypassed packages and the established
 * descriptor and offers a hook that runs before establish. Tests then read the files the app
 * writes, the notification, the core process and the TProxyService bridge.
 */
package com.tortalor.qiao_vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import calls.ChannelCall;

import hev.htproxy.TProxyService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class MainActivityTest {
  /**
   * The phase events the tests expect; a user stop adds the code user_stop.
   */
  private static final Map<String, String> DISCONNECTED = Map.of("phase", "disconnected");
  private static final Map<String, String> USER_STOP =
      Map.of("phase", "disconnected", "code", "user_stop");

  private final AndroidHost host = new AndroidHost();
  private final List<Object> events = new ArrayList<>();
  private MainActivity activity;
  private File files;

  @Before
  public void launch() {
    activity = host.launch(new File("stubs"));
    activity.getStatusHandler().onListen(events::add);
    files = activity.getFilesDir();
    // ShadowVpnBuilder's state is static, so it is reset before each test.
    ShadowVpnBuilder.disallowed.clear();
    ShadowVpnBuilder.beforeEstablish = null;
  }

  @After
  public void shutDown() {
    host.shutDown();
  }

  private AndroidHost.Reply call(String method, Object arguments) {
    AndroidHost.Reply reply = new AndroidHost.Reply();
    activity.getMethodHandler().onMethodCall(new ChannelCall(method, arguments), reply);
    return reply;
  }

  private AndroidHost.Reply start(int port) {
    // bypass_packages holds a padded name and a blank one; the first test expects "com.a" trimmed
    // and the blank dropped, and _qiao kept out of tun.json.
    String config = "{\"inbounds\":[{\"type\":\"socks\",\"listen_port\":" + port + "}],"
        + "\"_qiao\":{\"bypass_packages\":[\" com.a \",\"\",\"com.b\"]},\"route\":{}}";
    Map<String, String> arguments = new HashMap<>();
    arguments.put("config", config);
    arguments.put("city", "Tokyo");
    return call("start", arguments);
  }

  /** Starts the tunnel with consent already given; returns its core. */
  private Process connect() throws Exception {
    // Consent counts as already given, so no screen appears and the start goes straight to the
    // service.
    ShadowVpnService.setPrepareResult(null);
    AndroidHost.Reply reply = start(AndroidHost.freePort());
    host.runUntil(() -> reply.text != null);
    assertEquals("success null", reply.text);
    assertEquals("success true", call("coreAlive", null).text);
    // Cleared so that a test sees only the events that follow the connection.
    events.clear();
    return host.service.coreProcess;
  }

  private String read(String name) throws Exception {
    return Files.readString(new File(files, name).toPath());
  }

  @Test
  public void consentGivenStartsTheTunnel() throws Exception {
    int port = AndroidHost.freePort();
    AndroidHost.Reply reply = start(port);
    host.answerConsent(activity, true);
    // Consent is answered first, then the service is delivered and run until the start call
    // replies.
    host.runUntil(() -> reply.text != null);

    assertEquals("success null", reply.text);
    assertEquals(List.of(Map.of("phase", "connected")), events);
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    Notification shown = shadowOf(notifications).getNotification(1);
    // The big text shows Connected and the city from the start call.
    assertEquals("Connected · Tokyo", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    JSONObject tun = new JSONObject(read("tun.json"));
    assertFalse(tun.has("_qiao"));
    // tun.json keeps the rest of the config, but route gains auto_detect_interface set to false.
    assertEquals(false, tun.getJSONObject("route").get("auto_detect_interface"));
    // The bridge config points at the same port as the core's socks inbound.
    assertTrue(read("hev.yml").contains("socks5:\n  port: " + port + "\n"));
    // The app's own package comes first, then the listed names: [" com.a ", "", "com.b"] becomes
    // com.a and com.b.
    assertEquals(List.of(activity.getPackageName(), "com.a", "com.b"), ShadowVpnBuilder.disallowed);
  }

  @Test
  public void consentRefusedGivesVpnDenied() throws Exception {
    AndroidHost.Reply reply = start(AndroidHost.freePort());
    host.answerConsent(activity, false);
    assertEquals("error vpn_denied: VPN permission is required.", reply.text);
    // A refusal replies at once and no service is started.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  @Test
  public void emptyConfigGivesBadArgs() {
    assertEquals("error bad_args: missing config", call("start", Map.of("config", "")).text);
  }

  @Test
  public void coreThatNeverListensFailsAndTearsDown() throws Exception {
    ShadowVpnService.setPrepareResult(null);
    // The core refuses port 0 and exits.
    AndroidHost.Reply reply = start(0);
    // Waits both for the reply and for the service to be gone, since the teardown may still be
    // running when the reply arrives.
    host.runUntil(() -> reply.text != null && !host.serviceRunning());

    assertEquals("error tunnel: Could not start the tunnel.", reply.text);
    // The only event is disconnected, with the code tunnel.
    assertEquals(List.of(Map.of("phase", "disconnected", "code", "tunnel")), events);
    // The teardown leaves no core, no bridge, no tun.json and no foreground state.
    assertNull(host.service.coreProcess);
    assertFalse(TProxyService.TProxyIsRunning());
    assertFalse(new File(files, "tun.json").exists());
    assertTrue(shadowOf(host.service).isForegroundStopped());
    // The first QiaoVpn log line ends with the core's state in describeFailure's format.
    assertTrue(ShadowLog.getLogsForTag("QiaoVpn").get(0).msg.endsWith("(exit 1)"));
  }

  @Test
  public void stopEndsTheCoreAndPostsDisconnected() throws Exception {
    Process core = connect();
    // stop replies at once, and the service ends on its own afterwards.
    assertEquals("success null", call("stop", null).text);
    host.runUntil(() -> !host.serviceRunning());

    assertFalse(core.isAlive());
    assertEquals("success false", call("coreAlive", null).text);
    // One event from the call, one from the service.
    assertEquals(List.of(DISCONNECTED, DISCONNECTED), events);
    // What the core printed before it was stopped.
    assertTrue(read("core.log").contains("inbound listening on 127.0.0.1:"));
  }

  @Test
  public void stopBeforeTheTunnelIsEstablishedClosesIt() throws Exception {
    ShadowVpnService.setPrepareResult(null);
    // establishing opens when the start thread reaches establish; stopped holds that thread there
    // until the test lets it go.
    CountDownLatch establishing = new CountDownLatch(1);
    CountDownLatch stopped = new CountDownLatch(1);
    Thread[] starter = new Thread[1];
    ShadowVpnBuilder.beforeEstablish = () -> {
      starter[0] = Thread.currentThread();
      establishing.countDown();
      try {
        stopped.await();
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    };
    start(AndroidHost.freePort());
    host.runUntil(() -> establishing.getCount() == 0);
    call("stop", null);
    // The teardown is over before the start stores its descriptor and starts the bridge.
    host.runUntil(() -> !host.serviceRunning());
    // Releases the start thread and joins it, so its own cleanup has finished before the checks.
    stopped.countDown();
    starter[0].join();

    assertFalse(TProxyService.TProxyIsRunning());
    // The descriptor that establish returned is closed even though the stop came first.
    assertFalse(ShadowVpnBuilder.established.getFileDescriptor().valid());
  }

  @Test
  public void destroyDuringARestartClosesTheTunnel() throws Exception {
    Process core = connect();
    // Kept so the test can check afterwards that the first connection's descriptor gets closed.
    ParcelFileDescriptor tunnel = host.service.getTunnelDescriptor();
    // A core slow to exit keeps the restart stopping it, under tunnelLock, for 1.5 s.
    core.destroy();
    // trap '' TERM makes the shell ignore SIGTERM, the ignore carries through exec into sleep, and
    // reading the echo shows the trap is in place.
    Process slow = new ProcessBuilder("sh", "-c", "trap '' TERM; echo; exec sleep 30").start();
    slow.getInputStream().read(); // SIGTERM is ignored from here on.
    // Swapped in as the service's core, so the restart has to stop it.
    host.service.coreProcess = slow;
    start(AndroidHost.freePort());
    host.runUntil(() -> host.service.tunnelLock.isLocked());
    // Destroys only once the restart holds tunnelLock, so onDestroy meets a stop in progress.
    host.shutDown();

    // The close may come only after the restart lets go of the lock, so this polls for up to 5 s.
    long deadline = System.currentTimeMillis() + 5_000;
    while (tunnel.getFileDescriptor().valid() && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
    }
    assertFalse(tunnel.getFileDescriptor().valid());
  }

  @Test
  public void disconnectActionIsAUserStop() throws Exception {
    Process core = connect();
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    // Sends notification 1's first action, as a tap on it would.
    shadowOf(notifications).getNotification(1).actions[0].actionIntent.send();
    host.runUntil(() -> !host.serviceRunning());
    assertEquals(List.of(USER_STOP), events);
    assertFalse(core.isAlive());
  }

  @Test
  public void revokeIsAUserStop() throws Exception {
    Process core = connect();
    host.service.onRevoke();
    // VpnService.onRevoke() stops the service at once; the teardown ends the core behind it.
    host.runUntil(() -> !host.serviceRunning() && !core.isAlive());
    assertEquals(List.of(USER_STOP), events);
    assertFalse(TProxyService.TProxyIsRunning());
  }

  @Test
  public void corePathIsNullWithoutTheCore() throws Exception {
    String core = new File("stubs/libsing-box.so").getAbsolutePath();
    // corePath answers with the absolute path of the core library under nativeLibraryDir.
    assertEquals("success " + core, call("corePath", null).text);
    activity.getApplicationInfo().nativeLibraryDir = files.getAbsolutePath();
    // With no core file in the new directory, it answers null.
    assertEquals("success null", call("corePath", null).text);
  }

  @Test
  public void isCellularOnlyWithoutWifi() {
    // Robolectric's default active network counts as cellular.
    assertEquals("success true", call("isCellular", null).text);
    ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    NetworkCapabilities both = ShadowNetworkCapabilities.newInstance();
    shadowOf(both).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
    shadowOf(both).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), both);
    assertEquals("success false", call("isCellular", null).text);
  }

  @Test
  public void openUrlOpensHttpsOnly() {
    assertEquals("success null", call("openUrl", "https://example.org/a").text);
    assertEquals(Uri.parse("https://example.org/a"),
        shadowOf(activity).getNextStartedActivity().getData());
    // A plain http link is refused and opens nothing.
    assertEquals("error bad_args: https only", call("openUrl", "http://example.org/a").text);
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void unknownMethodIsNotImplemented() {
    assertEquals("notImplemented", call("reboot", null).text);
  }
}
