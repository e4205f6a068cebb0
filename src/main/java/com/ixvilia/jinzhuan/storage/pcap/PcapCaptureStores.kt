/*
 * Lazily builds one store for the process, keeping captures under the app's private files
 * directory.
 */
package com.ixvilia.jinzhuan.storage.pcap

import android.content.Context
import java.io.File

/**
 * 返回整个进程共享的抓包仓库。
 */
object PcapCaptureStores {
    @Volatile
    private var instance: PcapCaptureStore? = null

    /**
     * Double-checked locking; applicationContext keeps the singleton from holding a shorter-lived
     * context.
     */
    fun get(context: Context): PcapCaptureStore = instance ?: synchronized(this) {
        instance ?: PcapCaptureStore(
            File(context.applicationContext.filesDir, "weak-network/captures"),
        ).also { instance = it }
    }
}
