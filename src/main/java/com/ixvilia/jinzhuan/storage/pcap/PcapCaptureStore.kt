/*
 * Manages the .pcap files in one directory under a 100 MiB total and allows only one capture
 * session at a time. openSession checks the session slot and the space left, creates the
 * directory, picks an unused file name and returns a PcapWriter capped at the smaller of 20 MiB
 * and that space. The writer's onClosed callback frees the slot. deleteAll is refused while a
 * session holds the slot.
 */
package com.ixvilia.jinzhuan.storage.pcap

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicLong

class PcapCaptureStore(
    val capturesDirectory: File,
    private val outputFactory: (File) -> OutputStream = { FileOutputStream(it) },
    private val deleteFile: (File) -> Boolean = File::delete,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Id of the session holding the single capture slot, or null when it is free; read and written
    // only in synchronized methods.
    private var activeSessionId: Long? = null

    @Synchronized
    fun stats(): PcapStorageStats {
        val files = captureFiles()
        return PcapStorageStats(
            fileCount = files.size,
            totalBytes = files.sumOf { file -> file.length().coerceAtLeast(0L) },
        )
    }

    @Synchronized
    fun openSession(sessionId: Long, onEvent: (PcapWriterEvent) -> Unit): PcapOpenResult {
        if (activeSessionId != null) {
            return PcapOpenResult.Rejected("已有抓包会话正在运行")
        }
        // Example: with 90 MiB stored, remaining is 10 MiB, so maxBytes is 10 MiB rather than 20
        // MiB; below 24 bytes the session is rejected.
        val remaining = MAX_TOTAL_BYTES - stats().totalBytes
        if (remaining < MINIMUM_FILE_BYTES) {
            return PcapOpenResult.Rejected("抓包文件总量已达 100 MB，请先删除历史文件")
        }
        return try {
            if (!capturesDirectory.exists() && !capturesDirectory.mkdirs()) {
                throw IllegalStateException("无法创建应用私有抓包目录")
            }
            // The slot is claimed here, so if naming the file or building the writer throws, the
            // catch below must free it again.
            activeSessionId = sessionId
            val file = uniqueCaptureFile()
            PcapOpenResult.Opened(
                PcapWriter(
                    file = file,
                    maxBytes = minOf(MAX_FILE_BYTES, remaining),
                    outputFactory = outputFactory,
                    onEvent = onEvent,
                    onClosed = { releaseSession(sessionId) },
                ),
            )
        } catch (throwable: Throwable) {
            // Clears the slot only if this call claimed it, so a failure during directory creation
            // leaves it as it was.
            if (activeSessionId == sessionId) activeSessionId = null
            PcapOpenResult.Rejected(throwable.message ?: "PCAP 文件创建失败")
        }
    }

    @Synchronized
    fun deleteAll(): PcapDeleteResult {
        if (activeSessionId != null) {
            // While a session is writing, nothing is deleted, both counts are 0 and the current
            // stats are returned.
            return PcapDeleteResult(0, 0, stats(), blockedByActiveSession = true)
        }
        var deleted = 0
        var failed = 0
        // A delete that returns false or throws counts as failed, and stats are read again
        // afterwards to report what remains.
        captureFiles().forEach { file ->
            if (runCatching { deleteFile(file) }.getOrDefault(false)) deleted++ else failed++
        }
        return PcapDeleteResult(deleted, failed, stats())
    }

    @Synchronized
    fun hasActiveSession(): Boolean = activeSessionId != null

    @Synchronized
    private fun releaseSession(sessionId: Long) {
        // Matching the id means a late callback from an older writer cannot free a newer session's
        // slot.
        if (activeSessionId == sessionId) activeSessionId = null
    }

    private fun captureFiles(): List<File> =
        capturesDirectory.listFiles()?.filter { file ->
            file.isFile && file.extension.equals("pcap", ignoreCase = true)
        }.orEmpty()

    // 同一毫秒内已有同名文件时追加序号
    private fun uniqueCaptureFile(): File {
        val timestamp = clockMillis()
        // Example: if capture-5000.pcap exists, capture-5000-1.pcap is tried next, then
        // capture-5000-2.pcap.
        var file = File(capturesDirectory, "capture-$timestamp.pcap")
        var index = 1
        while (file.exists()) {
            file = File(capturesDirectory, "capture-$timestamp-$index.pcap")
            index += 1
        }
        return file
    }

    companion object {
        const val MAX_FILE_BYTES = 20L * 1024L * 1024L
        const val MAX_TOTAL_BYTES = 100L * 1024L * 1024L
        internal const val MINIMUM_FILE_BYTES = 24L
        private val nextSessionId = AtomicLong(0)
        /**
         * The counter is shared by the whole process: the first call returns 1 and each later call
         * returns one more.
         */
        fun newSessionId(): Long = nextSessionId.incrementAndGet()
    }
}
