/*
 * Holds one segment's timing values, its integer fields and a confirmed flag as an immutable
 * value.
 */
package com.fendalin.client

data class MontageSegment(
    val start: Double,
    val end: Double,
    val serve: Double,
    val rallyEnd: Double,
    val region: Int,
    val game: Int,
    val top: Int,
    val bot: Int,
    val afterTop: Int,
    val afterBot: Int,
    val confirmed: Boolean,
)
