/*
 * Runs the shutdown steps of a VPN session through its owner's callbacks and keeps no state of its
 * own, reading and writing the phase only through them; revoke funnels into fail.
 */
package com.ixvilia.jinzhuan.network

import com.ixvilia.jinzhuan.storage.logging.WeakNetworkLogErrorCode
import com.ixvilia.jinzhuan.storage.logging.WeakNetworkLogStats

internal class ServiceLifecycleCoordinator(
    private val phase: () -> WeakNetworkPhase,
    private val setPhase: (WeakNetworkPhase) -> Unit,
    private val releaseTransport: () -> WeakNetworkLogStats?,
    private val finishLog: (WeakNetworkLogErrorCode, String?, WeakNetworkLogStats?) -> Unit,
    private val clearSession: () -> Unit,
    private val broadcast: (WeakNetworkPhase, String?) -> Unit,
    private val stopService: () -> Unit,
) {
    fun fail(
        failure: Throwable,
        code: WeakNetworkLogErrorCode = WeakNetworkLogErrorCode.PACKET_ENGINE_FAILED,
    ) {
        // ERROR is set first, so a later revoke returns early; stats from releaseTransport go into
        // the log before the final broadcast and the stop.
        setPhase(WeakNetworkPhase.ERROR)
        val stats = releaseTransport()
        finishLog(code, failure.javaClass.simpleName, stats)
        clearSession()
        broadcast(WeakNetworkPhase.ERROR, failure.message ?: "VPN 启动失败")
        stopService()
    }

    fun revoke() {
        if (phase() == WeakNetworkPhase.IDLE || phase() == WeakNetworkPhase.ERROR) return
        fail(
            IllegalStateException("VPN 权限已被系统撤销"),
            WeakNetworkLogErrorCode.VPN_REVOKED,
        )
    }

    fun destroy() {
        // If the phase is already IDLE or ERROR, only the clearing and the broadcast run, and that
        // broadcast repeats the current phase with no message.
        if (phase() != WeakNetworkPhase.IDLE && phase() != WeakNetworkPhase.ERROR) {
            val stats = releaseTransport()
            finishLog(WeakNetworkLogErrorCode.SERVICE_DESTROYED, null, stats)
            setPhase(WeakNetworkPhase.IDLE)
        }
        clearSession()
        broadcast(phase(), null)
    }
}
