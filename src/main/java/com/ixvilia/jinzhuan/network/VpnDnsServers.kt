/*
 * Chooses DNS servers for the VPN from the system's list, keeping each usable unicast address once
 * in its original order and falling back to one fixed resolver when none remains.
 */
package com.ixvilia.jinzhuan.network

import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress

object VpnDnsServers {
    private const val FALLBACK_DNS = "8.8.8.8"

    @Throws(IOException::class)
    fun select(systemServers: Collection<InetAddress>?): List<InetAddress> {
        val selected = LinkedHashMap<String, InetAddress>()
        systemServers.orEmpty().forEach { address ->
            val bytes = address.address
            // Deduplicate by raw address bytes plus IPv6 scope
            val addressText = bytes.joinToString(":") { byte ->
                (byte.toInt() and 0xff).toString(16)
            }
            // A link-local IPv6 address with scope id 0 names no interface, so it is rejected.
            val routable = !(address is Inet6Address && address.isLinkLocalAddress && address.scopeId == 0)
            val invalid = bytes.size != 4 && bytes.size != 16 ||
                address.isAnyLocalAddress || address.isLoopbackAddress ||
                address.isMulticastAddress || !routable
            val scopeId = (address as? Inet6Address)?.scopeId ?: 0
            if (!invalid) selected.putIfAbsent("$addressText%$scopeId", address)
        }
        return selected.values.toList().ifEmpty {
            listOf(InetAddress.getByName(FALLBACK_DNS))
        }
    }
}
