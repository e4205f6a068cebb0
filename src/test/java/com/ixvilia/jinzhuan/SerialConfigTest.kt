package com.ixvilia.jinzhuan

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SerialConfigTest {
    @Test
    fun adFlagIsWrittenToStorage() {
        SerialConfig.adFlag = 1

        // The value must be on disk, not only in memory, to survive a restart.
        val prefsDir = File(RuntimeEnvironment.getApplication().dataDir, "shared_prefs")
        val stored = prefsDir.listFiles().orEmpty().joinToString("\n") { it.readText() }
        assertTrue(stored, stored.contains("<int name=\"adFlag\" value=\"1\" />"))
        assertEquals(1, SerialConfig.adFlag)
    }
}
