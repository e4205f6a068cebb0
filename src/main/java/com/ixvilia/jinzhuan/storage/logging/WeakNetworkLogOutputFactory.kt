/*
 * Opens the output stream for a log file, and the caller chooses whether to append; a lambda can
 * implement it.
 */
package com.ixvilia.jinzhuan.storage.logging

import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStream

fun interface WeakNetworkLogOutputFactory {
    @Throws(FileNotFoundException::class)
    fun open(file: File, append: Boolean): OutputStream
}
