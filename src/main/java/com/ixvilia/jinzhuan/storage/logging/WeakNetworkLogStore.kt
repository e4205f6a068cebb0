package com.ixvilia.jinzhuan.storage.logging

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets

/**
 * The live session is written to latestSessionFile. When its writer closes, the file moves into
 * logDirectory as session-<start timestampMs>-<sessionId>.jsonl, and logDirectory is pruned oldest
 * first to the policy's limits. A latestSessionFile still present at the next openSession belongs
 * to a session the process never closed: it gets a PROCESS_INTERRUPTED end record if it has no
 * session_end yet, and moves the same way.
 */
internal class WeakNetworkLogStore(
    private val logDirectory: File,
    private val latestSessionFile: File,
    private val policy: WeakNetworkLogPolicy,
    private val errorReporter: (String) -> Unit,
    private val gson: Gson = Gson(),
    private val outputFactory: WeakNetworkLogOutputFactory =
        WeakNetworkLogOutputFactory { file, append -> FileOutputStream(file, append) },
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Shares its monitor with onClosed, so archiving a closed writer cannot overlap opening the
    // next session on the same file.
    @Synchronized
    fun openSession(start: SessionStartRecord): WeakNetworkLogWriter? {
        if (latestSessionFile.exists()) {
            // A leftover that already ends with session_end was closed but never moved; only one
            // without it gets the interrupted record.
            if (!hasEndRecord(latestSessionFile)) appendInterrupted()
            archive(latestSessionFile)
        }
        val writer = try {
            latestSessionFile.parentFile?.mkdirs()
            // The output is opened without append, so the new session starts from an empty file.
            WeakNetworkLogWriter(
                file = latestSessionFile,
                output = outputFactory.open(latestSessionFile, false),
                gson = gson,
                maxBytes = policy.maxSessionBytes,
                terminalReserveBytes = policy.terminalReserveBytes,
                onIoFailure = WeakNetworkLogStoreWriter(this),
                onClosed = { file -> onClosed(file) },
            )
        } catch (_: Throwable) {
            // Any failure opening the file means no writer: this session goes unlogged and the
            // caller gets null.
            reportIoFailure("WEAK_NETWORK_LOG_OPEN_FAILED")
            return null
        }
        // If even the start record cannot be written, no writer is handed out.
        if (!writer.writeRequired(start)) {
            writer.closeWithoutTerminal()
            return null
        }
        return writer
    }

    fun reportIoFailure(message: String) {
        try {
            errorReporter(message)
        } catch (_: Throwable) {
            // A failing reporter must not break logging or the session.
        }
    }

    /** The session is no longer active: its log joins the finished ones. */
    @Synchronized
    private fun onClosed(file: File) {
        archive(file)
    }

    private fun appendInterrupted() {
        val line = gson.toJson(ProcessInterruptedRecord(detectedAtMs = clockMillis())) + "\n"
        try {
            outputFactory.open(latestSessionFile, true).use { it.write(line.toByteArray(StandardCharsets.UTF_8)) }
        } catch (_: Throwable) {
            reportIoFailure("WEAK_NETWORK_LOG_RECOVERY_FAILED")
        }
    }

    private fun hasEndRecord(file: File): Boolean {
        // Trailing blank lines are skipped; an unreadable or empty file counts as having no end
        // record.
        val last = readLines(file).lastOrNull { it.isNotBlank() } ?: return false
        return parse(last)?.get("event")?.asString == "session_end"
    }

    /** Moves a closed session's file into logDirectory, named after its start record, and prunes. */
    private fun archive(file: File) {
        val start = readLines(file).firstOrNull()?.let { parse(it) }
        // Without a parseable first line, the name falls back to the modification time and session
        // id 0, e.g. session-5000-0.jsonl.
        val startedAtMs = start?.get("timestampMs")?.asLong ?: file.lastModified()
        val sessionId = start?.get("sessionId")?.asLong ?: 0L
        logDirectory.mkdirs()
        if (!file.renameTo(File(logDirectory, "session-$startedAtMs-$sessionId.jsonl"))) {
            reportIoFailure("WEAK_NETWORK_LOG_MOVE_FAILED")
        }
        prune()
    }

    private fun prune() {
        // A missing or unlistable directory gives an empty list. Files are ordered oldest modified
        // first, with the name breaking ties.
        val files = logDirectory.listFiles()?.filter { it.isFile && it.extension == "jsonl" }.orEmpty()
            .sortedWith(NameTieBreakComparator(LastModifiedComparator()))
            .toMutableList()
        var totalBytes = files.sumOf { it.length() }
        // Oldest first, until both the file count and the total size are within the policy.
        while (files.isNotEmpty() && (files.size > policy.maxSessions || totalBytes > policy.maxTotalBytes)) {
            val oldest = files.removeAt(0)
            // The size is subtracted even when delete fails, so every pass shrinks the list and
            // the loop ends. With maxSessions 3 and 5 files, the two oldest go.
            totalBytes -= oldest.length()
            if (!oldest.delete()) reportIoFailure("WEAK_NETWORK_LOG_DELETE_FAILED")
        }
    }

    private fun readLines(file: File): List<String> =
        try {
            file.readLines(StandardCharsets.UTF_8)
        } catch (_: Throwable) {
            emptyList()
        }

    private fun parse(line: String): JsonObject? =
        try {
            gson.fromJson(line, JsonObject::class.java)
        } catch (_: Throwable) {
            null
        }
}
