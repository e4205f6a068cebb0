/*
 * A one-shot flag: each arm permits exactly one later consume to return true, and reset or consume
 * clears it.
 */
package com.ixvilia.jinzhuan.storage.pcap

object PcapCaptureAuthorization {
    private var armed = false

    @Synchronized
    fun arm() {
        armed = true
    }

    @Synchronized
    fun consume(): Boolean {
        val wasArmed = armed
        armed = false
        return wasArmed
    }

    @Synchronized
    fun reset() {
        armed = false
    }

    @Synchronized
    fun isArmed(): Boolean = armed
}
