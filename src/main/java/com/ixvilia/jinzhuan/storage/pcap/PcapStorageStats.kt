package com.ixvilia.jinzhuan.storage.pcap

data class PcapStorageStats(val fileCount: Int, val totalBytes: Long) {
    /**
     * True while the total leaves room for at least one more file.
     */
    val hasCapacity: Boolean get() =
        totalBytes <= PcapCaptureStore.MAX_TOTAL_BYTES - PcapCaptureStore.MINIMUM_FILE_BYTES
}
