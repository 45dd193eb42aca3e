/*
 * Hosts the app's UI channel: calls go to a VpnMethodHandler built with this activity, and status
 * events leave through a StatusStreamHandler. startTunnel keeps the call's reply in startResult
 * and sets a TunnelStartCallback on StatusStreamHandler's static pendingCallback. It then starts
 * QiaoVpnService in the foreground, with the config and the selected city as extras. When consent
 * is needed, PermissionLauncher opens the system screen under REQUEST_VPN_PERMISSION, and
 * onActivityResult passes that answer to the method handler as an ActivityOutcome. Both handlers
 * are made in onCreate, so nothing may use them earlier.
 */
package com.tortalor.qiao_vpn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import calls.ChannelResult
import results.ActivityOutcome
import vpn.bridge.StatusStreamHandler
import vpn.bridge.TunnelStartCallback
import vpn.bridge.VpnMethodHandler

class MainActivity : Activity() {

    // The start call waiting for the tunnel to come up.
    @JvmField
    var startResult: ChannelResult? = null

    // The start call and config waiting for the user's VPN consent.
    @JvmField
    var pendingResult: ChannelResult? = null

    @JvmField
    var pendingConfig: String? = null

    @JvmField
    var selectedCity: String? = null

    @JvmField
    val vpnPermissionLauncher = PermissionLauncher()

    // The UI channel's handlers: the UI sends its calls to methodHandler and listens on
    // statusHandler.
    lateinit var methodHandler: VpnMethodHandler
    lateinit var statusHandler: StatusStreamHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        methodHandler = VpnMethodHandler(this)
        statusHandler = StatusStreamHandler(2)
    }

    fun startTunnel(config: String, result: ChannelResult) {
        startResult = result
        // The slot is static, so a second start made before the first resolves replaces the first
        // one's callback.
        StatusStreamHandler.pendingCallback = TunnelStartCallback(this, result)
        startForegroundService(
            Intent(this, QiaoVpnService::class.java)
                .putExtra("config", config)
                .putExtra("city", selectedCity)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VPN_PERMISSION) {
            methodHandler.onVpnPermissionResult(ActivityOutcome(resultCode))
        }
    }

    // Shows the system's VPN consent screen; its answer reaches onActivityResult.
    inner class PermissionLauncher {
        fun launch(intent: Intent, options: Bundle?) {
            startActivityForResult(intent, REQUEST_VPN_PERMISSION, options)
        }
    }

    companion object {
        const val REQUEST_VPN_PERMISSION = 1
    }
}
