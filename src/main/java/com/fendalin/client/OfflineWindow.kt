/*
 * Pairs an anchor time in seconds with frame indices, kept as both array and set.
 */
package com.fendalin.client

data class OfflineWindow(
    val anchorSec: Double,
    val frameIndices: IntArray,
    val uniqueIndices: Set<Int>
)
