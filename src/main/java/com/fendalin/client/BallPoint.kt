/*
 * Immutable ball position; the coordinates default to 0.0, so an invisible point needs only the
 * flag.
 */
package com.fendalin.client

data class BallPoint(val visible: Boolean, val x: Double = 0.0, val y: Double = 0.0)
