/*
 * Terminal outcomes a PcapWriter reports: the limit was hit, or writing failed.
 */
package com.ixvilia.jinzhuan.storage.pcap

sealed class PcapWriterEvent {
    object LimitReached : PcapWriterEvent()
    data class Failed(val message: String) : PcapWriterEvent()
}
