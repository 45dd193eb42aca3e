/*
 * Prepares and launches the tunnel core process for one start request, returning the Process or
 * null. call gives up if service.generation no longer matches the number this task was made with.
 * It then writes the JSON config, a YAML tunnel config with the SOCKS port, and a start line in
 * the log, and marks the binary executable. It runs the binary with run -c config -D files-dir,
 * retries through the system linker if that launch throws, and stores the process in
 * service.coreProcess.
 */
package vpn.bridge;

import collections.ListFactory;

import com.tortalor.qiao_vpn.QiaoVpnService;

import common.CommonUtils;

import functions.NullaryFunction;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import runtime.Strings;

import text.Indent;

public final class CoreStartTask implements NullaryFunction {
  public final QiaoVpnService service;
  /**
   * Compared only once, at the top of call; a generation change after that check does not stop the
   * launch.
   */
  public final int generation;
  public final JSONObject config;
  public final File configFile;
  public final File yamlConfigFile;
  public final int socksPort;
  public final File coreBinary;
  public final File logFile;

  public CoreStartTask(
      int generation,
      QiaoVpnService service,
      File configFile,
      JSONObject config,
      File yamlFile,
      int socksPort,
      File coreBinary,
      File logFile
  ) {
    this.generation = generation;
    this.service = service;
    this.configFile = configFile;
    this.config = config;
    this.yamlConfigFile = yamlFile;
    this.socksPort = socksPort;
    this.coreBinary = coreBinary;
    this.logFile = logFile;
  }

  @Override
  public final Process call() {
    // A newer start request has superseded this one.
    if (this.generation != service.generation.get()) {
        return null;
    }

    // Must be written before launch, because the command passes this file's path with -c.
    CommonUtils.writeText(configFile, config.toString());

    // The socks5 port is the only variable part; for example, socksPort 1080 gives port: 1080,
    // with the address fixed at 127.0.0.1.
    String tunnelConfigText =
        Indent.trimIndent(
            "\n                    tunnel:\n                      mtu: 8500"
                + "\n                      ipv4: 172.19.0.1\n                      ipv6: 'fc00::1'"
                + "\n                    socks5:\n                      port: "
                + this.socksPort
                + "\n                      address: 127.0.0.1\n                      udp: 'udp'"
                + "\n                    misc:\n                      log-level: warn\n                    "
        )
            + "\n";

    // This YAML file is only written here; it does not appear on the command line below.
    CommonUtils.writeText(this.yamlConfigFile, tunnelConfigText);

    // With ownerOnly false, execute permission goes to all users. The return value is ignored, and
    // canExecute below records the outcome in the log.
    coreBinary.setExecutable(true, false);

    String coreStartMessage =
        "starting " + coreBinary.getAbsolutePath()
            + " executable=" + coreBinary.canExecute() + "\n";

    CommonUtils.writeText(logFile, coreStartMessage);

    String homeDirectory = service.getFilesDir().getAbsolutePath();

    List command = ListFactory.listOf(new String[]{coreBinary.getAbsolutePath(), "run", "-c",
        configFile.getAbsolutePath(), "-D", homeDirectory});

    Process process;

    try {
      process = service.startProcess(command, logFile);
    } catch (Exception e) {
      // Retry through the system linker when the binary cannot be executed directly.
      File fallbackLinker = new File("/system/bin/linker64");

      // If the linker is not executable, the original launch error is reported without trying it.
      if (!fallbackLinker.canExecute()) {
        throw new IllegalStateException(Strings.plus("Could not start the tunnel core: ", e.getMessage()));
      }

      try {
        // Same arguments, with the linker path in front so that the linker loads the binary.
        List fallbackCommand = ListFactory.listOf(new String[]{fallbackLinker.getAbsolutePath(),
            coreBinary.getAbsolutePath(), "run", "-c", configFile.getAbsolutePath(), "-D", homeDirectory});
        process = service.startProcess(fallbackCommand, logFile);
      } catch (Exception ex) {
        throw new IllegalStateException(Strings.plus("Could not start the tunnel core: ", ex.getMessage()));
      }
    }

    // Stored on the service so that other code, such as the coreAlive check, can see the running
    // process.
    service.coreProcess = process;
    return process;
  }
}
