/*
 * Result of openSession: either a ready writer or a reason for rejection.
 */
package com.ixvilia.jinzhuan.storage.pcap

sealed class PcapOpenResult {
    data class Opened(val writer: PcapWriter) : PcapOpenResult()
    data class Rejected(val message: String) : PcapOpenResult()
}
