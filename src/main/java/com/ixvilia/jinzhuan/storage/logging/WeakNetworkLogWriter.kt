/*
 * Appends newline-terminated JSON records to one log file and holds back the last
 * terminalReserveBytes of maxBytes for a final record. The first normal write that would cross the
 * reduced cap stops normal writes and tries once to append a LogLimitRecord. A terminal write may
 * use the reserve and then closes the writer. A write, flush or close failure disables the writer,
 * reports a code through onIoFailure and closes it. Closing calls onClosed exactly once.
 */
package com.ixvilia.jinzhuan.storage.logging

import com.google.gson.Gson
import java.io.File
import java.io.OutputStream
import java.nio.charset.StandardCharsets

internal class WeakNetworkLogWriter(
    val file: File,
    private val output: OutputStream,
    private val gson: Gson,
    private val maxBytes: Long,
    private val terminalReserveBytes: Long,
    private val onIoFailure: (String) -> Unit,
    private val onClosed: (File) -> Unit,
) {
    /**
     * Counts bytes handed to output, so it grows even when the flush that follows fails.
     */
    private var bytesWritten = 0L
    private var normalWritesEnabled = true
    private var disabled = false
    private var closed = false
    private var limitReported = false

    @Synchronized
    fun writeNormal(
        record: WeakNetworkLogRecord,
        timestampMs: Long,
    ): Boolean {
        if (closed || disabled || !normalWritesEnabled) return false
        val bytes = encode(record)
        // For example, with maxBytes 1000, a reserve of 100 and 850 bytes written, a 60-byte
        // record exceeds 900, so normal writes end here.
        if (bytesWritten + bytes.size > maxBytes - terminalReserveBytes) {
            normalWritesEnabled = false
            writeLimit(timestampMs)
            return false
        }
        return writeAndFlush(bytes)
    }

    @Synchronized
    fun writeTerminal(record: WeakNetworkLogRecord): Boolean {
        if (closed || disabled) return false
        val bytes = encode(record)
        // When the reserve runs out, no final record is written; the writer reports the capacity
        // problem and closes without being marked disabled.
        if (bytesWritten + bytes.size > maxBytes) {
            onIoFailure("WEAK_NETWORK_LOG_CAPACITY_EXHAUSTED")
            closeInternal()
            return false
        }
        val wrote = writeAndFlush(bytes)
        closeInternal()
        return wrote
    }

    @Synchronized
    fun writeRequired(record: WeakNetworkLogRecord): Boolean {
        if (closed || disabled) return false
        val bytes = encode(record)
        // Unlike writeNormal, rejecting a required record leaves normal writes enabled and writes
        // no limit marker.
        if (bytesWritten + bytes.size > maxBytes - terminalReserveBytes) return false
        return writeAndFlush(bytes)
    }

    @Synchronized
    fun closeWithoutTerminal() {
        closeInternal()
    }

    @Synchronized
    fun isDisabled(): Boolean = disabled

    private fun writeLimit(timestampMs: Long) {
        if (limitReported) return
        limitReported = true
        val bytes = encode(LogLimitRecord(timestampMs = timestampMs))
        // The limit marker may use up to half of the terminal reserve.
        if (bytesWritten + bytes.size <= maxBytes - terminalReserveBytes / 2L) {
            writeAndFlush(bytes)
        }
    }

    private fun writeAndFlush(bytes: ByteArray): Boolean {
        try {
            output.write(bytes)
            bytesWritten += bytes.size.toLong()
            try {
                output.flush()
            } catch (_: Throwable) {
                fail("WEAK_NETWORK_LOG_FLUSH_FAILED")
                return false
            }
            return true
        } catch (_: Throwable) {
            fail("WEAK_NETWORK_LOG_WRITE_FAILED")
            return false
        }
    }

    private fun fail(code: String) {
        if (disabled) return
        disabled = true
        onIoFailure(code)
        closeInternal()
    }

    private fun closeInternal() {
        if (closed) return
        closed = true
        try {
            output.close()
        } catch (_: Throwable) {
            // A close failure is reported only if no earlier failure was already reported.
            if (!disabled) onIoFailure("WEAK_NETWORK_LOG_CLOSE_FAILED")
            disabled = true
        } finally {
            onClosed(file)
        }
    }

    private fun encode(record: WeakNetworkLogRecord): ByteArray =
        (gson.toJson(record) + "\n").toByteArray(StandardCharsets.UTF_8)
}
