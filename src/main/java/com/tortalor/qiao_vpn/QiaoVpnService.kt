/*
 * Runs the VPN as a foreground service that launches a native core process from the app's native
 * library directory, waits for it to listen on a local port, then establishes the VPN interface
 * and hands its descriptor to TProxyService. onStartCommand posts the "Connecting" notification
 * and passes the config and a fresh generation number to TunnelStartTask on a new thread; stop,
 * revoke and destroy bump that generation and tear down through stopService or
 * ServiceTeardownTask. The generation counter, tunnelLock, coreProcess, tunnelDescriptor, the
 * Wi-Fi lock and the static instance are shared across these threads. Any path that has seen a
 * newer generation must leave the core and descriptor to the start that owns them.
 */
package com.tortalor.qiao_vpn

import hev.htproxy.TProxyService
import starter.TunnelStartTask
import vpn.bridge.BackgroundTask
import vpn.bridge.CoreStartTask
import vpn.bridge.ServiceTeardownTask
import vpn.bridge.StartResultNotifier
import vpn.bridge.StatusStreamHandler
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

/**
 * Owns the core process, the tunnel descriptor and the Wi-Fi lock for a single connection at a
 * time.
 */
class QiaoVpnService : VpnService() {

    /**
     * Set only after establish() succeeds and closed by startTunnel, stopSuperseded or
     * stopService.
     */
    var tunnelDescriptor: ParcelFileDescriptor? = null
    @JvmField
    var coreProcess: Process? = null
    var wifiLock: WifiManager.WifiLock? = null
    var city: String = ""

    // Bumped by every start and stop; a startTunnel whose generation is stale gives up.
    @JvmField
    val generation = AtomicInteger(0)

    // Serializes stopping, launching and adopting the core.
    @JvmField
    val tunnelLock = ReentrantLock()

    /**
     * Mirrors the ACTION_STOP path, but passes 1 instead of 0 to ServiceTeardownTask and always
     * reports a user stop.
     */
    override fun onRevoke() {
        generation.incrementAndGet()
        releaseWifiLock()
        instance = null
        StatusStreamHandler.postPhase(2, "disconnected", "user_stop")
        Thread(ServiceTeardownTask(this, 1)).start()
        super.onRevoke()
    }

    /**
     * A sticky restart arrives with a null intent, so configJson is null: failure is posted to the
     * main looper and the service stops without a foreground notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The blocking teardown runs off this thread.
        if (intent != null && intent.action == ACTION_STOP) {
            generation.incrementAndGet()
            val userStop = intent.getBooleanExtra(EXTRA_USER_STOP, false)
            releaseWifiLock()
            instance = null
            StatusStreamHandler.postPhase(2, "disconnected", if (userStop) "user_stop" else null)
            Thread(ServiceTeardownTask(this, 0)).start()
            return START_NOT_STICKY
        }

        // The city is kept in a field because buildNotification reads it later for the connected
        // text.
        city = intent?.getStringExtra("city") ?: ""
        val configJson = intent?.getStringExtra("config")
        if (configJson.isNullOrEmpty()) {
            Handler(Looper.getMainLooper()).post(StartResultNotifier("tunnel", false))
            stopSelf()
            return START_NOT_STICKY
        }

        instance = this
        // Example: if this start takes generation 5 and a stop then moves the counter to 6, every
        // check in startTunnel compares 5 with 6 and gives up.
        val gen = generation.incrementAndGet()
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only once, so later starts reuse its silent, badge-free settings.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Qiao VPN", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    setSound(null, null)
                    enableVibration(false)
                    setShowBadge(false)
                }
            )
        }
        // On Android 14 and newer, startForeground must name a service type, which here is special
        // use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                buildNotification("Connecting"),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFICATION_ID, buildNotification("Connecting"))
        }

        Thread(TunnelStartTask(this, configJson, gen)).start()
        // START_STICKY lets the system restart the service, and such a restart lands in the
        // null-config branch above.
        return START_STICKY
    }

    // Called off the main thread; core stop and launch run under tunnelLock.
    fun startTunnel(configJson: String, gen: Int) {
        // Each check after a step that can take time drops work that a newer start or a stop has
        // superseded.
        if (gen != generation.get()) return
        try {
            // The bridge is stopped before the old core so nothing keeps forwarding into a core
            // that is shutting down.
            TProxyService.TProxyStopService()
        } catch (_: Exception) {
        }
        tunnelLock.withLock {
            if (gen != generation.get()) return
            stopCore()
        }

        if (gen != generation.get()) return

        try {
            tunnelDescriptor?.close()
        } catch (_: Exception) {
        }
        tunnelDescriptor = null

        // The core ships as a library file so it sits in nativeLibraryDir and can be executed from
        // there.
        val core = File(applicationInfo.nativeLibraryDir, "libsing-box.so")
        if (!core.exists() || !core.canRead()) {
            throw IllegalStateException("sing-box is not in this build")
        }

        val config = JSONObject(configJson)
        val bypassPackages = ArrayList<String>()
        // The private "_qiao" section is read and then removed so the core never sees it; blank or
        // whitespace-only package names are skipped.
        val qiao = config.optJSONObject("_qiao")
        if (qiao != null) {
            val arr = qiao.optJSONArray("bypass_packages")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val pkg = arr.optString(i)?.trim().orEmpty()
                    if (pkg.isNotEmpty()) bypassPackages += pkg
                }
            }
            config.remove("_qiao")
        }

        // The config must have a non-empty "inbounds" array or a JSONException is thrown; the port
        // defaults to 18080 when the first inbound sets none.
        val inbound = config.getJSONArray("inbounds").getJSONObject(0)
        val socksPort = inbound.optInt("listen_port", 18080)
        val tun = File(filesDir, "tun.json")
        val coreLog = File(filesDir, "core.log")
        val boxLog = File(filesDir, "box.log")
        val hevConfig = File(filesDir, "hev.yml")
        // sing-box writes its own log to box.log at warn level.
        val log = config.optJSONObject("log") ?: JSONObject()
        log.put("level", "warn")
        log.put("output", boxLog.absolutePath)
        config.put("log", log)
        val route = config.optJSONObject("route")
        if (route != null) {
            route.put("auto_detect_interface", false)
        }

        // Launch and adopt the core under tunnelLock.
        val process = tunnelLock.withLock {
            // Holding tunnelLock means a concurrent stop cannot run stopCore while the new process
            // is being launched and adopted.
            CoreStartTask(gen, this, tun, config, hevConfig, socksPort, core, coreLog).call()
        }

        // Wait up to 20 s for the core to listen on its local port before routing traffic to it.
        if (process != null) {
            val deadline = System.currentTimeMillis() + 20_000
            var listening = false
            // A refused connect fails at once, so attempts come about every 150 ms; one that times
            // out takes up to 350 ms. A dead core or a newer generation ends the wait early.
            while (System.currentTimeMillis() < deadline) {
                if (gen != generation.get()) break
                if (!process.isAlive) break
                try {
                    Socket().use { s ->
                        s.connect(InetSocketAddress("127.0.0.1", socksPort), 200)
                    }
                    listening = true
                    break
                } catch (_: Exception) {
                    Thread.sleep(150)
                }
            }
            if (!listening) {
                // A timeout in the current generation is a real failure; a superseded one only
                // stops its own core, and only if no newer start has adopted another.
                if (gen == generation.get()) {
                    Log.w("QiaoVpn", describeFailure(boxLog, coreLog, process))
                    throw IllegalStateException("tunnel")
                }
                tunnelLock.withLock { if (coreProcess === process) stopCore() }
                return
            }

            // All IPv4 traffic is routed into the tunnel through a single /30 address and one DNS
            // server.
            val pfd = Builder()
                .setSession("Qiao VPN")
                .setMtu(8500)
                .addAddress("172.19.0.1", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .allowFamily(OsConstants.AF_INET)
                .apply {
                    try {
                        // The core is a child process of this app and runs under the same UID, so
                        // excluding this package keeps the core's own traffic out of the tunnel it
                        // serves.
                        addDisallowedApplication(packageName)
                    } catch (_: Exception) {
                    }
                    for (pkg in bypassPackages) {
                        // This package is already excluded above, so a listed copy of it is
                        // skipped.
                        if (pkg == packageName) continue
                        try {
                            addDisallowedApplication(pkg)
                        } catch (_: Exception) {
                        }
                    }
                }
                .setMetered(false)
                .establish() ?: throw IllegalStateException("The system did not grant the VPN")
            // Stored before the bridge starts, so a failure or a teardown from here on closes this
            // descriptor.
            tunnelDescriptor = pfd
            if (!TProxyService.TProxyStartService(hevConfig.absolutePath, pfd.fd)) {
                throw IllegalStateException("Could not attach the VPN tunnel")
            }

            // Catch a core that dies right after opening its port.
            Thread.sleep(250)
            // A stop during the sleep supersedes this start; only what this start owns is stopped.
            if (gen != generation.get()) {
                stopSuperseded(process, pfd)
                return
            }
            // Both the bridge and the core must still be up after the pause; otherwise the cause
            // from the logs is logged and the start fails.
            if (!TProxyService.TProxyIsRunning() || !process.isAlive) {
                Log.w("QiaoVpn", describeFailure(boxLog, coreLog, process))
                throw IllegalStateException("tunnel")
            }

            if (gen != generation.get()) {
                stopSuperseded(process, pfd)
                return
            }
            // The city is appended to the connected text only when one was supplied, and
            // buildNotification later shortens this text to "Connected" in the collapsed view.
            val text = if (city.isEmpty()) "Connected" else "Connected · $city"
            val nm = getSystemService(NotificationManager::class.java)
            nm.notify(NOTIFICATION_ID, buildNotification(text))

            // Keep Wi-Fi awake while the tunnel is up; released in onDestroy()/onRevoke()/STOP.
            if (wifiLock == null || wifiLock?.isHeld != true) {
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "qiao:tunnel")
                    .apply { setReferenceCounted(false); acquire() }
            }

            StatusStreamHandler.postPhase(6, "connected", null)
            StatusStreamHandler.postStatus(null, true)
        }
    }

    // Stops a superseded start's own core, and its descriptor and bridge if a teardown ran before
    // they were set up; what a newer start or a teardown already owns stays.
    fun stopSuperseded(process: Process, pfd: ParcelFileDescriptor) {
        tunnelLock.withLock {
            if (coreProcess === process) stopCore()
            if (tunnelDescriptor === pfd) {
                TProxyService.TProxyStopService()
                pfd.close()
                tunnelDescriptor = null
            }
        }
    }

    fun releaseWifiLock() {
        wifiLock?.let {
            // A throw here must not abort the teardown in onDestroy()/onRevoke().
            try {
                if (it.isHeld) it.release()
            } catch (_: RuntimeException) {
            }
        }
        wifiLock = null
    }

    /**
     * The field is cleared before waiting, so a second call returns at once while the first is
     * still ending the old process.
     */
    fun stopCore() {
        val process = coreProcess
        coreProcess = null
        if (process == null) return
        process.destroy()
        // Give the core 1.5 s to exit before killing it.
        if (!process.waitFor(1500, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
        }
    }

    /**
     * Output and errors are merged into a single stream and handed to BackgroundTask on its own
     * thread together with the log file; the core runs in filesDir with HOME and TMPDIR inside app
     * storage and LD_PRELOAD removed.
     */
    fun startProcess(command: List<String>, logFile: File): Process {
        val builder = ProcessBuilder(command)
        builder.redirectErrorStream(true)
        builder.directory(filesDir)
        val env = builder.environment()
        env.remove("LD_PRELOAD")
        env["HOME"] = filesDir.absolutePath
        env["TMPDIR"] = cacheDir.absolutePath
        val process = builder.start()
        Thread(BackgroundTask(process, 0, logFile)).start()
        return process
    }

    /**
     * Each step is guarded on its own so one failure does not skip closing the descriptor or
     * leaving the foreground state.
     */
    fun stopService() {
        releaseWifiLock()
        try {
            synchronized(StatusStreamHandler.lock) {
                applicationContext.getSystemService(LocationManager::class.java)
            }
        } catch (_: Exception) {
        }
        try {
            TProxyService.TProxyStopService()
        } catch (_: Exception) {
        }
        stopCore()
        try {
            // tun.json sits in filesDir and is deleted here so it does not survive the connection.
            File(filesDir, "tun.json").delete()
        } catch (_: Exception) {
        }
        try {
            tunnelDescriptor?.close()
        } catch (_: Exception) {
        }
        tunnelDescriptor = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Request codes 0 and 1 keep the two pending intents separate, and FLAG_UPDATE_CURRENT
     * refreshes their extras on every rebuild.
     */
    fun buildNotification(text: String): Notification {
        val launch = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, QiaoVpnService::class.java)
                .setAction(ACTION_STOP)
                .putExtra(EXTRA_USER_STOP, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Example: for "Connected · Oslo" the collapsed text is "Connected", while the expanded
        // text rebuilds "Connected · Oslo" from the city field.
        val connected = text.contains("Connected")
        val shown = if (connected) "Connected" else text
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Qiao VPN")
            .setContentText(shown)
            .setStyle(Notification.BigTextStyle().bigText(
                if (city.isNotEmpty() && connected) "Connected · $city" else shown))
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentIntent(launch)
            .setAutoCancel(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(
                Notification.Action.Builder(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Disconnect",
                    stop
                ).build()
            )
        // From Android 12 this asks for the notification to show at once instead of after the
        // usual foreground delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return builder.build()
    }

    override fun onDestroy() {
        generation.incrementAndGet()
        releaseWifiLock()
        // A newer service instance may already be registered, so the field is cleared only when it
        // still refers to this one.
        if (instance === this) {
            instance = null
        }
        // When another path holds tunnelLock, the teardown waits for it off the main thread: a
        // restart holding it returns without closing the tunnel.
        if (tunnelLock.tryLock()) {
            try {
                stopService()
            } finally {
                tunnelLock.unlock()
            }
        } else {
            Thread(ServiceTeardownTask(this, 0)).start()
        }
        super.onDestroy()
    }

    companion object {
        @JvmField
        @Volatile
        var instance: QiaoVpnService? = null

        private const val CHANNEL_ID = "qiao_vpn"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_STOP = "com.tortalor.vpn.STOP"
        private const val EXTRA_USER_STOP = "user_stop"

        // Builds a short failure reason from the last log line and the core's state.
        @JvmStatic
        fun describeFailure(boxLog: File, coreLog: File, process: Process): String {
            // exitValue() throws if the process has not exited; any such exception is reported as
            // "exited".
            val state = try {
                if (process.isAlive) "still running"
                else "exit ${process.exitValue()}"
            } catch (_: Exception) {
                "exited"
            }
            // The last 30 lines of each existing log are joined, box.log first, so a qualifying
            // line in core.log wins; the result is the final non-blank line that does not start
            // with a space or tab.
            val reason = listOf(boxLog, coreLog)
                .filter { it.exists() }
                .joinToString("\n") { file ->
                    runCatching {
                        file.useLines { lines -> lines.toList().takeLast(30).joinToString("\n") }
                    }.getOrDefault("")
                }
                .lineSequence()
                .filter { it.isNotBlank() }
                .filterNot { it.startsWith(" ") || it.startsWith("\t") }
                .lastOrNull()

            // With no usable line, only the state is reported, such as "Tunnel core exit 1".
            if (reason.isNullOrEmpty()) return "Tunnel core $state"
            // Secrets have a way of reaching log lines verbatim; redact a password value.
            val redacted = reason.replace(
                Regex("""(?i)(password"?\s*[:=]\s*)\S+"""),
                "$1…"
            )
            // Example: "login failed password=abc" becomes "login failed password=… (exit 1)", cut
            // to at most 180 characters.
            return "$redacted ($state)".take(180)
        }
    }
}
