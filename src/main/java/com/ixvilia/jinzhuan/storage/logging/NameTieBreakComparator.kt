/*
 * Wraps a file comparator so that files it ranks equal are then ordered by name.
 */
package com.ixvilia.jinzhuan.storage.logging

import java.io.File

internal class NameTieBreakComparator(private val base: Comparator<File>) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val baseResult = base.compare(a, b)
        if (baseResult != 0) return baseResult
        // This is a case-sensitive string order, so "B.log" sorts before "a.log".
        return compareValues(a.name, b.name)
    }
}
