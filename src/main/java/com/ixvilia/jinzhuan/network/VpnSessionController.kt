/*
 * Starts and controls the weak-network VPN service by sending it intents, and names the action and
 * extra keys shared with it. start packs the target package, app name, configuration JSON and
 * capture flag into one intent; stop, pause and resume send bare actions to the same service.
 */
package com.ixvilia.jinzhuan.network

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat

object VpnSessionController {
    const val ACTION_START = "com.ixvilia.jinzhuan.WEAK_NETWORK_START"
    const val ACTION_STOP = "com.ixvilia.jinzhuan.WEAK_NETWORK_STOP"
    const val ACTION_PAUSE = "com.ixvilia.jinzhuan.WEAK_NETWORK_PAUSE"
    const val ACTION_RESUME = "com.ixvilia.jinzhuan.WEAK_NETWORK_RESUME"
    /**
     * This object writes only the package, app name, config and capture extras; ACTION_STATE and
     * the other keys are not used here.
     */
    const val ACTION_STATE = "com.ixvilia.jinzhuan.WEAK_NETWORK_STATE"

    const val EXTRA_PHASE = "phase"
    const val EXTRA_ERROR = "error"
    const val EXTRA_UP_DELAY = "up_delay_ms"
    const val EXTRA_DOWN_DELAY = "down_delay_ms"
    const val EXTRA_PACKAGE = "package_name"
    const val EXTRA_APP_NAME = "app_name"
    const val EXTRA_CONFIG = "config_data"
    const val EXTRA_PCAP = "pcap_enabled"
    const val EXTRA_PACKETS_IN = "packets_in"
    const val EXTRA_PACKETS_OUT = "packets_out"
    const val EXTRA_PACKETS_DROPPED = "packets_dropped"
    const val EXTRA_CAPTURE_STATUS = "capture_status"
    const val EXTRA_CAPTURE_ERROR = "capture_error"
    const val EXTRA_UNSUPPORTED = "unsupported_protocols"

    fun start(
        context: Context,
        packageName: String,
        appName: String,
        configJson: String,
        pcapEnabled: Boolean
    ) {
        val intent = Intent(context, WeakNetworkVpnService::class.java).apply {
            action = ACTION_START
            putExtra(EXTRA_PACKAGE, packageName)
            putExtra(EXTRA_APP_NAME, appName)
            putExtra(EXTRA_CONFIG, configJson)
            putExtra(EXTRA_PCAP, pcapEnabled)
        }
        // From Android O on, startForegroundService lets the service start from the background but
        // obliges it to call startForeground shortly after; older versions use a plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * Returns the started service's component, or null when it cannot be found; the action is
     * delivered without any check of the current phase.
     */
    fun stop(context: Context): ComponentName? =
        context.startService(
            Intent(context, WeakNetworkVpnService::class.java).setAction(ACTION_STOP)
        )

    fun pause(context: Context): ComponentName? =
        context.startService(
            Intent(context, WeakNetworkVpnService::class.java).setAction(ACTION_PAUSE)
        )

    fun resume(context: Context): ComponentName? =
        context.startService(
            Intent(context, WeakNetworkVpnService::class.java).setAction(ACTION_RESUME)
        )
}
