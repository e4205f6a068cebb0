/*
 * Orders files by last-modified time, oldest first; files with equal times compare as equal.
 */
package com.ixvilia.jinzhuan.storage.logging

import java.io.File

internal class LastModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}
