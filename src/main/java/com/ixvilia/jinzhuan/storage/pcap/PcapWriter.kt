/*
 * Writes captured packets to a pcap file until a byte budget would be exceeded. The constructor
 * writes the global header, and each write appends a record header and the payload, then flushes.
 * Reaching the limit or hitting an I/O error closes the stream and sends one terminal event to
 * onEvent. Any close runs onClosed once.
 */
package com.ixvilia.jinzhuan.storage.pcap

import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PcapWriter @Throws(IOException::class) constructor(
    val file: File,
    private val maxBytes: Long,
    outputFactory: (File) -> OutputStream,
    private val onEvent: (PcapWriterEvent) -> Unit,
    private val onClosed: () -> Unit,
) : PacketCaptureSink {
    private var output: BufferedOutputStream? = null
    private var bytesWritten: Long = 0
    private var closed = false
    private var terminalEventSent = false

    init {
        // If writing the header fails, the stream is closed and the error rethrown, so no writer
        // exists and onClosed never fires.
        val stream = BufferedOutputStream(outputFactory(file))
        try {
            stream.write(globalHeader())
            stream.flush()
            output = stream
            // Counting starts at the header size so that maxBytes bounds the whole file.
            bytesWritten = GLOBAL_HEADER_BYTES.toLong()
        } catch (error: Throwable) {
            runCatching { stream.close() }
            throw error
        }
    }

    @Synchronized
    override fun write(packet: ByteArray) {
        // After closing, output is null and further packets are dropped silently.
        val out = output ?: return
        val recordSize = PACKET_HEADER_BYTES.toLong() + packet.size
        // A record that would overflow is never written. With maxBytes 1000 and 24 bytes written,
        // a 970-byte packet needs 986 bytes, giving 1010, so the writer finishes instead.
        if (bytesWritten + recordSize > maxBytes) {
            // 超过上限：关闭并通知
            finish(PcapWriterEvent.LimitReached)
            return
        }
        try {
            out.write(packetHeader(packet.size))
            out.write(packet)
            out.flush()
            bytesWritten += recordSize
            // Landing exactly on the limit also ends the capture.
            if (bytesWritten >= maxBytes) finish(PcapWriterEvent.LimitReached)
        } catch (error: Throwable) {
            finish(PcapWriterEvent.Failed(error.message ?: "PCAP 写入失败"))
        }
    }

    @Synchronized
    override fun close() {
        closeStream()
    }

    private fun finish(event: PcapWriterEvent) {
        closeStream()
        if (!terminalEventSent) {
            terminalEventSent = true
            onEvent(event)
        }
    }

    private fun closeStream() {
        if (closed) return
        closed = true
        runCatching { output?.close() }
        output = null
        onClosed()
    }

    private fun packetHeader(packetSize: Int): ByteArray {
        val now = System.currentTimeMillis()
        val seconds = (now / 1000L).toInt()
        // The clock has millisecond precision and is split into seconds and microseconds. For
        // example, 12345 ms gives 12 s and 345000 µs.
        val microseconds = ((now % 1000L) * 1000L).toInt()
        return ByteBuffer.allocate(PACKET_HEADER_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(seconds)
            .putInt(microseconds)
            .putInt(packetSize)
            .putInt(packetSize)
            .array()
    }

    private fun globalHeader(): ByteArray {
        return ByteBuffer.allocate(GLOBAL_HEADER_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0xa1b2c3d4.toInt())
            .putShort(2)
            .putShort(4)
            .putInt(0)
            .putInt(0)
            .putInt(65535)
            .putInt(101)
            .array()
    }

    private companion object {
        private const val GLOBAL_HEADER_BYTES = 24
        private const val PACKET_HEADER_BYTES = 16
    }
}
