/*
 * Drives WeakNetworkLogStore through WeakNetworkSessionLogger under a hand-set clock and checks
 * what reaches the logs directory. Each store works on a temporary folder, with a reporter that
 * collects error codes and an output factory a test can replace. The tests cover a finished
 * session's records and totals, recovery of a log left without an end, pruning past maxSessions,
 * and a failing output.
 */
package com.ixvilia.jinzhuan.storage.logging

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class WeakNetworkLogStoreTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Fake clock in milliseconds; tests move it to set timestamps and file names.
     */
    private var now = 1_000L
    private val reported = mutableListOf<String>()
    private val config = WeakNetworkLogConfiguration(100, 10, 512, 5, 0, 0, 200, 20, 1024, 1, 0, 0, 3)

    private fun store(
        policy: WeakNetworkLogPolicy = WeakNetworkLogPolicy(),
        factory: WeakNetworkLogOutputFactory = WeakNetworkLogOutputFactory { file, append -> java.io.FileOutputStream(file, append) },
    ) = WeakNetworkLogStore(
        logDirectory = File(temp.root, "weak-network/logs"),
        latestSessionFile = File(temp.root, "weak-network/session.jsonl"),
        policy = policy,
        errorReporter = { reported += it },
        outputFactory = factory,
        clockMillis = { now },
    )

    private fun start(store: WeakNetworkLogStore, sessionId: Long) =
        WeakNetworkSessionLogger.start(store, sessionId, "com.example.app", "Example", config, clockMillis = { now })

    /**
     * Sorted file names, or an empty list when the directory does not exist.
     */
    private fun logs() = File(temp.root, "weak-network/logs").listFiles().orEmpty().map { it.name }.sorted()

    private fun lines(name: String) =
        File(temp.root, "weak-network/logs/$name").readLines().map { Gson().fromJson(it, JsonObject::class.java) }

    @Test
    fun finishedSessionLeavesOneLogWithItsRecords() {
        // Started at 1000 with id 7, so the closed log is named session-1000-7.jsonl.
        val logger = start(store(), 7)!!
        now += 500
        logger.metric(WeakNetworkLogStats(upPackets = 1, upBytes = 125))
        logger.pause(WeakNetworkLogStats(upPackets = 3, downPackets = 4, upBytes = 300, downBytes = 400))
        logger.resume()
        now += 500
        logger.finish(WeakNetworkLogErrorCode.USER_STOPPED, WeakNetworkLogStats(upPackets = 2, downPackets = 1, droppedPackets = 1))

        // The running session's file is gone once the session ends; its log exists only under
        // logs.
        assertFalse(File(temp.root, "weak-network/session.jsonl").exists())
        assertEquals(listOf("session-1000-7.jsonl"), logs())
        val records = lines("session-1000-7.jsonl")
        assertEquals(listOf("session_start", "session_metric", "session_pause", "session_resume", "session_end"), records.map { it["event"].asString })
        assertEquals(Gson().toJsonTree(config), records[0]["config"])
        assertEquals("com.example.app", records[0]["packageName"].asString)
        // 125 bytes in the 500 ms window is 2 kbps.
        assertEquals(500L, records[1]["elapsedMs"].asLong)
        assertEquals(2.0, records[1]["windowUpKbps"].asDouble, 0.0)
        val end = records[4]
        assertEquals("USER_STOPPED", end["code"].asString)
        // Two 500 ms steps.
        assertEquals(1000L, end["durationMs"].asLong)
        // End totals come from the pause and finish stats, not the metric: up 3 + 2 and down 4 +
        // 1.
        assertEquals(5L, end["upPackets"].asLong)
        assertEquals(5L, end["downPackets"].asLong)
        assertEquals(1L, end["droppedPackets"].asLong)
    }

    @Test
    fun logWithoutEndIsClosedAsInterruptedAtNextOpen() {
        // Started at 1000 and paused, but never finished.
        start(store(), 1)!!.pause(WeakNetworkLogStats())
        // The process dies here; a new process opens the next session.
        now = 5_000L
        start(store(), 1)!!

        // The new session, still running, is not among the logs; the old one is closed under its
        // own start time.
        assertEquals(listOf("session-1000-1.jsonl"), logs())
        val records = lines("session-1000-1.jsonl")
        assertEquals(listOf("session_start", "session_pause", "session_end"), records.map { it["event"].asString })
        assertEquals("PROCESS_INTERRUPTED", records[2]["code"].asString)
        // detectedAtMs is the clock at the moment the next open found the log.
        assertEquals(5_000L, records[2]["detectedAtMs"].asLong)
    }

    @Test
    fun oldestLogsArePrunedBeyondMaxSessions() {
        val store = store(WeakNetworkLogPolicy(maxSessions = 2))
        for (id in 1L..3L) {
            // Sessions start at 2000, 3000 and 4000; with at most two kept, session-2000-1 is
            // deleted.
            now += 1_000
            start(store, id)!!.finish(WeakNetworkLogErrorCode.USER_STOPPED)
        }
        assertEquals(listOf("session-3000-2.jsonl", "session-4000-3.jsonl"), logs())
    }

    @Test
    fun failingOutputReturnsNullAndIsReported() {
        val store = store(factory = WeakNetworkLogOutputFactory { _, _ -> throw FileNotFoundException("denied") })
        assertNull(start(store, 1))
        // The open failure is reported once, by its code.
        assertEquals(listOf("WEAK_NETWORK_LOG_OPEN_FAILED"), reported)
    }
}
