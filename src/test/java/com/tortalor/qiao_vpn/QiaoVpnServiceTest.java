/*
 * Pins describeFailure's rules using a temporary box.log and core.log and two real processes: one
 * that exited with code 3, one still sleeping. The expected strings show the format: the last
 * usable log line, then the process state in parentheses, all cut to 180 characters.
 */
package com.tortalor.qiao_vpn;

import static com.tortalor.qiao_vpn.QiaoVpnService.describeFailure;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QiaoVpnServiceTest {
  @Test
  public void describeFailureRules() throws Exception {
    File dir = Files.createTempDirectory("logs").toFile();
    File box = new File(dir, "box.log");
    File core = new File(dir, "core.log");
    Process exited = new ProcessBuilder("sh", "-c", "exit 3").start();
    // waitFor makes sure the exit code is set before describeFailure reads it.
    exited.waitFor();

    // No log: the state alone.
    assertEquals("Tunnel core exit 3", describeFailure(box, core, exited));

    // Blank and indented lines are passed over, so box.log's line is the last usable one.
    Files.writeString(box.toPath(), "FATAL box failed\n");
    Files.writeString(core.toPath(), "\n  at indented\n\tat tabbed\n");
    assertEquals("FATAL box failed (exit 3)", describeFailure(box, core, exited));

    // core.log comes last, and a password is redacted.
    Files.writeString(core.toPath(), "auth \"password\": hunter2 refused\n");
    Process running = new ProcessBuilder("sleep", "30").start();
    try {
      assertEquals("auth \"password\": … refused (still running)",
          describeFailure(box, core, running));
    } finally {
      // The sleeping process is killed even if the assertion fails.
      running.destroy();
    }

    // The reason is cut at 180 characters, the state with it.
    Files.writeString(core.toPath(), "x".repeat(200) + "\n");
    // The reason plus " (exit 3)" would be 209 characters; the first 180 are all x.
    assertEquals("x".repeat(180), describeFailure(box, core, exited));
  }
}
