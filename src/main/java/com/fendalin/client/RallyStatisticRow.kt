/*
 * Holds one rally's scores, whether the score is confirmed, its duration in seconds and an
 * optional stroke count.
 */
package com.fendalin.client

data class RallyStatisticRow(
    val rallyIndex: Int,
    val game: Int,
    val topScore: Int,
    val bottomScore: Int,
    val scoreConfirmed: Boolean,
    val durationSec: Double,
    val strokeCount: Int?
)
