package com.ixvilia.jinzhuan.storage.pcap

data class PcapStorageStats(val fileCount: Int, val totalBytes: Long) {
    /**
     * At least one file can still open.
     */
    val hasCapacity: Boolean get() =
        totalBytes <= PcapCaptureStore.MAX_TOTAL_BYTES - PcapCaptureStore.MINIMUM_FILE_BYTES
}
