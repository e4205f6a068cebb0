package com.ixvilia.jinzhuan.storage.pcap

data class PcapStorageStats(val fileCount: Int, val totalBytes: Long) {
    /**
     * The 24 matches MINIMUM_FILE_BYTES, so at least one file can still open.
     */
    val hasCapacity: Boolean get() = totalBytes <= PcapCaptureStore.MAX_TOTAL_BYTES - 24L
}
